import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Winning (J22): the goal of a normal level loads the next; a chapter end's boss, tally, save and next level. */
public class LevelEndTest {
	@BeforeClass
	public static void title() throws Exception {
		GameHarness.startToTitle();
	}

	/** Waits for the next engine to be built and to show its hero. */
	static GameEngine nextLevel(final GameEngine old, int index) throws Exception {
		GameHarness.waitFor("level index " + index, 20000, () -> GameEngine.instance != null && GameEngine.instance != old
			&& GameHarness.screen() == GameEngine.instance && GameEngine.instance.state == 1 && !GameEngine.instance.firstFrame);
		assertEquals(index, Game.currentLevel);
		return GameEngine.instance;
	}

	@Test
	public void theGoalAndTheChapterBossEndTheirLevels() throws Exception {
		GameEngine e = GameHarness.startLevel(4);
		GameHarness.skipDialog();
		// Set near the goal (x 1320) and walk on: the level ends and the next one loads.
		MovingObject.score = 500;
		e.hero.worldX = 1290 << 10;
		GameHarness.hold(GameHarness.RIGHT, 800);
		e = nextLevel(e, 5);
		assertEquals("the level's score is banked", 500, MovingObject.totalScore);

		// Level 6 ends a chapter: its boss comes when the hero passes x 800.
		GameHarness.skipDialog();
		e.hero.worldX = 820 << 10;
		GameHarness.hold(GameHarness.RIGHT, 300);
		final GameEngine level6 = e;
		GameHarness.waitFor("the boss", 3000, () -> boss(level6) != null);
		boss(e).health = 1;
		e.hero.worldX = boss(e).worldX - (80 << 10);
		MovingObject.rescued = 3;
		GameCanvas.instance.keyPressed(GameHarness.FIRE);
		GameHarness.waitFor("the result tally", 15000, () -> level6.state == 5);
		GameCanvas.instance.keyReleased(GameHarness.FIRE);
		assertEquals(16, GameHarness.menuId());
		GameHarness.waitFor("10000 for each rescued hostage", 5000, () -> MovingObject.score == 30000);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("a new best level (saved, see RecordsTest)", 6, ((Number) GameHarness.field(Game.class, null, "bestLevel")).intValue());
		nextLevel(e, 6);
	}

	static Soldier boss(GameEngine e) {
		for (Focus n = e.itemList.head; n != null; n = n.head)
			if (((MovingObject) n.payload).isBoss)
				return (Soldier) n.payload;
		return null;
	}
}
