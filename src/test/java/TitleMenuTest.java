import static org.junit.Assert.*;

import org.junit.Test;

/** The title menu: each entry opens its screen and comes back; exit shows the credits page and quits. */
public class TitleMenuTest {
	/** Moves the title cursor to entry i (entry 2 is skipped) and confirms. */
	static void open(int entry) throws InterruptedException {
		while (GameHarness.screen().menuSelection < entry)
			GameHarness.press(GameHarness.RIGHT);
		while (GameHarness.screen().menuSelection > entry)
			GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void eachEntryOpensItsScreenAndComesBack() throws Exception {
		GameHarness.startToTitle();
		int[][] entries = { { 1, 15 }, { 3, 20 }, { 4, 11 }, { 5, 12 }, { 0, 1 } };
		for (int i = 0; i < entries.length; i++) {
			open(entries[i][0]);
			assertEquals("entry " + entries[i][0], entries[i][1], GameHarness.menuId());
			// The volume screen is left by confirm, the others by back.
			GameHarness.press(entries[i][1] == 20 ? GameHarness.SOFT_LEFT : GameHarness.SOFT_RIGHT);
			assertEquals("back from " + entries[i][1], 0, GameHarness.menuId());
		}
		assertTrue("no save: continue stays on the title", GameHarness.screen().getClass() == Game.class);

		open(6);
		assertEquals(15, GameHarness.menuId());
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals("exit shows the credits page", 3, GameHarness.mode());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertFalse(Main.running);
	}
}
