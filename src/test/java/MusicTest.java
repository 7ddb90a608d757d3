import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** The background track with music on: title, the toggle, map, script sound, battle and a hidden canvas. */
public class MusicTest {
	// The id of the background track playing, or -1 when none is.
	private static int track() throws Exception {
		// The field is private, so it is read by reflection; a player that exists but is not
		// STARTED counts as no track.
		Player p = (Player) Emu.field(GameLoop.class, "musicPlayer");
		return p != null && p.getState() == Player.STARTED ? GameLoop.musicTrack : -1;
	}

	// From the cover, opens the title menu at the given item.
	private static void titleMenu(int item) {
		Emu.key(Emu.DOWN);
		Emu.titleMenu(item);
	}

	// On the map, chooses 系统 in the main menu, then its music entry.
	private static void systemMenuMusic() {
		Emu.key(Emu.SOFT2);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		for (int i = 0; i < 3; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
	}

	// Runs script event 17 (play sound 1) and gives the sound's player.
	private static Player scriptSound() throws Exception {
		new ScriptEngine(null).execute(ScriptRulesTest.build(new int[][] { { 17, 0, 1, 0, 0 } }));
		return (Player) Emu.field(GameState.soundPlayer, "player");
	}

	@Test
	public void tracksFollowTheScreenAndTheSwitch() throws Exception {
		Emu.startToCover(true);
		titleMenu(3);
		// Track 5 plays on the title, 7 on map 78 and 6 in battle.
		Emu.waitFor(() -> track() == 5);
		// The entry's label changes with the setting.
		assertEquals("关闭音乐", TitleScreen.menuItems[3]);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> !GameState.musicEnabled);
		assertEquals(-1, track());
		titleMenu(3);
		assertEquals("打开音乐", TitleScreen.menuItems[3]);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> GameState.musicEnabled && track() == 5);

		titleMenu(0); // 开始游戏
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> GameState.mapId == 78 && GameScreen.player != null && Emu.pixel(120, 160) != 0);
		Emu.pause(500);
		assertEquals(7, track());
		systemMenuMusic(); // 关闭音乐
		Emu.waitFor(() -> !GameState.musicEnabled);
		assertEquals(-1, track());
		systemMenuMusic(); // 打开音乐
		Emu.waitFor(() -> GameState.musicEnabled && track() == 7);

		assertEquals(Player.STARTED, scriptSound().getState());
		// With music off, event 17 leaves the sound's player null.
		GameState.musicEnabled = false;
		assertNull(scriptSound());
		GameState.musicEnabled = true;

		Emu.meetMonster();
		Emu.waitFor(() -> track() == 6);
		// Hiding the canvas stops the track, and it must stay stopped; showing it again resumes
		// the battle track.
		TitleScreen.canvas.hideNotify();
		Emu.waitFor(() -> track() == -1);
		Emu.pause(500);
		assertEquals(-1, track());
		TitleScreen.canvas.showNotify();
		Emu.waitFor(() -> track() == 6);
	}
}
