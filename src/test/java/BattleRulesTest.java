/*
 * Checks GameState's battle formulas by direct static calls with fixed arguments, with no emulator
 * running; the damage check loops because each result includes a random factor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Damage, element and experience rules, with domain 0's neutral bonuses. */
public class BattleRulesTest {
	@Test
	public void damageFallsWithDefenceAndNeverBelowOne() {
		// Twenty rolls, so an out-of-range random factor is likely to show up.
		for (int i = 0; i < 20; i++) {
			int weak = GameState.calcDamage(100, 100, 0, 0);
			// 100 * 900 / 1000 - 50 = 40, times 1.0 to 1.1.
			assertTrue(weak >= 40 && weak <= 44);
			assertTrue(GameState.calcDamage(100, 10, 0, 0) > weak);
			// Attack far below defence still deals 1, never zero or less.
			assertEquals(1, GameState.calcDamage(1, 500, 0, 0));
		}
	}

	@Test
	public void elementsBeatTheNextInTheCycleAndNeutralIsEven() {
		assertEquals(125, GameState.applyElementBonus(0, 1, 100));
		assertEquals(75, GameState.applyElementBonus(1, 0, 100));
		// Element 4 beating 0 shows the cycle wraps around.
		assertEquals(125, GameState.applyElementBonus(4, 0, 100));
		assertEquals(100, GameState.applyElementBonus(5, 0, 100));
		// Elements 0 and 3 are not neighbours in the cycle, so no bonus applies.
		assertEquals(100, GameState.applyElementBonus(0, 3, 100));
	}

	@Test
	public void experienceGrowsWithFoesAndFallsWithOwnLevel() {
		// 10 * 400 / 4 + 10 * 100 / 2 = 1500, / 100.
		assertEquals(15, GameState.calcReward(4, 10, 0, 0, 0, 0, 0));
		// Setting the third argument to 10 doubles the reward, from 15 to 30.
		assertEquals(30, GameState.calcReward(4, 10, 10, 0, 0, 0, 0));
		assertTrue(GameState.calcReward(8, 10, 0, 0, 0, 0, 0) < 15);
	}
}
