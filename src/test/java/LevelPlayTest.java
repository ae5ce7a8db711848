import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing a level (J15): every level loads; the story dialog, the hero's keys, shots, grenades, a
 * pickup, a kill; vehicles; a solid tile overhead; a late boss kind's death; the map's rows and
 * tilesets, and the map repainted while the game is hidden.
 */
public class LevelPlayTest {
	@BeforeClass
	public static void title() throws Exception {
		GameHarness.startToTitle();
	}

	@Test
	public void theHeroMovesShootsThrowsTakesAPickupAndKills() throws Exception {
		final GameEngine e = GameHarness.startLevel(0);
		final Soldier hero = e.hero;
		GameHarness.waitFor("story dialog", 5000, () -> e.inDialog && e.introStep == 6);
		String rest = e.dialogText;
		GameHarness.press(GameHarness.FIRE);
		assertTrue("5 turns to the next part of the story", e.inDialog && e.dialogText.length() < rest.length());
		GameHarness.press(GameHarness.ZERO);
		assertFalse("0 skips the story and play starts", e.inDialog || e.playerReady);

		int x = hero.worldX;
		GameHarness.hold(GameHarness.RIGHT, 500);
		assertTrue("6 walks right", hero.worldX > x);
		int y = hero.worldY;
		GameHarness.press(GameHarness.UP);
		assertTrue("2 jumps", hero.worldY > y);
		GameHarness.waitFor("landing", 3000, () -> hero.onGround);

		GameHarness.press(GameHarness.FIRE);
		assertNotNull("5 fires a shot", e.bulletList.head);
		// A weapon with 2 rounds falls back to the pistol with unlimited ammo (-1) when empty.
		hero.setWeapon((byte) 1, 2);
		GameHarness.hold(GameHarness.FIRE, 1500);
		assertEquals(0, hero.weaponSlot);
		assertEquals(-1, hero.ammoCount);

		int grenades = MovingObject.grenades;
		Thread.sleep(700);
		GameHarness.press(GameHarness.ZERO);
		assertEquals("0 throws a grenade", grenades - 1, MovingObject.grenades);
		MovingObject.grenades = 0;
		Thread.sleep(1000);
		GameHarness.press(GameHarness.ZERO);
		assertEquals(0, MovingObject.grenades);
		assertTrue("with none left the warning shows", hero.now - e.lastWarnTime < 1000L);

		// The grenade pickup lies at x 320, the first wave comes when the hero passes x 400.
		GameHarness.hold(GameHarness.RIGHT, 2500);
		assertEquals("the pickup gives 15 grenades", 15, MovingObject.grenades);
		assertNotNull("the first wave is out", e.itemList.head);
		GameCanvas.instance.keyPressed(GameHarness.FIRE);
		GameHarness.waitFor("a kill", 15000, () -> MovingObject.score > 0);
		GameCanvas.instance.keyReleased(GameHarness.FIRE);
	}

	@Test
	public void theHeroMountsAndLeavesAVehicle() throws Exception {
		final GameEngine e = GameHarness.startLevel(0);
		final Soldier hero = e.hero;
		GameHarness.skipDialog();
		hero.setWeapon((byte) 1, 50);
		e.spawnBonusAt(hero.worldX, hero.worldY);
		GameHarness.press(GameHarness.STAR);
		assertTrue("* mounts the tank", hero.riding);
		assertEquals("it rides the vehicle (moveState 11)", 11, hero.walkerSprite.moveState);
		int x = hero.walkerSprite.worldX;
		GameHarness.hold(GameHarness.RIGHT, 500);
		assertTrue("the tank moves with the hero", hero.walkerSprite.worldX > x);
		GameHarness.hold(GameHarness.FIRE, 500);
		assertNotNull("its cannon fires", e.bulletList.head);
		GameHarness.press(GameHarness.STAR);
		assertFalse("* leaves it", hero.riding);
		assertNull(hero.walkerSprite);
		assertEquals("the parked machine gun is back", 1, hero.weaponSlot);
		assertEquals("with its ammo", 50, hero.ammoCount);
	}

	@Test
	public void everyLevelLoadsWithItsHeroAndMap() throws Exception {
		for (int n = 0; n < 28; n++) {
			final GameEngine old = GameEngine.instance;
			Game.currentLevel = (byte) n;
			GameCanvas.instance.screen = new Game((byte) 1, (byte) 0);
			GameHarness.waitFor("level index " + n, 5000, () -> GameEngine.instance != old && GameHarness.screen() == GameEngine.instance);
			final GameEngine e = GameEngine.instance;
			assertEquals(n, Game.currentLevel);
			// The loading bar only grows 1 px a frame; it is filled here to keep the loop short.
			Game.loadProgress = 116;
			GameHarness.waitFor("hero of level " + (n + 1), 2000, () -> e.hero != null);
			assertTrue("map of level " + (n + 1), e.levelMap != null && e.mapCols > 0 && e.hero.worldX < e.mapCols * e.tileSize << 10);
		}
	}

	@Test
	public void aRepaintWithoutAFrameDrawsTheSameMap() throws Exception {
		GameEngine e = GameHarness.startLevel(0);
		// Hidden (a call, the SMS screen) the game runs no frame, but the system may repaint it.
		GameCanvas.instance.hideNotify();
		Thread.sleep(200);
		assertArrayEquals(paint(e.levelMap), paint(e.levelMap));
		GameCanvas.instance.showNotify();
		GameHarness.press(GameHarness.SOFT_RIGHT);
	}

	@Test
	public void aRisingSoldierStopsUnderASolidTile() throws Exception {
		GameEngine e = GameHarness.startLevel(0);
		// A soldier three columns right of the hero, moved by hand while the game runs no frame.
		Soldier soldier = new Soldier((e.hero.worldX >> 10) + 72, e.hero.worldY >> 10, (byte) 1, false);
		GameCanvas.instance.hideNotify();
		Thread.sleep(200);
		// Tile 0, unused in this map, made solid and laid one row above the soldier's feet.
		GameMap.solidTiles[0] = true;
		int row = soldier.worldY / MovingObject.tileHeight + 1;
		e.tileGrid[soldier.worldX / MovingObject.tileWidth][row] = 0;
		// Two rows up in one move: the sweep's steps into the tile are undone.
		soldier.move(0, 2 * MovingObject.tileHeight);
		GameCanvas.instance.showNotify();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue("it rose", soldier.worldY > (row - 1) * MovingObject.tileHeight);
		assertTrue("but stayed under the tile", soldier.worldY < row * MovingObject.tileHeight);
	}

	@Test
	public void anEnemyOfAKindPastTheScoreTableDies() throws Exception {
		GameEngine e = GameHarness.startLevel(0);
		Soldier enemy = new Soldier(e.hero.worldX >> 10, e.hero.worldY >> 10, (byte) 1, false);
		enemy.kind = 24;
		enemy.takeDamage(-enemy.health, false, e.hero);
		assertEquals(0, enemy.health);
	}

	@Test
	public void theMapDrawsItsTopRowWithEachLayersTileset() throws Exception {
		// Layers 0 and 1 share tiles1, layer 2 (drawn over them) uses tiles2 and the empty layer 3
		// tiles3; 15 rows of 24 px fill the 360 px view exactly, so the top row is the map's last.
		GameMap map = new GameMap("layers");
		map.update();
		int[] rgb = paint(map);
		int tiles2 = 0xff5a5032;
		assertEquals("tiles2 at the bottom row", tiles2, rgb[336 * 360]);
		assertEquals("and in the top row", tiles2, rgb[0]);
	}

	static int[] paint(GameMap map) {
		Image image = Image.createImage(360, 360);
		map.paint(image.getGraphics());
		int[] rgb = new int[360 * 360];
		image.getRGB(rgb, 0, 360, 0, 0, 360, 360);
		return rgb;
	}
}
