import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptTest {
	private static void talkToOldMan() {
		GameScreen.player.x = 80;
		GameScreen.player.y = 136;
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
	}

	@Test
	public void theOldManGivesOnceThenSpeaksOtherwise() throws Exception {
		Emu.newGame();
		talkToOldMan();
		// His offer, the choice (收下), and his words on giving.
		Emu.pause(1500);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.pause(1500);
		Emu.key(Emu.FIRE);
		Emu.pause(500);
		assertEquals(3, Item.totalQuantity(141));
		assertEquals(3, Item.totalQuantity(121));
		assertEquals(200, GameState.gold);
		assertEquals(1, FeatureFlags.getVariable(100));
		talkToOldMan();
		Emu.pause(1500);
		Emu.key(Emu.FIRE);
		Emu.pause(500);
		assertEquals(3, Item.totalQuantity(141));
		assertEquals(200, GameState.gold);
	}
}
