import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles met in map 78's tall grass, one per test, played with the battle menu's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/**
	 * All tests share the game started here, and run in the order of their letter prefixes.
	 */
	@BeforeClass
	public static void newGame() {
		Emu.newGame();
		// Three potions (141) and three balls (121) are enough for c and d.
		Item.addItem(141, 3);
		Item.addItem(121, 3);
	}

	// A monster recruited in an earlier battle would take commands of its own.
	@Before
	public void noPartyPets() {
		for (int i = 0; i < 3; i++) {
			GameState.monsters[i] = null;
		}
	}

	// Answers dialogs until the battle is over and the map is back.
	private static void endBattle() throws Exception {
		// leadPet is null once the battle is over; 30 tries of 300 ms bound the wait.
		for (int i = 0; i < 30 && Emu.field(GameScreen.battleEngine, "leadPet") != null; i++) {
			Emu.key(Emu.FIRE);
			Emu.pause(300);
		}
		// The last dialogs can still be open after leadPet is cleared.
		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.FIRE);
		}
	}

	// With no attack and no skills a foe's turn takes at most 1 hp, whatever the turn order.
	private static void harmlessFoes() throws Exception {
		for (int i = 3; i < 6; i++) {
			if (Emu.battlers()[i] != null) {
				Emu.battlers()[i].attack = 0;
				Emu.battlers()[i].skillSlots = 0;
			}
		}
	}

	private static void weakenFoes() throws Exception {
		for (int i = 3; i < 6; i++) {
			if (Emu.battlers()[i] != null) {
				Emu.battlers()[i].hp = 1;
			}
		}
	}

	@Test
	public void a_attackWinsAndGivesExperience() throws Exception {
		Monster me = GameState.mainMonster;
		int exp = me.exp * me.level;
		Emu.meetMonster();
		weakenFoes();
		// Each foe has 1 hp and one falls each round, so three rounds end even a battle against
		// three.
		for (int round = 0; round < 3 && Emu.field(GameScreen.battleEngine, "leadPet") != null; round++) {
			Emu.battleMenu();
			Emu.key(Emu.FIRE); // 战斗
			Emu.key(Emu.FIRE); // 攻击
			Emu.key(Emu.FIRE); // the first foe
			Emu.pause(1000);
		}
		endBattle();
		// Either more experience, or a level gained.
		assertTrue(me.exp * me.level > exp || me.level > 1);
	}

	@Test
	public void b_skillSpendsMpAndAddsItsStatus() throws Exception {
		Monster me = GameState.mainMonster;
		Emu.meetMonster();
		int mp = me.mp;
		Emu.key(Emu.FIRE); // 战斗
		Emu.key(Emu.DOWN); // 技能
		Emu.key(Emu.FIRE);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN); // 毒雾
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE); // the first foe
		Monster foe = Emu.battlers()[3];
		// The poison shows on the foe as skill id 1.
		Emu.waitFor(() -> foe.findSkillById(1) != null);
		// 毒雾 costs 3 mp.
		assertEquals(mp - 3, me.mp);
		endFled();
	}

	@Test
	public void c_potionHealsTheMainMonster() throws Exception {
		Monster me = GameState.mainMonster;
		Emu.meetMonster();
		harmlessFoes();
		int potions = Item.totalQuantity(141);
		me.hp = me.maxHp / 2;
		Emu.key(Emu.FIRE); // 战斗
		Emu.key(Emu.UP); // 物品
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE); // 药水
		Emu.key(Emu.FIRE); // the main monster
		// More than 10 above half, so the 1 hp a harmless foe can take cannot hide the heal.
		Emu.waitFor(() -> me.hp > me.maxHp / 2 + 10);
		assertEquals(potions - 1, Item.totalQuantity(141));
		endFled();
	}

	@Test
	public void d_ballCapturesAWoundedFoe() throws Exception {
		Emu.meetMonster();
		harmlessFoes();
		int balls = Item.totalQuantity(121);
		Monster foe = Emu.battlers()[3];
		foe.hp = foe.maxHp - 1;
		Emu.key(Emu.FIRE); // 战斗
		Emu.key(Emu.UP); // 物品
		Emu.key(Emu.FIRE);
		Emu.key(Emu.DOWN); // 灵魂球, after 药水
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE); // the first foe
		// Slot 3 no longer holds the foe once the ball has caught it.
		Emu.waitFor(() -> Emu.battlers()[3] != foe);
		// Caught, not fallen: a won battle would offer it to join once more.
		Emu.waitFor(() -> FacilityTest.onStack("drawColoredText"));
		assertNull(((Monster[]) Emu.field(GameScreen.battleEngine, "fallen"))[3]);
		Emu.key(Emu.FIRE); // 你抓到了...
		// Counted before the battle is won: a won battle may drop balls.
		Emu.waitFor(() -> Item.totalQuantity(121) == balls - 1);
		endFled();
		// The caught foe joins one of the three party slots.
		assertTrue(foe == GameState.monsters[0] || foe == GameState.monsters[1] || foe == GameState.monsters[2]);
	}

	// Flees the battle: 逃跑 until it works, then back on the map.
	private static void endFled() throws Exception {
		// Fleeing can fail, so it is tried up to ten times.
		for (int i = 0; i < 10 && Emu.field(GameScreen.battleEngine, "leadPet") != null; i++) {
			Emu.battleMenu();
			Emu.key(Emu.DOWN);
			Emu.key(Emu.DOWN); // 逃跑
			Emu.key(Emu.FIRE);
			// Time for the flee, or the foes' turn, to play out.
			Emu.pause(3000);
			Emu.key(Emu.FIRE);
		}
		endBattle();
	}

	@Test
	public void e_fleeEndsTheBattle() throws Exception {
		Emu.meetMonster();
		endFled();
		assertEquals(null, Emu.field(GameScreen.battleEngine, "leadPet"));
	}

	@Test
	public void f_defeatOffersUnpaidReviveAndEndsAtTheTitle() throws Exception {
		Emu.meetMonster();
		// With 1 hp left and foes at 500 attack, the defence turn loses the battle.
		GameState.mainMonster.hp = 1;
		for (int i = 3; i < 6; i++) {
			if (Emu.battlers()[i] != null) {
				Emu.battlers()[i].attack = 500;
			}
		}
		Emu.key(Emu.FIRE); // 战斗
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN); // 防御
		Emu.key(Emu.FIRE);
		// 失败了！, the revive offer answered 是, 支付失败。, then the cover.
		for (int i = 0; i < 30 && Emu.pixel(120, 300) != 0x5a3c1e; i++) {
			Emu.key(Emu.FIRE);
			Emu.pause(500);
		}
		Emu.titleMenu(0);
		assertTrue(GameScreen.exitRequested);
		// Still 1 hp, because the revive was not paid for.
		assertEquals(1, GameState.mainMonster.hp);
	}
}
