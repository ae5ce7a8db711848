/*
 * Plays two ends: on level index 26 the last boss is cut to one health point and shot, the result
 * tally (state 5) gives way to the Congratulations screen (state 6) and then the title; on the
 * tutorial, index 27, reaching the goal starts the first level as a new game, with the score
 * cleared. Both lean on LevelEndTest's helpers.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end of the game (J22): the last level's "Congratulations" and the way back; the tutorial's end. */
public class GameEndTest {
	@BeforeClass
	public static void title() throws Exception {
		GameHarness.startToTitle();
	}

	@Test
	public void theLastBossEndsTheGame() throws Exception {
		final GameEngine e = GameHarness.startLevel(26);
		GameHarness.skipDialog();
		e.hero.worldX = 820 << 10;
		GameHarness.hold(GameHarness.RIGHT, 300);
		GameHarness.waitFor("the last boss", 3000, () -> LevelEndTest.boss(e) != null);
		LevelEndTest.boss(e).health = 1;
		// 80 px in front of the boss, so the held fire reaches it.
		e.hero.worldX = LevelEndTest.boss(e).worldX - (80 << 10);
		GameCanvas.instance.keyPressed(GameHarness.FIRE);
		GameHarness.waitFor("the result tally", 15000, () -> e.state == 5);
		GameCanvas.instance.keyReleased(GameHarness.FIRE);
		Thread.sleep(2600);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("Congratulations", 6, e.state);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("title", 5000, () -> GameHarness.screen().getClass() == Game.class && GameHarness.mode() == 2);
	}

	@Test
	public void theTutorialsGoalLeadsToTheFirstLevel() throws Exception {
		final GameEngine e = GameHarness.startLevel(27);
		GameHarness.skipDialog();
		MovingObject.score = 500;
		e.hero.worldX = 1290 << 10;
		GameHarness.hold(GameHarness.RIGHT, 800);
		LevelEndTest.nextLevel(e, 0);
		// Both the level score and the running total are zero.
		assertEquals("a new game begins", 0, MovingObject.score + MovingObject.totalScore);
	}
}
