/*
 * Uses one of three potions from the 道具 list on the main monster at 10 hp, then waits for the game
 * thread to heal it to 30, leaving two potions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	@Test
	public void aPotionFromTheItemMenuHealsTheMainMonster() throws Exception {
		Emu.newGame();
		Item.addItem(141, 3);
		Monster me = GameState.mainMonster;
		me.hp = 10;
		Emu.key(Emu.SOFT2); // the main menu
		Emu.key(Emu.DOWN); // 物品
		Emu.key(Emu.FIRE);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN); // 道具
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE); // 药水x3
		Emu.key(Emu.DOWN); // 使用
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE); // the main monster
		Emu.waitFor(() -> me.hp == 30);
		assertEquals(2, Item.totalQuantity(141));
	}
}
