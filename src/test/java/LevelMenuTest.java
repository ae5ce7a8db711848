import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Inside a level: the pause menu (left soft key) with resume, help, volume and return to the
 * title, and the trial timer that forces the activation (65) on a player who has not activated.
 */
public class LevelMenuTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startToTitle();
	}

	static void waitForTitle() throws InterruptedException {
		GameHarness.waitFor("title", 20000, new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.screen().getClass() == Game.class && GameHarness.mode() == 2 && GameHarness.menuId() == 0;
			}
		});
	}

	/** Moves the pause menu cursor to entry i and confirms. */
	static void choose(Game menu, int entry) throws InterruptedException {
		for (int i = 0; i < 4 && menu.selectedItem != entry; i++)
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
	}

	static boolean menuOpen(GameEngine e) {
		return ((Boolean) GameHarness.field(GameEngine.class, e, "menuOpen")).booleanValue();
	}

	@Test
	public void pauseMenuResumesShowsHelpAndVolumeAndReturnsToTitle() throws Exception {
		GameEngine level = GameHarness.startLevel(0);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue("left soft key pauses", menuOpen(level));
		assertEquals(0, GameHarness.menuId());
		choose(level, 0);
		assertFalse("resume", menuOpen(level));
		assertEquals(1, level.state);

		GameHarness.press(GameHarness.SOFT_LEFT);
		choose(level, 1);
		assertEquals("help", 11, GameHarness.menuId());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, GameHarness.menuId());
		choose(level, 2);
		assertEquals("volume", 20, GameHarness.menuId());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameHarness.menuId());
		assertTrue(menuOpen(level));
		choose(level, 3);
		assertEquals("return to title?", 15, GameHarness.menuId());
		GameHarness.press(GameHarness.FIRE);
		waitForTitle();
	}

	/** The timer counts play frames only, so the story is skipped first. */
	@Test
	public void trialTimerForcesTheActivation() throws Exception {
		GameEngine level = GameHarness.startLevel(0);
		GameHarness.skipDialog();
		Game.menuScreen.purchased = false;
		GameHarness.set(GameEngine.class, level, "idleTicks", Integer.valueOf(450));
		waitForTitle();
		assertFalse("unpaid: out of the level", Game.menuScreen.purchased);

		level = GameHarness.startLevel(0);
		GameHarness.skipDialog();
		Game.menuScreen.purchased = false;
		SmsPayment.paid = true;
		GameHarness.set(GameEngine.class, level, "idleTicks", Integer.valueOf(450));
		GameHarness.waitFor("activation", 10000, new GameHarness.Condition() {
			public boolean holds() {
				return Game.menuScreen.purchased;
			}
		});
		SmsPayment.paid = false;
		Thread.sleep(500);
		assertSame("paid: play goes on", level, GameHarness.screen());
		assertEquals(1, level.state);
	}
}
