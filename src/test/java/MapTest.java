/*
 * Plays one new game through three tests run in name order, each starting where the last left the
 * player: it checks the start state, walks left and into the top wall, then leaves through the top
 * exit to map 79 and walks back down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new game, played in order: the start, walking, then the doors. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	@BeforeClass
	public static void newGame() {
		Emu.newGame();
	}

	@Test
	public void a_newGameShowsPlayerAndCompanionOnMap78() {
		assertSame(MapObject.get(0), GameScreen.player);
		assertSame(MapObject.get(1), GameScreen.companion);
		assertEquals(51, GameState.mainMonster.id);
		assertEquals(1, GameState.mainMonster.level);
	}

	@Test
	public void b_walkingAnimatesFollowsAndStopsAtWalls() throws Exception {
		MapObject player = GameScreen.player;
		MapObject companion = GameScreen.companion;
		int cameraX = GameScreen.mapView.cameraX;
		TitleScreen.canvas.keyPressed(Emu.LEFT);
		Emu.pause(800);
		// While LEFT is held, the player shows the animation in slot 2 of its direction table;
		// once released it goes back to id 2.
		assertEquals(player.dirAnimIds[2], player.animId);
		TitleScreen.canvas.keyReleased(Emu.LEFT);
		Emu.pause(300);
		assertEquals(2, player.animId);
		assertTrue(player.x < 128);
		assertTrue(GameScreen.mapView.cameraX < cameraX);
		// Walking left leaves the companion trailing on the right, at most 16 pixels behind.
		assertTrue(companion.x > player.x && companion.x - player.x <= 16);
		// The top wall stops the player at its edge.
		player.x = 128;
		Emu.hold(Emu.UP, 2500);
		assertEquals(26, player.y);
	}

	@Test
	public void c_doorsLeadToMap79AndBack() {
		MapObject player = GameScreen.player;
		player.x = 160;
		Emu.hold(Emu.UP, 300);
		// On map 79's arrival door, walked in upwards.
		Emu.waitFor(() -> GameState.mapId == 79 && GameScreen.player.y == 270);
		// Changing maps gives a new player object, so the local reference is no longer the one on
		// screen.
		assertNotSame(player, GameScreen.player);
		assertEquals(160, GameScreen.player.x);
		Emu.hold(Emu.DOWN, 1500);
		Emu.waitFor(() -> GameState.mapId == 78 && GameScreen.player.y == 78);
	}
}
