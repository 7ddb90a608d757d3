import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map's main menu: items and the party. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void newGame() {
		Emu.newGame();
	}

	@Test
	public void a_potionFromTheItemMenuHealsTheMainMonster() throws Exception {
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
		FacilityTest.next(); // 小龙恢复了20点生命。
		FacilityTest.keys(Emu.SOFT2, Emu.SOFT2);
		FacilityTest.backOnMap();
	}

	@Test
	public void b_theHealingSkillCostsMpOnlyWhenItHeals() throws Exception {
		Monster me = GameState.mainMonster;
		me.hp = 10;
		int mp = me.mp;
		FacilityTest.keys(Emu.SOFT2, Emu.FIRE); // 查看: the main monster
		FacilityTest.keys(Emu.DOWN, Emu.FIRE); // 技能
		FacilityTest.keys(Emu.DOWN, Emu.FIRE); // 治愈
		FacilityTest.keys(Emu.DOWN, Emu.FIRE); // 使用
		FacilityTest.keys(Emu.SOFT2); // no one is chosen
		Emu.pause(300);
		assertEquals(mp, me.mp);
		FacilityTest.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE); // 治愈, 使用
		FacilityTest.keys(Emu.FIRE); // the main monster
		Emu.waitFor(() -> me.hp == 30);
		assertEquals(mp - 3, me.mp);
		FacilityTest.next(); // 小龙使用技能治愈为自己恢复了20点生命。
		FacilityTest.keys(Emu.SOFT2, Emu.SOFT2);
		FacilityTest.backOnMap();
	}
}
