import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Facilities reached through items in the village on map 79: the radars, and the lottery ticket
 * scratched from the item menu and exchanged at the lottery keeper for a prize script that comes
 * from the game server's stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacilityItemTest {
	/**
	 * The lottery keeper on map 79 (x, y).
	 */
	static final int[] LOTTERY = { 256, 208 };
	static GameServer server;

	@BeforeClass
	public static void newGameWithServer() throws Exception {
		// The server must run first, because the game's jad carries its port.
		server = Emu.startWithServer();
		Emu.toMap78();
		FacilityTest.toTheVillage();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void emptyBag() {
		// An empty bag puts the test's items in known slots and menu rows.
		Item.clearAll();
	}

	/** Opens the main menu's 物品 on the given category (0 武器, 1 防具, 2 道具). */
	static void itemMenu(int category) throws Exception {
		Emu.pause(300);
		// SOFT2 opens the main menu, where 物品 is the second row.
		Emu.key(Emu.SOFT2);
		FacilityTest.keys(Emu.DOWN, Emu.FIRE); // 物品
		Emu.pause(300);
		for (int i = 0; i < category; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE); // the first item
	}

	/** The radar's point for a place on the 320 x 336 map. */
	static int[] radar(int x, int y) {
		// Scaled to the 230 x 310 radar with a 5-pixel margin. For example, (64, 208) gives (46 +
		// 5, 191 + 5) = (51, 196).
		return new int[] { x * 230 / 320 + 5, y * 310 / 336 + 5 };
	}

	/** Whether a dot of that colour (any but black for -1) is drawn at the point. */
	static boolean dot(int[] p, int colour) throws Exception {
		// A 3 x 3 square, so rounding by one pixel still finds the dot.
		for (int x = p[0] - 1; x <= p[0] + 1; x++) {
			for (int y = p[1] - 1; y <= p[1] + 1; y++) {
				int c = Emu.pixel(x, y);
				if (colour < 0 ? c != 0 : c == colour) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits until the radar lights the point while its sweep is elsewhere. */
	static void lit(int[] p) {
		// Row 2 is black on both sides of the point, so the sweep is not passing over it.
		Emu.waitFor(() -> dot(p, -1) && Emu.pixel(p[0] - 1, 2) == 0 && Emu.pixel(p[0] + 1, 2) == 0);
	}

	@Test
	public void a_radarsShowPeopleAndDoors() throws Exception {
		Item.addItem(204, 1); // 寻门雷达
		Item.addItem(205, 1); // 寻人雷达
		itemMenu(2);
		int[] me = radar(GameScreen.player.x, GameScreen.player.y);
		FacilityTest.keys(Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.FIRE); // 寻人雷达, 使用
		// The red dot at the player's own point shows the radar is on.
		Emu.waitFor(() -> dot(me, 0xff0000));
		lit(radar(64, 208)); // the shop keeper
		lit(radar(48, 280)); // the fortune teller
		FacilityTest.look("radar-people");
		Emu.key(Emu.FIRE);
		// FIRE closes the radar, and the player's dot goes with it.
		Emu.waitFor(() -> !dot(me, 0xff0000));
		FacilityTest.keys(Emu.UP, Emu.FIRE, Emu.DOWN, Emu.FIRE); // 寻门雷达, 使用
		Emu.waitFor(() -> dot(me, 0xff0000));
		lit(radar(144, 320)); // the exit door
		FacilityTest.look("radar-doors");
		Emu.key(Emu.FIRE);
		FacilityTest.keys(Emu.SOFT2, Emu.SOFT2);
		FacilityTest.backOnMap();
		// Using a radar does not use it up.
		assertEquals(1, Item.totalQuantity(204));
		assertEquals(1, Item.totalQuantity(205));
	}

	@Test
	public void b_scratchingATicketShowsSixNumbers() throws Exception {
		Item.addItem(207, 1);
		Item ticket = Item.getItem(Item.findSlot(207));
		itemMenu(1); // 防具: the ticket
		FacilityTest.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE); // 刮卡
		for (int i = 0; i < 6; i++) {
			FacilityTest.keys(Emu.FIRE); // 刮卡
		}
		FacilityTest.look("lottery");
		FacilityTest.keys(Emu.FIRE); // 返回
		FacilityTest.next(); // 你获得了...的彩票。
		FacilityTest.next(); // 存储完毕。
		FacilityTest.keys(Emu.SOFT2, Emu.SOFT2);
		FacilityTest.backOnMap();
		int[] numbers = { ticket.getBonusAttack(), ticket.getBonusDefense(), ticket.getBonusSpeed(), ticket.getBonusLife(),
				ticket.getBonusMagic(), ticket.getBonusMagicAttack() };
		for (int n : numbers) {
			// Each scratched number is 1 to 5.
			assertTrue(n >= 1 && n <= 5);
		}
		assertTrue(ticket.getName().endsWith("的彩票"));
	}

	@Test
	public void c_aWinningTicketIsExchangedForTheServersPrize() throws Exception {
		// Starting at 0 gold, the prize's 1000 is the whole amount.
		GameState.gold = 0;
		Item.addItem(207, 1);
		Item ticket = Item.getItem(Item.findSlot(207));
		// Scratched to six equal numbers: the first prize, /script/1.gz from the server.
		ticket.setBonusAttack(2);
		ticket.setBonusDefense(2);
		ticket.setBonusSpeed(2);
		ticket.setBonusLife(2);
		ticket.setBonusMagic(2);
		ticket.setBonusMagicAttack(2);
		FacilityTest.talkTo(LOTTERY);
		FacilityTest.keys(Emu.FIRE); // the ticket
		FacilityTest.next(); // 一等奖！获得十瓶药水和一千金钱。
		FacilityTest.backOnMap();
		assertEquals(1000, GameState.gold);
		assertEquals(10, Item.totalQuantity(141));
		// The exchanged ticket is taken from the bag.
		assertNull(Item.getItem(Item.findSlot(207)));
	}
}
