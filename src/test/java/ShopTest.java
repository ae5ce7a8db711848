/*
 * Drives the in-level shop of one level that start() loads once and both tests share through the
 * static field. openShop and closeShop check the menu flag read by reflection, buy steers the
 * cursor and waits until Game.busy clears, and count walks a Focus list. The first test tries
 * every item with payment refused and checks that no reward leaked; the second sets paid, checks
 * each item's reward, then with payment refused again spends the bought cards at the weapon
 * switch. The counters are static and shared between tests, so each resets those it compares.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-level shop (menu 32, right soft key): browsing, every item unpaid falling back to the
 * shop, every item paid giving its reward, and the weapon switch (menu 33) with and without cards.
 */
public class ShopTest {
	static GameEngine level;

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startToTitle();
		level = GameHarness.startLevel(0);
	}

	static void openShop() throws InterruptedException {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals("right soft key opens the shop", 32, GameHarness.menuId());
		assertTrue(((Boolean) GameHarness.field(GameEngine.class, level, "menuOpen")).booleanValue());
	}

	static void closeShop() throws InterruptedException {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertFalse("back closes the shop", ((Boolean) GameHarness.field(GameEngine.class, level, "menuOpen")).booleanValue());
		assertEquals(1, level.state);
	}

	/** Moves the shop cursor to item i with left and right, confirms, and waits for the payment. */
	static void buy(int item) throws InterruptedException {
		// At most six presses, one per item, so a cursor that does not move ends at the assertion
		// below instead of looping.
		for (int i = 0; i < 6 && ((Game) level).selectedItem != item; i++)
			GameHarness.press(((Game) level).selectedItem < item ? GameHarness.RIGHT : GameHarness.LEFT);
		assertEquals("shop cursor", item, ((Game) level).selectedItem);
		GameHarness.press(GameHarness.FIRE);
		// Game.busy stays set while a purchase is handled; the short sleep after it gives the game
		// a moment before the caller reads the menu and counters.
		GameHarness.waitFor("payment", 5000, new GameHarness.Condition() {
			public boolean holds() {
				return !Game.busy;
			}
		});
		Thread.sleep(100);
	}

	/**
	 * Follows each node's head link from list.head; an empty list gives 0.
	 */
	static int count(Focus list) {
		int n = 0;
		for (Focus x = list.head; x != null; x = x.head)
			n++;
		return n;
	}

	@Test
	public void unpaidPurchasesFallBackToTheShop() throws Exception {
		SmsPayment.paid = false;
		Game.cardCount = 0;
		Game.timeBonus = 0;
		Game.weaponScreen.purchased = false;
		int grenades = MovingObject.grenades, startLives = Game.musicLevel, units = count(level.playerList);
		openShop();
		// Six right presses over five steps show the cursor stops at item 5 rather than wrapping.
		for (int i = 0; i < 6; i++)
			GameHarness.press(GameHarness.RIGHT);
		assertEquals("the cursor stops at the last item", 5, ((Game) level).selectedItem);
		for (int item = 0; item < 6; item++) {
			buy(item);
			assertEquals("item " + item + " unpaid: back in the shop", 32, GameHarness.menuId());
			assertSame(level, GameHarness.screen());
		}
		assertEquals(units, count(level.playerList));
		assertEquals(0, Game.cardCount);
		assertEquals(grenades, MovingObject.grenades);
		assertFalse(Game.weaponScreen.purchased);
		assertEquals(startLives, Game.musicLevel);
		assertEquals(0, Game.timeBonus);
		closeShop();
	}

	@Test
	public void paidItemsGiveTheirRewardsAndCardsSwitchWeapons() throws Exception {
		SmsPayment.paid = true;
		Game.cardCount = 0;
		int grenades = MovingObject.grenades, startLives = Game.musicLevel, heroLives = level.hero.lives, units = count(level.playerList);
		openShop();
		buy(0);
		// The tank joins playerList as one more unit.
		assertEquals("tank", units + 1, count(level.playerList));
		buy(1);
		// One paid card purchase gives 3 cards, counted from the 0 set above.
		assertEquals("cards", 3, Game.cardCount);
		buy(2);
		assertEquals("grenades", grenades + 30, MovingObject.grenades);
		buy(3);
		assertTrue("level select", Game.weaponScreen.purchased);
		assertTrue("level select is kept", new EmulatorCheck(69).purchased);
		buy(4);
		assertEquals("life +1", startLives + 1, Game.musicLevel);
		assertEquals(heroLives + 1, level.hero.lives);
		buy(5);
		assertTrue("invincibility", Game.timeBonus > 0);
		assertEquals(32, GameHarness.menuId());
		SmsPayment.paid = false;

		// With payment refused but cards held, item 1 opens the weapon switch (33) instead of a
		// payment.
		buy(1);
		assertEquals("cards open the weapon switch", 33, GameHarness.menuId());
		// Right then confirm picks weapon 2: cards go from 3 to 2 and the hero gets 200 rounds.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("one card spent", 2, Game.cardCount);
		assertEquals("weapon 2", 2, level.hero.weaponSlot);
		assertEquals("with 200 rounds", 200, level.hero.ammoCount);
		// Confirming again leaves the weapon switch for the shop menu (32).
		GameHarness.press(GameHarness.FIRE);
		assertEquals(32, GameHarness.menuId());
		closeShop();
	}
}
