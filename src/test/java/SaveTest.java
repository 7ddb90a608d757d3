/*
 * Sets gold, items, a script variable, a pet, the main monster's hp and the player's spot, saves
 * through the system menu, quits to the title, continues and checks that each value comes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {
	/**
	 * Opens the main menu, goes four rows down to 系统, then the given number of rows down its list.
	 */
	private static void systemMenu(int entry) {
		Emu.pause(500);
		Emu.key(Emu.SOFT2);
		Emu.pause(300);
		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.DOWN); // 系统
		}
		Emu.key(Emu.FIRE);
		Emu.pause(300);
		for (int i = 0; i < entry; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
	}

	@Test
	public void continueBringsBackWhatWasSaved() throws Exception {
		Emu.newGame();
		GameState.gold = 345;
		Item.addItem(141, 4);
		Item.addItem(1, 1);
		ScriptEngine.setVariable(100, "=", 1);
		GameState.monsters[0] = new Monster(2, 3);
		Monster me = GameState.mainMonster;
		me.hp = 33;
		// Cloned, since these arrays are later compared with what the loaded monsters hold.
		byte[] mySkills = me.skillIds.clone();
		byte[] petSkills = GameState.monsters[0].skillIds.clone();
		GameScreen.player.x = 200;
		GameScreen.player.y = 150;
		Emu.pause(300);
		systemMenu(0); // 保存游戏
		// Two seconds for the save to finish before its message is dismissed.
		Emu.pause(2000);
		Emu.key(Emu.FIRE); // 存储完毕。
		systemMenu(5); // 退出游戏
		Emu.titleMenu(1); // 继续游戏
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> GameScreen.player.x == 200 && GameScreen.player.y == 150 && GameState.mapId == 78);
		assertEquals(345, GameState.gold);
		assertEquals(4, Item.totalQuantity(141));
		assertEquals(1, Item.totalQuantity(1));
		assertEquals(1, ScriptEngine.getVariable(100));
		assertEquals(51, GameState.mainMonster.id);
		assertEquals(33, GameState.mainMonster.hp);
		assertArrayEquals(mySkills, GameState.mainMonster.skillIds);
		assertEquals(2, GameState.monsters[0].id);
		assertEquals(3, GameState.monsters[0].level);
		assertArrayEquals(petSkills, GameState.monsters[0].skillIds);
	}
}
