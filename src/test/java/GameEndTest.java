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
		GameCanvas.instance.keyPressed(GameHarness.FIRE);
		Soldier b = LevelEndTest.boss(e);
		for (int i = 0; i < 40; i++) { Thread.sleep(250); System.err.println("DBG st=" + e.state + " boss hp=" + b.health + " x=" + (b.worldX >> 10) + " y=" + (b.worldY>>10) + " list=" + (b.list != null) + " bi=" + Soldier.bossIndex + " hero x=" + (e.hero.worldX >> 10) + " hp=" + e.hero.health + " facing=" + e.hero.facing + " bullets=" + (e.bulletList.head != null)); }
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
		e.hero.worldX = 1290 << 10;
		GameHarness.hold(GameHarness.RIGHT, 800);
		GameEngine first = LevelEndTest.nextLevel(e, 0);
		assertEquals("a new game's stats", 0, MovingObject.score + MovingObject.totalScore);
	}
}
