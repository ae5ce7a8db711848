import java.lang.reflect.Field;

/**
 * Test helper: starts the MIDlet Main in MicroEmulator's headless device (360 px, system class
 * loader, record stores in memory so each test class begins without saves), then lets the tests
 * press keys and wait for the game's own state. The emulator check stays in Device; tests begin
 * behind it by setting its state once Device.init() has run.
 */
class GameHarness {
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, JUMP = 49, GRENADE = 51, STAR = 42, ZERO = 48;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet and waits until Device.init() and the canvas set-up have run. */
	static void start() throws Exception {
		Thread host = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "360", "360", "--rms", "memory", "--propertiesjad", "game.jad", "Main" });
			}
		});
		host.setDaemon(true);
		host.start();
		waitFor("canvas", 20000, new Condition() {
			public boolean holds() {
				return Game.canvas != null;
			}
		});
	}

	/** Starts behind the emulator check and goes through logos, volume screen and intro to the title. */
	static void startToTitle() throws Exception {
		start();
		Device.isEmulator = false;
		waitFor("volume screen", 20000, new Condition() {
			public boolean holds() {
				return splashState() == -1;
			}
		});
		press(SOFT_LEFT);
		waitFor("title menu", 40000, new Condition() {
			public boolean holds() {
				return screen() != null && mode() == 2 && menuId() == 0 && Game.loadProgress >= 116;
			}
		});
	}

	/**
	 * From the title, starts level index n the way the title's new game does (lives from
	 * musicLevel, a new Game of mode 1), as a player who has activated (so the trial timer does
	 * not interrupt), and waits until the hero stands in play.
	 */
	static GameEngine startLevel(int n) throws Exception {
		Game.menuScreen.purchased = true;
		Game.lives = Game.musicLevel;
		Game.currentLevel = (byte) n;
		MovingObject.resetAllStats();
		GameCanvas.instance.screen = new Game((byte) 1, (byte) 0);
		return waitForLevel(n);
	}

	/** Waits until level index n is loaded and its hero stands in play. */
	static GameEngine waitForLevel(final int n) throws InterruptedException {
		waitFor("level index " + n, 20000, () -> {
			GameEngine e = GameEngine.instance;
			return e != null && screen() == e && e.state == 1 && Game.currentLevel == n && e.hero != null && !e.firstFrame;
		});
		return GameEngine.instance;
	}

	/** Pause menu, its last entry (return to title) and the confirm prompt: back on the title. */
	static void returnToTitle() throws InterruptedException {
		press(SOFT_LEFT);
		press(UP);
		press(FIRE);
		press(FIRE);
		waitFor("title", 20000, () -> screen().getClass() == Game.class && mode() == 2 && menuId() == 0);
	}

	/** Waits until the level's story dialog is shown, skips it with '0' and waits for play. */
	static void skipDialog() throws Exception {
		final GameEngine e = GameEngine.instance;
		waitFor("story dialog", 5000, () -> e.inDialog && e.introStep == 6);
		press(ZERO);
		waitFor("play", 2000, () -> !e.inDialog && !e.playerReady);
	}

	static Game screen() {
		return GameCanvas.instance == null ? null : GameCanvas.instance.screen;
	}

	static int menuId() {
		return ((Number) field(Game.class, screen(), "menuId")).intValue();
	}

	static int mode() {
		return ((Number) field(Game.class, screen(), "mode")).intValue();
	}

	/** SplashScreen's state: -2 logos, -1 volume screen, 0 and up the intro. */
	static int splashState() {
		Object splash = field(GameCanvas.class, GameCanvas.instance, "loadingScreen");
		return splash == null ? -3 : ((Number) field(SplashScreen.class, splash, "state")).intValue();
	}

	static Object field(Class type, Object target, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Class type, Object target, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void press(int key) throws InterruptedException {
		GameCanvas.instance.keyPressed(key);
		Thread.sleep(150);
		GameCanvas.instance.keyReleased(key);
		Thread.sleep(100);
	}

	static void hold(int key, long ms) throws InterruptedException {
		GameCanvas.instance.keyPressed(key);
		Thread.sleep(ms);
		GameCanvas.instance.keyReleased(key);
	}

	static void waitFor(String what, long ms, Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
