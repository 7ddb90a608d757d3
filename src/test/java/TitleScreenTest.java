/*
 * Starts the emulated MIDlet to its title menu with music off, wraps the cursor up to the last
 * item and selects it, then waits for the MIDlet to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleScreenTest {
	@Test
	public void startShowsTitleMenuAndExitEndsTheMidlet() throws Exception {
		Emu.startToCover(false);
		assertTrue(!GameState.musicEnabled);
		Emu.key(Emu.DOWN);
		Emu.titleMenu(0);
		// Up from the first item wraps to the last, 离开游戏.
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		// A null MIDlet context shows the selection ended the MIDlet.
		Emu.waitFor(() -> MIDletBridge.getMIDletContext(P24.instance) == null);
		assertEquals("离开游戏", TitleScreen.menuItems[6]);
	}
}
