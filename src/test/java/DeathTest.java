/*
 * Checks what dying costs, driving the game through GameHarness: a fall into the pit and an
 * expired level clock each take one life and bring the hero back with full health; with no lives
 * left a paid revive gives musicLevel lives back, while an unpaid one ends the game and leads to
 * the title; the tutorial takes no life. Each test starts a fresh level from the title reached
 * once in @BeforeClass and skips the story dialog first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dying (J23): the pit and the timer cost a life and the hero respawns; revive (66) paid or not; the tutorial. */
public class DeathTest {
	@BeforeClass
	public static void title() throws Exception {
		GameHarness.startToTitle();
	}

	/** Walks the hero left from the start into the pit (x 48..119), out of the map's bottom. */
	static void fallIntoThePit(final GameEngine e) throws Exception {
		GameCanvas.instance.keyPressed(GameHarness.LEFT);
		// A worldY below 0 means the hero has left the map's bottom.
		GameHarness.waitFor("the fall", 5000, () -> e.hero.worldY < 0);
		GameCanvas.instance.keyReleased(GameHarness.LEFT);
	}

	@Test
	public void aLifeIsLostAndTheHeroRespawns() throws Exception {
		final GameEngine e = GameHarness.startLevel(0);
		GameHarness.skipDialog();
		fallIntoThePit(e);
		GameHarness.waitFor("death", 3000, () -> e.respawnPending && e.hero.health <= 0);
		long died = System.currentTimeMillis();
		GameHarness.waitFor("respawn", 3000, () -> e.hero.health > 0);
		// 1400 rather than 1500 leaves room for the 20 ms polling of waitFor.
		assertTrue("after 1.5 s", System.currentTimeMillis() - died >= 1400);
		// Game.lives and the hero's own count drop together.
		assertEquals(2, Game.lives);
		assertEquals(2, e.hero.lives);
		assertEquals(e.hero.maxHealth, e.hero.health);
		assertNotNull("back in the level", e.hero.list);
		// Soldier.respawn makes the hero invincible for 2 s, so this wait covers that spell.
		Thread.sleep(2000);
		assertTrue("it stands again", e.hero.onGround && e.hero.health > 0);

		// The level clock running out kills the hero too.
		GameEngine.totalTime = 296500;
		GameHarness.waitFor("death by the clock", 3000, () -> e.hero.health <= 0);
		GameHarness.waitFor("respawn", 5000, () -> e.hero.health > 0);
		assertEquals(1, Game.lives);
	}

	@Test
	public void withNoLivesLeftTheReviveIsOffered() throws Exception {
		final GameEngine e = GameHarness.startLevel(0);
		GameHarness.skipDialog();
		Game.lives = 0;
		e.hero.lives = 0;
		// With paid set, the revive's payment succeeds.
		SmsPayment.paid = true;
		fallIntoThePit(e);
		GameHarness.waitFor("revive", 5000, () -> e.hero.worldY > 0);
		assertEquals("paid: the lives are given back", Game.musicLevel, Game.lives);
		assertEquals(Game.musicLevel, e.hero.lives);
		assertEquals(e.hero.maxHealth, e.hero.health);
		// State 1 is play.
		assertEquals(1, e.state);

		SmsPayment.paid = false;
		Game.lives = 0;
		e.hero.lives = 0;
		// Gives the revived hero time before the second fall.
		Thread.sleep(2500);
		fallIntoThePit(e);
		GameHarness.waitFor("game over", 5000, () -> e.state == 3);
		// No payment is left pending at game over.
		assertFalse(Game.busy);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("title", 5000, () -> GameHarness.screen().getClass() == Game.class && GameHarness.mode() == 2);
	}

	@Test
	public void theTutorialCostsNoLife() throws Exception {
		final GameEngine e = GameHarness.startLevel(27);
		GameHarness.skipDialog();
		fallIntoThePit(e);
		GameHarness.waitFor("death", 3000, () -> e.hero.health <= 0);
		GameHarness.waitFor("respawn", 5000, () -> e.hero.health > 0);
		// Level index 27 is the tutorial.
		assertEquals(Game.musicLevel, Game.lives);
		assertEquals(Game.musicLevel, e.hero.lives);
	}
}
