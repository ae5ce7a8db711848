/*
 * Drives the title screen by key presses to check the new-game path: the activation overlay that
 * keeps a level from starting until SmsPayment.pay answers paid, the tutorial question that
 * follows it, and the chapter select menu that level-select ownership opens. Both tests share the
 * game that start() brings to the title once, and each ends with returnToTitle so the next one
 * begins on the title menu. The purchase flags are static and carry over, so each test sets them
 * first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New game from the title: the activation gate (65) unpaid and paid, the tutorial question (21)
 * both ways, and level select (69, chapter select menu 2).
 */
public class NewGameTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startToTitle();
	}

	@Test
	public void activationGateThenTutorialQuestion() throws Exception {
		// Both purchases are cleared so that confirming the difficulty must go through the
		// activation gate.
		Game.menuScreen.purchased = false;
		Game.weaponScreen.purchased = false;
		GameHarness.press(GameHarness.FIRE);
		assertEquals("new game opens the difficulty menu", 1, GameHarness.menuId());
		GameHarness.press(GameHarness.FIRE);
		Game title = GameHarness.screen();
		assertTrue("difficulty confirm shows the activation", title.overlayShown);
		assertSame(Game.menuScreen, Game.overlayScreen);

		GameHarness.press(GameHarness.FIRE);
		Thread.sleep(300);
		assertFalse("unpaid: not activated", Game.menuScreen.purchased);
		assertTrue("unpaid: the overlay stays up", title.overlayShown);
		assertSame("no level starts", title, GameHarness.screen());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertFalse(title.overlayShown);
		assertEquals("back returns to the difficulty menu", 1, GameHarness.menuId());

		// Paid is set only around the two presses that retry the activation, then cleared so later
		// payments answer unpaid again.
		SmsPayment.paid = true;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		Thread.sleep(300);
		SmsPayment.paid = false;
		assertTrue("paid: activated", Game.menuScreen.purchased);
		// A new EmulatorCheck for 65 also reports purchased, so the activation outlives the
		// in-memory object.
		assertTrue("the activation is kept", new EmulatorCheck(65).purchased);
		assertFalse(title.overlayShown);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("tutorial question", 21, GameHarness.menuId());
		GameHarness.press(GameHarness.FIRE);
		// Confirming the tutorial question starts level 27, while the right soft key below
		// declines it and starts level 0.
		GameHarness.waitForLevel(27);

		GameHarness.returnToTitle();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("activated: no overlay", 21, GameHarness.menuId());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitForLevel(0);
		GameHarness.returnToTitle();
	}

	@Test
	public void levelSelectOpensReachedChaptersOnly() throws Exception {
		Game.menuScreen.purchased = true;
		Game.weaponScreen.purchased = true;
		// bestLevel 6 is written by reflection, which decides which chapters the select menu will
		// open.
		GameHarness.set(Game.class, null, "bestLevel", Byte.valueOf((byte) 6));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("level select owned: chapter select", 2, GameHarness.menuId());
		// Two entries down the right key leaves inSubmenu false, since that chapter is not
		// reached; one entry up it opens.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(Boolean.FALSE, GameHarness.field(Game.class, GameHarness.screen(), "inSubmenu"));
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals("chapter 2 is open after level 6", Boolean.TRUE, GameHarness.field(Game.class, GameHarness.screen(), "inSubmenu"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForLevel(6);
		GameHarness.returnToTitle();
	}
}
