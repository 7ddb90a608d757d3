/*
 * Runs hand-built scripts after clearing every variable and setting gold to 100; each row gives a
 * line's type, depth, A, B and C, and the tests read the outcome from the variables and gold.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The interpreter's blocks, checks and variables, on scripts built in memory. */
public class ScriptRulesTest {
	@Before
	public void clear() {
		ScriptEngine.clearVariables();
		GameState.gold = 100;
	}

	// Lines of type, depth, A, B, C.
	private static void run(int[][] lines) throws Exception {
		new ScriptEngine(null).execute(build(lines));
	}

	/**
	 * Built through the private no-argument constructor; only types, flags (the depth), A, B and C
	 * are filled, while D, keys and values are allocated empty for callers to set.
	 */
	static ScriptData build(int[][] lines) throws Exception {
		java.lang.reflect.Constructor<ScriptData> make = ScriptData.class.getDeclaredConstructor();
		make.setAccessible(true);
		ScriptData d = make.newInstance();
		d.count = lines.length;
		d.types = new byte[d.count];
		d.flags = new byte[d.count];
		d.valuesA = new short[d.count];
		d.valuesB = new short[d.count];
		d.valuesC = new short[d.count];
		d.valuesD = new short[d.count];
		d.keys = new String[d.count];
		d.values = new String[d.count];
		for (int i = 0; i < d.count; i++) {
			d.types[i] = (byte) lines[i][0];
			d.flags[i] = (byte) lines[i][1];
			d.valuesA[i] = (short) lines[i][2];
			d.valuesB[i] = (short) lines[i][3];
			d.valuesC[i] = (short) lines[i][4];
		}
		return d;
	}

	@Test
	public void blocksRunOnlyWhenTheirConditionHolds() throws Exception {
		// Variable 5 is 0 after the clear, so the first block, comparing it with 0, sets variable
		// 6, and the second, comparing with 1, is skipped; the last line, at depth 0, runs either
		// way.
		run(new int[][] { { 59, 0, 5, 2, 0 }, { 8, 1, 6, 2, 1 }, { 60, 1, 0, 0, 0 },
				{ 59, 0, 5, 2, 1 }, { 8, 1, 7, 2, 1 }, { 60, 1, 0, 0, 0 }, { 8, 0, 8, 2, 1 } });
		assertEquals(1, ScriptEngine.getVariable(6));
		assertEquals(0, ScriptEngine.getVariable(7));
		assertEquals(1, ScriptEngine.getVariable(8));
	}

	@Test
	public void aFailedCheckSkipsTheRestOfItsBlockOrOfTheScript() throws Exception {
		// Gold 100 > 500 fails inside the block: the block ends, the line after it runs.
		run(new int[][] { { 59, 0, 5, 2, 0 }, { 7, 1, -1, 0, 500 }, { 8, 1, 6, 2, 1 }, { 60, 1, 0, 0, 0 },
				{ 8, 0, 7, 2, 1 } });
		assertEquals(0, ScriptEngine.getVariable(6));
		assertEquals(1, ScriptEngine.getVariable(7));
		// At depth 0 nothing after a failed check runs.
		run(new int[][] { { 7, 0, -1, 1, 50 }, { 8, 0, 9, 2, 1 } });
		assertEquals(0, ScriptEngine.getVariable(9));
	}

	@Test
	public void variableOperationsAddSubtractSetAndGold() throws Exception {
		// Variable 5 is set to 10, gets 7 added and 2 taken away, giving 15; with A at -1 the same
		// operations act on gold: 100 + 50 - 30 = 120.
		run(new int[][] { { 8, 0, 5, 2, 10 }, { 8, 0, 5, 0, 7 }, { 8, 0, 5, 1, 2 }, { 8, 0, -1, 0, 50 },
				{ 8, 0, -1, 1, 30 } });
		assertEquals(15, ScriptEngine.getVariable(5));
		assertEquals(120, GameState.gold);
	}
}
