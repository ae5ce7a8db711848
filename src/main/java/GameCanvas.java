import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Game canvas
public final class GameCanvas extends Canvas implements Runnable {

	// Singleton instance
	public static GameCanvas instance;

	// Timing
	public static short frameInterval = 40;
	private static short normalFrameInterval = 50;
	private static long lastFrameTime;

	public static int screenWidth = 360;
	public static int screenHeight = 360;

	// Input state
	public static int keyState = 0;
	private Display display;

	// Current game state
	public Game screen;

	// Sounds
	public MusicPlayer bgm;
	public MusicPlayer[][] sounds = new MusicPlayer[MusicPlayer.soundNames.length][];
	public MusicPlayer[] effects = new MusicPlayer[MusicPlayer.consumableNames.length];

	// Loading state
	private SplashScreen loadingScreen;
	private boolean loading;

	// Side banners
	private static Image leftBanner;
	private static Image rightBanner;

	// State flags
	private static String statusText = "";
	private static boolean visible = true;
	private static boolean paused = false;
	public static boolean canResume = true;
	public static boolean introReady;
	private static long lastBlinkTime;
	private static boolean blinkOn;
	private static boolean sized;

	public GameCanvas(MIDlet midlet) throws IOException {
		Game.lineHeight = 19;
		Game.rowSpacing = (byte)(Game.smallFont.getHeight() + 2);

		instance = this;

		leftBanner = Image.createImage("/1.png");
		rightBanner = Image.createImage("/3.png");

		Frame.load();
		MusicPlayer.initPlayers();

		// Create background music
		bgm = new MusicPlayer("bg/menu", "midi", (byte)-1, false, (byte)0);

		// Create sound effects
		int i;
		for (i = 0; i < sounds.length; i++) {
			sounds[i] = new MusicPlayer[2];
			sounds[i][0] = new MusicPlayer(MusicPlayer.soundNames[i], "x-wav", (byte)1, false, (byte)1);
			sounds[i][1] = new MusicPlayer(MusicPlayer.soundNames[i], "x-wav", (byte)1, false, (byte)1);
		}
		for (i = 0; i < effects.length; i++)
			effects[i] = new MusicPlayer(MusicPlayer.consumableNames[i], "x-wav", (byte)1, false, (byte)1);

		Focus.loadTexts("/lang.dat");
		Device.init();

		// Start loading
		loadingScreen = new SplashScreen();
		loading = true;
		frameInterval = normalFrameInterval;
		if (loading) frameInterval = 100;

		statusText = "Loading ......";

		display = Display.getDisplay(midlet);
		Game.canvas = this;
		display.setCurrent(this);
		lastFrameTime = System.currentTimeMillis();
		Game.loadLoadingImages();
		Game.loadRecords();

		setFullScreenMode(true);
		new Thread(this).start();
	}

	// Draw side banners
	public static void drawBanners(Graphics graphics) {
		graphics.drawImage(leftBanner, 0, screenHeight >> 1, 0);
		graphics.drawImage(rightBanner, screenWidth - rightBanner.getWidth(), screenHeight >> 1, 0);
	}

	// Paint the canvas
	public final void paint(Graphics g) {
		try {
			// Refuse to run on an emulator
			if (Device.isEmulator) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setFont(Font.getFont(64, 0, 8));
				g.setColor(0xffffff);
				g.drawString("Please use a real machine", screenWidth >> 1, screenHeight >> 1, 17);
				return;
			}
			if (Main.instance == null) return;

			// Check screen size
			if (getWidth() != 360) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(0xffffff);
				g.drawString("The game against cross-screen", screenWidth >> 1, screenHeight >> 1, 17);
				return;
			}

			// Draw paused screen
			if (paused) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(0xffffff);
				if (blinkOn)
					g.drawString("Game paused", screenWidth >> 1, screenHeight >> 1, 17);
				g.drawString("Return", screenWidth, screenHeight, 40);
				return;
			}

			// Draw loading screen
			if (loading) {
				try {
					// Draw loading progress screen
					loading = !loadingScreen.render(g, screenWidth, screenHeight);
				} catch (Exception e) {
				}

				// Restore normal frame interval
				if (loading) return;
				loadingScreen = null;
				frameInterval = normalFrameInterval;
			} else {
				// Game screen
				if (screen == null) {
					if (screenWidth != 0) {
						g.setColor(0); // Dark screen
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setColor(0xffffff);
						g.setFont(Game.smallFont);
						g.drawString(statusText, screenWidth >> 1, screenHeight >> 1, 17);
					}
					return;
				}

				screen.paintState(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Convert a key code to a game key mask
	private int mapKey(int keyCode) {
		switch (getGameAction(keyCode)) {
		case GAME_A: return 0;
		case GAME_B: return 8192;
		case GAME_C: return 4096;
		case GAME_D: return 16384;
		default:
			switch (keyCode) {
			case KEY_POUND: return 16384;
			case KEY_STAR: return 4096;
			case KEY_NUM0: return 8192;
			case KEY_NUM1: return 256;
			case KEY_NUM2: return 2;
			case KEY_NUM3: return 512;
			case KEY_NUM4: return 8;
			case KEY_NUM5: return 32;
			case KEY_NUM6: return 16;
			case KEY_NUM7: return 1024;
			case KEY_NUM8: return 4;
			case KEY_NUM9: return 2048;
			default:
				switch (getGameAction(keyCode)) {
				case UP: return 2;
				case LEFT: return 8;
				case RIGHT: return 16;
				case DOWN: return 4;
				case FIRE: return 32;
				case GAME_A: return 0;
				case GAME_B: return 8192;
				case GAME_C: return 4096;
				case GAME_D: return 16384;
				default:
					switch (keyCode) {
					case -21: case -6: case 21: return 64;
					case -22: case -7: case 22: return 128;
					default: return 32768;
					}
				}
			}
		}
	}

	// Handle key press
	public final void keyPressed(int keyCode) { keyState |= mapKey(keyCode); }

	// Handle key release
	public final void keyReleased(int keyCode) { keyState &= ~mapKey(keyCode); }

	// Handle pointer press
	protected final void pointerPressed(int x, int y) {
		if (x < 40 && y > screenHeight - 40)
			keyState = 64;
		if (x > screenWidth - 40 && y > screenHeight - 40)
			keyState = 128;

		// Left banner area
		int centerY = screenHeight >> 1;
		if (x < 25 && y > centerY && y < 25 + centerY)
			keyState = 256;

		// Right banner area
		int rightEdge = screenWidth - rightBanner.getWidth();
		centerY = screenHeight >> 1;
		if (x > rightEdge && y > centerY && y < centerY + 25)
			keyState = 512;
	}

	// Handle pointer release
	protected final void pointerReleased(int x, int y) { keyState = 0; }

	// Force refresh
	public final void refresh() {
		display.setCurrent(this);
		repaint();
		serviceRepaints();
		canResume = true;
	}

	// Called when app brought to foreground
	public final void showNotify() {
		if (Display.getDisplay(Main.instance).getCurrent() != this) return;
		if (!paused && bgm != null) bgm.playBass();
		visible = true;
		if (paused && screen != null && Game.busy) {
			paused = false;
			if (bgm != null) bgm.playBass();
		}
	}

	// Called when app sent to background
	public final void hideNotify() {
		if (Display.getDisplay(Main.instance).getCurrent() != this) return;
		bgm.release();
		if (screen != null) {
			screen.markDirty();
		}
		visible = false;
		paused = canResume;
	}

	public static void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}

	public final void sizeChanged(int width, int height) {
		if (!sized) sized = true;
	}

	// Main game loop
	public final void run() {
		if (!Main.running) {
			bgm.release();
			Main.instance.notifyDestroyed();
			return;
		}
		screen = new Game((byte)-2, (byte)0);

		while (Main.running) {
			try {
				long frameStart = System.currentTimeMillis();

				if (Device.isEmulator) {
					// Wait for real device
					repaint();
				} else if (getWidth() != 360) {
					// Wait for correct width
					repaint();
				} else {
					// Blink timer
					long now;
					if ((now = System.currentTimeMillis()) - lastBlinkTime > 200L) {
						lastBlinkTime = now;
						blinkOn = !blinkOn;
					}

					if (paused) {
						if (visible) {
							// Resume on right softkey
							if ((keyState & 0x80) != 0) {
								paused = false;
								bgm.playBass();
							}
							keyState = 0;
							repaintNow();
						}
					} else if (loading) {
						// paint may end the loading and clear loadingScreen between the two reads.
						SplashScreen splash;
						if ((splash = loadingScreen) != null) splash.update();
						repaintNow();
					} else if (screen == null || !visible) {
						repaintNow();
					} else if (Game.busy) {
						screen.handlePurchase();
					} else {
						try {
							screen.tick();
						} catch (Exception e) {
							e.printStackTrace();
						}
						repaintNow();
					}
				}

				lastFrameTime += frameInterval;
				long elapsed;
				if ((elapsed = System.currentTimeMillis() - frameStart) < frameInterval) {
					try { Thread.sleep(frameInterval - elapsed); } catch (Exception ex) {}
				}
			} catch (Exception e) {}
		}

		bgm.release();
		Main.instance.notifyDestroyed();
	}
}
