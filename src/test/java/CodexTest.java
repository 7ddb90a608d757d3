import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codex lists ids row * 10 + stage by GameScreen's names; an entry shows the loaded monster. */
public class CodexTest {
	@Test
	public void everyListedMonsterLoadsUnderItsCodexName() throws Exception {
		// Stages 1 to 8 and rows 0 to 4; for example, row 2, stage 3 is id 23.
		for (int stage = 1; stage <= 8; stage++) {
			for (int row = 0; row < 5; row++) {
				int id = row * 10 + stage;
				assertEquals(FacilityTest.codexName(id), new Monster(id, 1).monsterName);
			}
		}
	}
}
