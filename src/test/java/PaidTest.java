/*
 * Copies everything printed into a buffer so each test can find the billing report for its offer;
 * the tests share one game in name order, so gold, map and position carry over, and the fortune
 * teller test leaves the player on map 79 for the wand test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every offer goes through the billing stand-in: unpaid grants nothing, paid grants and saves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidTest {
	/**
	 * The character codes of the digit keys '0' and '7'.
	 */
	private static final int KEY_0 = 48, KEY_7 = 55;
	// What the game prints, where the billing stand-in reports each request.
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void newGame() {
		Emu.newGame();
		final PrintStream out = System.out;
		// Each byte goes both to the buffer and to the console, and the new stream is created with
		// auto-flush on.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				printed.write(b);
				out.write(b);
			}
		}, true));
	}

	// Reads on to the offer's 是, then past the message after the payment; key 0 is read only by
	// messages.
	private static void acceptOffer(String request) {
		// Up to ten FIRE presses half a second apart, so a missing report fails after about five
		// seconds instead of hanging.
		for (int i = 0; i < 10 && !printed.toString().contains(request); i++) {
			Emu.key(Emu.FIRE);
			Emu.pause(500);
		}
		assertTrue(printed.toString().contains(request));
		for (int i = 0; i < 3; i++) {
			Emu.pause(400);
			Emu.key(KEY_0);
		}
	}

	@Test
	public void a_shopOffersUnpaidGrantNothing() {
		Emu.key(Emu.SOFT1); // the shop
		Emu.pause(500);
		acceptOffer("service 10 not paid"); // 双倍经验
		Emu.key(Emu.DOWN);
		acceptOffer("service 11 not paid"); // 购买金钱
		Emu.key(Emu.SOFT2);
		assertEquals(1, GameState.purchaseCount);
		// Gold stays at 100, since neither unpaid offer granted money.
		assertEquals(100, GameState.gold);
	}

	@Test
	public void b_skateboardKeyWithoutTheSkillOffersItUnpaid() {
		Emu.pause(500);
		Emu.key(KEY_7);
		Emu.pause(500);
		acceptOffer("service 17 not paid");
		assertFalse(GameState.skateboardLearned);
		assertFalse(GameScreen.speedBoost);
	}

	@Test
	public void c_fortuneTellerSkipsHisSecretUnpaid() {
		GameScreen.player.x = 160;
		Emu.hold(Emu.UP, 2500);
		Emu.waitFor(() -> GameState.mapId == 79 && GameScreen.player.y == 270);
		// The fortune teller stands one tile to the left of this spot, so LEFT then FIRE talks to
		// him.
		GameScreen.player.x = 64;
		GameScreen.player.y = 280;
		Emu.key(Emu.LEFT);
		Emu.key(Emu.FIRE);
		Emu.pause(500);
		acceptOffer("service 18 not paid");
		Emu.pause(1000);
		assertEquals(100, GameState.gold);
	}

	@Test
	public void d_returnWandWithoutTheSpellOffersItUnpaid() {
		Item.addItem(200, 1);
		Emu.key(Emu.SOFT2);
		Emu.key(Emu.DOWN); // 物品
		Emu.key(Emu.FIRE);
		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.DOWN); // 全部
		}
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE); // 回城魔杖
		Emu.key(Emu.DOWN); // 使用
		acceptOffer("service 25 not paid");
		Emu.key(Emu.SOFT2);
		Emu.key(Emu.SOFT2);
		assertFalse(GameState.returnSpellLearned);
		// The unpaid offer leaves the wand unused, so the player stays on map 79.
		assertEquals(79, GameState.mapId);
	}

	@Test
	public void e_paidRewardsAreAppliedAndSaved() {
		// From here on the payment step reports success, for this test and any offer after it in
		// the run.
		SmsSender.paid = true;
		Emu.key(Emu.SOFT1);
		Emu.pause(500);
		Emu.key(Emu.DOWN);
		acceptOffer("service 11 paid"); // 购买金钱
		Emu.key(Emu.SOFT2);
		// The 100 from before, plus 5000 from the paid offer.
		assertEquals(5100, GameState.gold);
		Emu.pause(500);
		Emu.key(KEY_7);
		Emu.pause(500);
		acceptOffer("service 17 paid");
		assertTrue(GameState.skateboardLearned);
		// Both were saved: the record stores give them back.
		GameState.skateboardLearned = false;
		// Clearing the flag and reloading shows it came from the saved record.
		GameState.loadGameState();
		assertTrue(GameState.skateboardLearned);
		GameState.gold = 0;
		Emu.key(Emu.SOFT2);
		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.DOWN); // 系统
		}
		Emu.key(Emu.FIRE);
		Emu.pause(300);
		Emu.key(Emu.DOWN); // 读取游戏
		Emu.key(Emu.FIRE);
		// Gold was zeroed first, so reaching 5100 again shows 读取游戏 read the saved amount.
		Emu.waitFor(() -> GameState.gold == 5100);
	}
}
