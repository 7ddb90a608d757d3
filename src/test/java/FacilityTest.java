import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village's facilities on map 79, each reached by talking to its keeper. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacilityTest {
	// Keepers on map 79 (x, y), from tools/make_data.py.
	static final int[] SHOP = { 64, 208 }, INN = { 128, 208 }, STORAGE = { 192, 208 };
	static final int[] BREEDER = { 64, 128 }, FUSION = { 128, 128 }, TEACHER = { 192, 128 }, POOL = { 256, 128 };
	static final int[] MATERIALS = { 272, 280 };

	@BeforeClass
	public static void newGame() {
		Emu.newGame();
		toTheVillage();
	}

	/** Walks from map 78 through its top exit into the village. */
	static void toTheVillage() {
		GameScreen.player.x = 160;
		GameScreen.player.y = 30;
		Emu.hold(Emu.UP, 300);
		Emu.waitFor(() -> GameState.mapId == 79 && GameScreen.player.y == 270);
	}

	// Every test starts with an empty bag, party and storage, and wears nothing.
	@Before
	public void emptyHands() {
		Item.clearAll();
		// -1 means no weapon (A) and no armour (B) is worn.
		GameState.lastSlotA = GameState.lastSlotB = -1;
		// Indices 0 to 2 are the party, and 3 on are storage, as test c relies on.
		for (int i = 0; i < GameState.monsters.length; i++) {
			GameState.monsters[i] = null;
		}
	}

	/** Stands left of the keeper, turns to it and talks: the keeper's words are answered too. */
	static void talkTo(int[] at) throws Exception {
		// One 16-pixel step left of the keeper. RIGHT then faces it.
		GameScreen.player.x = at[0] - 16;
		GameScreen.player.y = at[1];
		Emu.pause(200);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		// Dismisses the keeper's greeting.
		next();
	}

	/** Waits until a dialog's text is drawn in full and waits for a key, then dismisses it. */
	static void next() throws Exception {
		// Either of the game's dialog waits means the text is drawn in full.
		Emu.waitFor(() -> onStack("waitForInputOrTimeout") || onStack("waitForInput"));
		Emu.pause(100);
		Emu.key(Emu.FIRE);
	}

	/** Keys for a menu, after a moment for it to be drawn. */
	static void keys(int... codes) {
		Emu.pause(300);
		for (int c : codes) {
			Emu.key(c);
		}
	}

	/**
	 * Waits until the player walks the map again: no script or main menu is on the game thread.
	 * A dialog left open would close by itself only after 10 s, so 5 s is enough.
	 */
	static void backOnMap() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// Scripts and the main menu run on the game thread, so its stack shows when they are done.
		while (onStack("ScriptEngine.execute") || onStack("GameScreen.showMainMenu")) {
			if (System.currentTimeMillis() > end) {
				Emu.shot("target/stuck.png");
				throw new AssertionError("still in a script or menu, see target/stuck.png");
			}
			Emu.pause(50);
		}
		Emu.pause(200);
	}

	/** Whether the game thread is in the given method, named alone or as Class.method. */
	static boolean onStack(String method) {
		for (StackTraceElement e : gameThread().getStackTrace()) {
			// A bare method name matches it in any class.
			if (e.getMethodName().equals(method) || (e.getClassName() + "." + e.getMethodName()).equals(method)) {
				return true;
			}
		}
		return false;
	}

	private static Thread gameThread;

	/** The thread that runs the map's main loop. */
	static Thread gameThread() {
		// Cached once found. Until runMainLoop has run it stays null, and onStack then throws a
		// NullPointerException.
		if (gameThread == null) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getMethodName().equals("runMainLoop")) {
						// There is no break, so with several matching threads the last one found
						// is kept.
						gameThread = t;
					}
				}
			}
		}
		return gameThread;
	}

	/** With -Dshots=DIR, writes the screen to DIR/name.png to look at. */
	static void look(String name) throws Exception {
		String dir = System.getProperty("shots");
		if (dir != null) {
			new java.io.File(dir).mkdirs();
			Emu.shot(dir + "/" + name + ".png");
		}
	}

	/** Buys one of the keeper's stock, the given number of rows down its list, with 100 gold. */
	static void buy(int[] keeper, int row) throws Exception {
		// Gold is always 100 first, so what is left shows the price.
		GameState.gold = 100;
		talkTo(keeper);
		keys(Emu.FIRE); // 购买
		for (int i = 0; i < row; i++) {
			Emu.key(Emu.DOWN);
		}
		// FIRE on the row, DOWN to 购买, then FIRE.
		keys(Emu.FIRE, Emu.DOWN, Emu.FIRE); // 购买
		keys(Emu.FIRE); // one
		keys(Emu.SOFT2);
		backOnMap();
	}

	/** The codex's name for a monster id. */
	static String codexName(int id) throws Exception {
		// GameScreen's private table, indexed by monster id.
		return ((String[]) Emu.field(GameScreen.class, "monsterNames"))[id];
	}

	static Monster pet(int id, boolean male) {
		// Level 5. Fusion bonuses in test e depend on it.
		Monster m = new Monster(id, 5);
		m.male = male;
		return m;
	}

	@Test
	public void a_shopSellsFromItsStockAndBuysFromTheBag() throws Exception {
		Item.addItem(117, 1); // 怪兽蛋, slot 0
		Item.addItem(2, 1); // 皮甲, slot 1, worn
		Item.addItem(1, 1); // 木剑, 50, slot 2
		GameState.lastSlotB = 1;
		buy(SHOP, 0); // 药水 10, the first of the stock
		assertEquals(1, Item.totalQuantity(141));
		// 药水 costs 10.
		assertEquals(90, GameState.gold);
		// Without the egg, the sell list's second row is the sword in slot 2, not the worn slot 1.
		Item.getItem(0).consumeOne();
		talkTo(SHOP);
		keys(Emu.DOWN, Emu.FIRE); // 卖出
		look("shop-sell");
		keys(Emu.DOWN, Emu.FIRE); // 木剑, after the worn 皮甲
		keys(Emu.FIRE); // one, for a quarter of its price
		Emu.waitFor(() -> Item.totalQuantity(1) == 0);
		// 90 + 12: a quarter of the sword's 50 is 12 after rounding down.
		assertEquals(102, GameState.gold);
		assertEquals(1, Item.totalQuantity(141));
		keys(Emu.SOFT2);
		backOnMap();
	}

	@Test
	public void b_innRestoresForGoldAndRefusesWithoutIt() throws Exception {
		Monster me = GameState.mainMonster;
		GameState.monsters[0] = pet(1, true);
		// 25 pays one stay of 20 and leaves too little for a second.
		GameState.gold = 25;
		me.hp = 1;
		me.mp = 0;
		GameState.monsters[0].hp = 1;
		talkTo(INN);
		next(); // the price and the question
		keys(Emu.FIRE); // 是
		look("inn");
		next(); // 你和你的怪兽感觉体力充沛。
		backOnMap();
		assertEquals(5, GameState.gold);
		assertEquals(me.maxHp, me.hp);
		assertEquals(me.maxMp, me.mp);
		assertEquals(GameState.monsters[0].maxHp, GameState.monsters[0].hp);
		me.hp = 1;
		talkTo(INN);
		next();
		keys(Emu.FIRE); // 是
		next(); // 你没有足够的钱哎。
		next(); // the offer of paid gold
		keys(Emu.DOWN, Emu.FIRE); // 否
		backOnMap();
		// Refused, so gold and hp are unchanged.
		assertEquals(5, GameState.gold);
		assertEquals(1, me.hp);
	}

	@Test
	public void c_storageKeepsReturnsAndDiscardsMonsters() throws Exception {
		Monster a = pet(1, true), b = pet(2, false);
		GameState.monsters[0] = a;
		GameState.monsters[1] = b;
		talkTo(STORAGE);
		next(); // 仓库 容量：0/5
		look("storage");
		keys(Emu.FIRE); // 寄存
		keys(Emu.DOWN, Emu.FIRE); // 蜜蜂
		backOnMap();
		assertSame(a, GameState.monsters[0]);
		assertNull(GameState.monsters[1]);
		// A stored monster moves to index 3.
		assertSame(b, GameState.monsters[3]);
		talkTo(STORAGE);
		next(); // 仓库 容量：1/5
		keys(Emu.DOWN, Emu.FIRE); // 取出
		keys(Emu.FIRE); // 蜜蜂
		backOnMap();
		assertSame(b, GameState.monsters[1]);
		assertNull(GameState.monsters[3]);
		talkTo(STORAGE);
		next();
		keys(Emu.DOWN, Emu.DOWN, Emu.FIRE); // 丢弃
		keys(Emu.DOWN, Emu.FIRE); // 蜜蜂; 豆蝇 is on battle duty
		backOnMap();
		assertSame(a, GameState.monsters[0]);
		assertNull(GameState.monsters[1]);
	}

	@Test
	public void d_breedingByACodexRecipeMakesItsMonster() throws Exception {
		// The codex's recipe for 风精 (5): father 魔化巨鹰 (4), any 雷 mother, 风之气息.
		GameState.monsters[0] = pet(4, true);
		GameState.monsters[1] = pet(11, false); // 豆蛛, of 雷
		buy(MATERIALS, 0); // 风之气息
		Item.addItem(206, 1); // 魂球
		talkTo(BREEDER);
		keys(Emu.FIRE, Emu.FIRE); // the father
		keys(Emu.DOWN, Emu.FIRE, Emu.FIRE); // the mother
		keys(Emu.DOWN, Emu.FIRE, Emu.FIRE); // the material: 风之气息
		keys(Emu.DOWN);
		look("breed");
		keys(Emu.FIRE); // 确定
		next(); // the save warning
		keys(Emu.FIRE); // 是
		next(); // script 14
		next(); // 风精诞生了！
		next(); // its stats
		next(); // use a soul ball?
		keys(Emu.FIRE); // 是
		next(); // 存储完毕。
		next(); // 孵化成功
		backOnMap();
		assertEquals(5, GameState.monsters[0].id);
		assertEquals(codexName(5), GameState.monsters[0].monsterName);
		assertNull(GameState.monsters[1]);
		// Both materials were used, so the bag ends empty.
		assertEquals(0, Item.countItems());
	}

	@Test
	public void e_fusionPutsAMonstersPowerIntoEquipment() throws Exception {
		GameState.monsters[0] = pet(2, true);
		GameState.ballCount = 0; // 蜜蜂 is on battle duty
		buy(SHOP, 2); // 皮甲
		Monster me = GameState.mainMonster;
		int maxHp = me.maxHp, defence = me.defense;
		FacilityItemTest.itemMenu(1); // 防具: 皮甲
		keys(Emu.FIRE, Emu.DOWN, Emu.FIRE); // 装备
		keys(Emu.SOFT2, Emu.SOFT2);
		backOnMap();
		Item.addItem(116, 1); // 龙鳞
		talkTo(FUSION);
		keys(Emu.FIRE, Emu.FIRE, Emu.DOWN, Emu.FIRE); // the equipment: 皮甲, 确定
		keys(Emu.DOWN, Emu.FIRE, Emu.FIRE); // the monster: 蜜蜂
		keys(Emu.DOWN, Emu.FIRE, Emu.FIRE); // the extra item: 龙鳞
		keys(Emu.DOWN);
		look("fusion");
		keys(Emu.FIRE); // 确定
		next(); // 成功的合成出了皮甲！
		next(); // its details
		next(); // its description
		backOnMap();
		Item armour = Item.getItem(Item.findSlot(2));
		// With the level-5 蜜蜂: 25 * 5 / 50 + 1 = 3 attack and 50 * 5 / 50 + 1 = 6 life.
		assertEquals(25 * 5 / 50 + 1, armour.getBonusAttack());
		assertEquals(50 * 5 / 50 + 1, armour.getBonusLife());
		assertNull(GameState.monsters[0]);
		// The fused monster is gone, so ballCount falls back to -1.
		assertEquals(-1, GameState.ballCount);
		assertEquals(0, Item.totalQuantity(116));
		// The worn armour's new bonuses count for the main monster.
		assertEquals(maxHp + armour.getBonusLife(), me.maxHp);
		assertEquals(defence + armour.getPower() + armour.getBonusDefense(), me.defense);
	}

	@Test
	public void f_skillStudyTeachesThenReplaces() throws Exception {
		Monster p = pet(1, true);
		p.skillSlots = 2;
		p.skillIds = new byte[] { 1, -1 };
		GameState.monsters[0] = p;
		GameState.gold = 100;
		talkTo(TEACHER);
		look("skills");
		keys(Emu.FIRE, Emu.DOWN, Emu.FIRE); // 毒雾 30, 学习
		next(); // which monster?
		keys(Emu.FIRE); // 豆蝇
		next(); // 豆蝇学会了技能毒雾。
		// The free slot (-1) is filled first.
		assertArrayEquals(new byte[] { 1, 3 }, p.skillIds);
		keys(Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.FIRE); // 火球 50, 学习
		next();
		keys(Emu.FIRE); // 豆蝇
		next(); // which skill to replace?
		keys(Emu.FIRE); // 撞击
		next(); // 豆蝇学会了技能火球。
		keys(Emu.SOFT2);
		backOnMap();
		// With no free slot left, the chosen 撞击 (1) is replaced.
		assertArrayEquals(new byte[] { 4, 3 }, p.skillIds);
		// 100 - 30 - 50.
		assertEquals(20, GameState.gold);
	}

	@Test
	public void g_wishingPoolTurnsAnEggIntoAMonster() throws Exception {
		buy(SHOP, 4); // 怪兽蛋
		talkTo(POOL);
		keys(Emu.FIRE); // 扔东西
		look("pool");
		keys(Emu.FIRE); // 怪兽蛋
		next(); // this monster is yours
		next(); // 你获得了怪兽...
		next(); // 存储完毕。
		keys(Emu.DOWN, Emu.FIRE); // 离开
		backOnMap();
		// An egg gives a stage-1 monster, so the id ends in 1.
		assertEquals(1, GameState.monsters[0].id % 10);
		assertEquals(codexName(GameState.monsters[0].id), GameState.monsters[0].monsterName);
		assertEquals(0, Item.totalQuantity(117));
	}

	@Test
	public void h_aBoughtSwordIsEquipped() throws Exception {
		int attack = GameState.mainMonster.attack;
		buy(SHOP, 1); // 木剑
		FacilityItemTest.itemMenu(0); // 武器: 木剑
		keys(Emu.FIRE, Emu.DOWN, Emu.FIRE); // 装备
		keys(Emu.SOFT2, Emu.SOFT2);
		backOnMap();
		Item sword = Item.getItem(Item.findSlot(1));
		assertEquals(sword.getSlot(), GameState.lastSlotA);
		// Attack grows by the sword's power and its bonus.
		assertEquals(attack + sword.getPower() + sword.getBonusAttack(), GameState.mainMonster.attack);
	}
}
