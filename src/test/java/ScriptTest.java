import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** NPC scripts on map 78, run by talking to their NPCs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	/**
	 * The tests share one game and run in name order.
	 */
	@BeforeClass
	public static void newGame() {
		Emu.newGame();
	}

	private static void talkToOldMan() {
		GameScreen.player.x = 80;
		GameScreen.player.y = 136;
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
	}

	/** Talks to the girl, whose script is the one given: it goes into the loader's cache under her script's name. */
	private static void talkToGirl(ScriptData script) throws Exception {
		// The cache is cleared first, so the girl's talk loads the given script rather than one
		// cached earlier.
		ScriptData.clearCache();
		java.lang.reflect.Field name = ScriptData.class.getDeclaredField("scriptName");
		name.setAccessible(true);
		name.set(script, "/script/2002.bin");
		java.lang.reflect.Method cache = ScriptData.class.getDeclaredMethod("addToCache", ScriptData.class);
		cache.setAccessible(true);
		cache.invoke(null, script);
		GameScreen.player.x = 224;
		GameScreen.player.y = 136;
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
	}

	@Test
	public void a_theOldManGivesOnceThenSpeaksOtherwise() throws Exception {
		talkToOldMan();
		// His offer, the choice (收下), and his words on giving.
		Emu.pause(1500);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.pause(1500);
		Emu.key(Emu.FIRE);
		Emu.pause(500);
		// His gift is 3 of item 141, 3 of item 121 and 100 gold (100 to 200); variable 100 at 1
		// marks that he gave it.
		assertEquals(3, Item.totalQuantity(141));
		assertEquals(3, Item.totalQuantity(121));
		assertEquals(200, GameState.gold);
		assertEquals(1, ScriptEngine.getVariable(100));
		// With variable 100 set, he only speaks: one press ends it and nothing more is given.
		talkToOldMan();
		Emu.pause(1500);
		Emu.key(Emu.FIRE);
		Emu.pause(500);
		assertEquals(3, Item.totalQuantity(141));
		assertEquals(200, GameState.gold);
	}

	@Test
	public void b_aCancelledItemChoiceUsesNothingAndTheScriptGoesOn() throws Exception {
		Item.addItem(1, 1); // 木剑
		// Choose an item and use it up (50), then set variable 7 to 1.
		talkToGirl(ScriptRulesTest.build(new int[][] { { 50, 0, 0, 0, 0 }, { 8, 0, 7, 2, 1 } }));
		// The test waits on the call stack rather than for a fixed time.
		Emu.waitFor(() -> FacilityTest.onStack("runMenu"));
		Emu.key(Emu.SOFT2); // the choice, cancelled
		Emu.waitFor(() -> !FacilityTest.onStack("ScriptEngine.execute"));
		assertEquals(1, ScriptEngine.getVariable(7));
		// The sword is still held: the cancelled choice used nothing.
		assertEquals(1, Item.totalQuantity(1));
	}

	@Test
	public void c_aCameraMoveIsNotPulledBackToTheLockedPlayer() throws Exception {
		// The camera moves toward the map's bottom left corner (6) while locked on the player, then
		// the girl speaks.
		ScriptData script = ScriptRulesTest.build(new int[][] { { 6, 0, 0, 0, 384 }, { 1, 0, -1, 0, 0 } });
		script.keys[1] = "少女";
		script.values[1] = "看那边。";
		talkToGirl(script);
		Emu.waitFor(() -> FacilityTest.onStack("waitForInputOrTimeout"));
		// While the message waits, the camera stays at the move's end and is not pulled back to
		// the player.
		assertEquals(0, GameScreen.mapView.cameraX);
		assertEquals(63, GameScreen.mapView.cameraY);
		Emu.key(Emu.FIRE);
	}
}
