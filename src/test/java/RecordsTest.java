import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records kept between runs: a chapter end saves the best level, the reached level and the bought
 * cards and lives; a new run reads them back, and Continue starts the saved level.
 */
public class RecordsTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startToTitle();
	}

	@Test
	public void chapterEndIsSavedAndContinueStartsTheNextChapter() throws Exception {
		GameEngine level = GameHarness.startLevel(5);
		// Bought earlier in this run: two cards and a fourth starting life.
		Game.cardCount = 2;
		Game.musicLevel = 4;
		// The level is won, as its script's end command does it.
		level.state = 4;
		GameHarness.waitFor("chapter tally", 5000, new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.menuId() == 16;
			}
		});
		Thread.sleep(2700);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForLevel(6);

		// A new run reads the stores at start-up.
		Game.cardCount = 0;
		Game.musicLevel = 3;
		GameHarness.set(Game.class, null, "bestLevel", Byte.valueOf((byte) 0));
		GameHarness.set(Game.class, null, "levelReached", Byte.valueOf((byte) 0));
		Game.loadRecords();
		assertEquals("cards kept", 2, Game.cardCount);
		assertEquals("lives kept", 4, Game.musicLevel);
		assertEquals("best level kept", Byte.valueOf((byte) 6), GameHarness.field(Game.class, null, "bestLevel"));
		assertEquals("reached level kept", Byte.valueOf((byte) 6), GameHarness.field(Game.class, null, "levelReached"));

		GameHarness.returnToTitle();
		Game.currentLevel = 0;
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForLevel(6);
	}
}
