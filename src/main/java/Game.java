/*
 * Runs the menu, loading and save side of the game from one class, and shares most of its state
 * through static fields. Each frame the canvas calls tick(), which updates blink timers and passes
 * key bits to handleInput(), and then calls paintState(), which draws whatever the current mode
 * and menuId select. Screens change when a new Game, or a level engine built by the run() loader
 * thread, is stored into canvas.screen. The static record-store helpers keep progress, high scores,
 * slot data and purchase counters between sessions, and handlePurchase() applies the reward for
 * whichever code sits in pendingCommand.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start run() as a loader thread, and CommandListener
 * so commandAction can receive command events.
 */
public class Game implements Runnable, CommandListener {
	private boolean initialized = false;

	/**
	 * Screens used as purchase overlays. overlayScreen holds the one that tick repaints and
	 * paintState paints while overlayShown is true; all other input and drawing is skipped while
	 * it is shown.
	 */
	public static EmulatorCheck menuScreen;
	public static EmulatorCheck levelScreen;
	public static EmulatorCheck weaponScreen;
	public static EmulatorCheck overlayScreen;
	public boolean overlayShown;

	/**
	 * Purchase code from 65 to 70, set by menu 32 or other callers and read by handlePurchase.
	 * Each handled outcome resets it to -1 and resets pendingCommandSlot to 0.
	 */
	public static int pendingCommand = -1;
	public static int pendingCommandSlot = 0;
	/**
	 * Set when menu 32 queues a purchase in pendingCommand; handlePurchase clears it as soon as
	 * the payment call returns, whatever the outcome.
	 */
	static boolean busy = false;
	/**
	 * Weapon-switch cards. Menu 33 spends one per switch. It is saved in the "SMS" record as one
	 * signed byte.
	 */
	public static int cardCount = 0;
	public static int timeBonus = 0;
	/**
	 * Difficulty index 0, 1 or 2, taken from the cursor on menu 1. Both difficulty helpers switch
	 * on it and it is saved in record 1.
	 */
	private static byte difficulty = 0;
	/**
	 * Cursor on the title menu (menu 0 when inLevel is false), from 0 to 6. It also indexes
	 * menuSprites when the bottom panel is drawn.
	 */
	public int menuSelection;
	private int scrollOffset;
	private int chosenLevel;
	public static int bobOffset = -1;
	private int buttonCount;
	private int columns;
	private static int maxPower;
	private static int scoreTotal;
	private static int tickCounter;
	private static int lastEventValue;
	private static boolean pendingRefresh;
	private static boolean scrollReset;
	
	/**
	 * Number of lives every new run starts with: lives is set from it before each level load.
	 * Purchases raise it, and it is saved in the "SMS" record.
	 */
	public static byte musicLevel;
	public static boolean soundOn;
	private static boolean loaded;
	public static boolean freeMode;

	public static final Font smallFont;

	public static final Font proportionalFont;

	/**
	 * Height of a selectable menu row; rowSpacing is the height of a plain text line. initMenu and
	 * paintItems both add 7 px of padding to these.
	 */
	public static byte lineHeight;
	public static byte rowSpacing;
	/**
	 * Set to 0 only by initMenu(0). paintBackground uses it to choose the menu.png image for the
	 * title menu.
	 */
	private static byte screenType;
	private static Frame[] menuSprites;
	public static boolean showAllButtons;
	public static Frame confirmButton;
	public static Frame backButton;
	public static Frame menuButton;
	public Frame[] mainSprites;
	public Frame[] weaponSprites;
	public Frame[] cardSprites;
	public String[] descriptions;
	private boolean switchDone;
	public static Frame barSprite1;
	public static Frame barSprite2;
	public static Frame barSprite3;
	/**
	 * Cycles from 0 to 3 on the two cursor bits in handleInput, wrapping in both directions.
	 */
	private static int animFrame;
	private static Frame cachedSprite;
	
	private int selectionDepth = 0;
	private boolean firstVisit = true;
	private boolean useGridLayout = false;
	private boolean inSubmenu = false;
	private int savedPos = 0;
	private int subIndex = 0;
	private int pageSize = 6;    
	private int chapterIndex = 0;           
	private int maxChapter = 0; 
	private int chapterCount = 5;         
	private boolean editing = false;
	private int optionIndex = 0;   
	private int optionValue = 0;      
	private int savedOption = 0;
	private int modeChoice = 0;   
	private int mapChoice = 0;
	private int levelChoice = 0; 
	private boolean subEditing = false;
	private int subOption = 0;
	private int subValue = 0;
	private int savedSubOption = 0;
	private int subSetting1 = 0;
	private int subSetting2 = 0;
	private static boolean recordsLoaded;
	public static byte lives;
	private static boolean firstRun;
	public boolean carryOver;
	/**
	 * Two ten-entry score tables kept in descending order. A is used when recordScore gets isWin
	 * true and is saved as record 3; B is saved as record 2.
	 */
	private static long[] highScoresA;
	private static long[] highScoresB;
	/**
	 * Packed into a single byte of record 1 as soundFlags | displayFlags. On load, soundFlags
	 * takes the low two bits and displayFlags takes bit 16.
	 */
	private static byte soundFlags;
	private static byte displayFlags;
	private static boolean recordStoreOk;
	/**
	 * Decides where leaveHighScores goes: true returns to menu 0, false returns to menu 17.
	 */
	private static boolean scoresReturnToTitle;
	public static byte mapSetting;
	public static byte modeSetting;
	public static byte currentSlot;
	/**
	 * defaultSlots is the eight-byte working slot that menus 34 and 35 edit. savedSlots holds the
	 * three persisted copies that menus 3, 7 and 35 copy into or out of it.
	 */
	private static byte[] defaultSlots;
	private static byte[][] savedSlots;
	public static GameCanvas canvas;
	/**
	 * When it is 1, run() skips the levelCount bookkeeping. openLevelStream then overwrites it
	 * with a byte from the level header.
	 */
	private static byte levelOverride;
	public static String levelTitle;
	private static boolean twoPartLevel;

	public static byte currentLevel;

	private static byte levelReached;
	private static byte bestLevel;
	
	/**
	 * Level index where each chapter ends, counted cumulatively. Chapter 0 covers levels 0 to 5,
	 * chapter 1 covers 6 to 10, and so on. handleInput works out the chapter size from the
	 * difference between neighbouring entries.
	 */
	public static byte[] chapterLevels;

	private static String playerName;

	public static int weaponIndex;

	private static boolean firstLoad;

	private static Frame lastFrame;
	
	public static Frame splash;
	public static boolean blinkState;
	public static long lastBlinkTime;

	private static boolean introDone;

	private static long introStart;

	private static byte firstItemIndex;
	private static byte secondItemIndex;
	private static byte thirdItemIndex;
	private static byte fourthItemIndex;
	
	private static byte fifthItemIndex;
	private static byte sixthItemIndex;
	private static byte seventhItemIndex;
	
	private static boolean showYes;
	private static boolean showNo;
	private static boolean confirmPending;
	/**
	 * Per-menu memory that initMenu saves on leave and restores on restore. Each menu id gets two
	 * bytes (cursor, scrollTop) in savedCursor and one int in savedScroll, so ids up to 35 fit.
	 */
	private static byte[] savedCursor;
	private static int[] savedScroll;

	private static int headerCount;
	private static byte selectedPage;
	private static int selectedIndexCounter;
	private static long lastFlashTime;
	private static long nextFlashTime;
	private static boolean flashOn;
	/**
	 * Loading bar progress in pixels. paintLoading raises it by one per frame up to 116; tick sets
	 * loadBarFull once it has reached 116.
	 */
	public static int loadProgress;
	private static byte levelCount;
	private static Focus levelList;
	private static Focus levelListCopy;
	private static boolean gcDone;
	private static boolean preloaded;
	private boolean loadBarFull;
	public int screenWidth;
	public int screenHeight;
	public byte mode = -1;
	public static Frame backgroundSprite;
	public static Frame coinSprite;
	private Frame tempSprite;
	/**
	 * State of three drifting title shapes. shapeX holds x,y pairs at 2i and 2i+1, and enemyAlive
	 * is a life counter that falls from 127 by enemySpeed each frame.
	 */
	private short[] shapeX;
	private byte[] enemyAlive;
	private byte[] enemySpeed;
	private byte[] enemyStep;
	public int textY;
	private boolean initDone;
	private boolean loadDone;
	private int spawnRange = 5;
	private int spawnStep = 1;
	public byte topMargin = 10;
	public boolean inLevel;
	private byte[] itemKinds;
	private String[] itemLabels;
	private String[][] itemLines;
	private Frame[] itemSprites;
	public Frame[] enemySprites;
	private static Image menuBackground;
	private Frame cursorSprite;
	private int[] itemAlpha;
	private byte menuId = -1;
	private byte itemCount;
	private int visibleCount;
	private int firstSelectableRow;
	private int totalItems;
	public int selectedItem;
	private int scrollTop;
	private int scrollTarget;
	private int selectedRowY;
	private int shownLabelWidth = 50;
	private int labelWidth;
	private boolean needsRefresh;
	private int linesPerPage;
	private int pageCount;
	private int currentPage;
	private String pageTitle;
	private boolean paginated;
	private int textWidth;
	private boolean isFirstPlay;
	private int scrollAccum;
	private String inputText = "";
	private char separator = ' ';
	private long lastInputTime;
	public static boolean noSaveFound;
	private int[] slotLevels;
	private int[] slotAlpha;
	private int[] slotPos;
	private int scrollSlide;
	private int scrollX2;
	int introStep;
	private int introX;
	private int introY;
	int introFrame;
	/**
	 * Per-row slide-in offsets for menu 2. They start off-screen to the right and shrink by 6 px a
	 * frame in handleInput until they reach 0.
	 */
	private int[] arrowOffsets = new int[5];
	private long introTimestamp;
	private static Image loadingImage;
	private static Image loadingBar;
	private static String[] cachedTexts;
	/**
	 * Index of the resource pak built in run(): entry paths, absolute offsets (header size already
	 * added) and sizes, all at matching positions.
	 */
	public static DataInputStream resourceStream;
	private static String[] resourcePaths;
	private static int[] resourceOffsets;
	private static int[] resourceSizes;
	private static boolean resourcesOpened;
	private static int wrapLineCount;
	private long scoreAccumulated = 0L;
	public long targetScore = 1L;
	private int blinkFrame = 0;
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	
	static {
		String[] levelNumbers = { "1",  "2",  "3",  "4",  "5",  "6",  "7",  "8",  "9",
				"10", "11", "12", "13", "14", "15", "16", "17",
				"18", "19", "20", "21", "22", "15", "15", "15", "15" };
		String[] weaponNames = { "机关枪", "激光武器", "喷火器", "爆破弹", "榴弹炮" };
		// Defaults that apply before anything is read from the record stores; loadRecords
		// overwrites the saved ones.
		maxPower = 200;
		scoreTotal = 0;
		tickCounter = 0;
		lastEventValue = 0;
		musicLevel = 3;
		soundOn = false;
		loaded = false;
		freeMode = false;
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		proportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		byte[] bytesA = { 2, 2, 1, 0, 1, 2 };
		lineHeight = 18;
		rowSpacing = 15;
		byte[] bytesB = { 1, 0, 2 };
		screenType = -1;
		showAllButtons = false;
		animFrame = 3;
		recordsLoaded = false;
		firstRun = true;
		highScoresA = new long[10];
		highScoresB = new long[10];
		soundFlags = 2;
		displayFlags = 8;
		defaultSlots = new byte[8];
		savedSlots = new byte[3][8];
		// The last entry, 27, also caps chapterForLevel and matches the bestLevel test in
		// initMenu(2).
		chapterLevels = new byte[] { 6,  11, 17, 22, 27 };
		playerName = "塔玛";
		firstLoad = true;
		introDone = true;
		savedCursor = new byte[72];
		savedScroll = new int[36];
		loadProgress = 1;
		levelCount = 28;
		gcDone = true;
		preloaded = true;
		noSaveFound = true;
		int[] tierCosts = {8192, 4096, 2, 512, 8, 32, 16, 1024, 4, 2048};
		String[] tierNames = {"7266739", "847466", "43276924", "24267"};
		new StringBuffer();
		loadingImage = null;
		loadingBar = null;
		cachedTexts = null;
		resourceStream = null;
		resourcesOpened = true;
	}

	/**
	 * Calls the payment routine for the tier selected by pendingCommand, then applies that tier's
	 * reward on success or the fallback chosen by pendingCommandSlot on failure. Both command
	 * fields are reset on every handled path, so the same request is never applied twice.
	 */
	public final void handlePurchase() {
	    String tier = "01";
	    int cost = 40;
	    String desc = "只需支付4元即可激活正版游戏，终生享受服务。";
	    
	    // Codes 65 to 70 map to tier strings "01" to "06" and their prices. Any other code keeps
	    // the "01" defaults set above.
	    switch (pendingCommand) {
	        case 65: tier = "01"; cost = 40; desc = "只需支付4元即可激活正版游戏，终生享受服务。"; break;
	        case 66: tier = "02"; cost = 20; desc = "只需支付2元即可原地复活"; break;
	        case 67: tier = "03"; cost = 20; desc = "只需支付2元即可获得该精品道具"; break;
	        case 68: tier = "04"; cost = 20; desc = "只需支付2元即可获得生命永久+1"; break;
	        case 69: tier = "05"; cost = 20; desc = "只需支付2元即可获得开启关卡选择，开启关卡任意选择"; break;
	        case 70: tier = "06"; cost = 20; desc = "只需支付2元即可获得手雷30枚"; break;
	        default: break;
	    }
	    
	    boolean success = SmsPayment.pay(Main.instance, GameCanvas.instance, desc, "133", "53", tier, "01", cost);
	    // Cleared before the result is examined, so a failed payment also releases the busy flag.
	    busy = false;
	    
	    // On success, each code applies its own reward: 65 and 69 restore the saved state of their
	    // overlay screen, 66 revives, 68 adds a permanent life, 67 grants a shop item, and 70 adds
	    // 30 grenades.
	    if (success) {
	        if (pendingCommand == 65) {
	            // 激活正版
	            menuScreen.current = menuScreen.saved;
		        // Reverts menuScreen to its saved state so the unlocked screen is the one shown
		        // again.
		        menuScreen.restore();
	            pendingCommand = -1; 
                pendingCommandSlot = 0;
	        } 
	        else if (pendingCommand == 69) {
	            // 开启关卡选择
	            weaponScreen.current = weaponScreen.saved;
	       	    weaponScreen.restore();
                pendingCommand = -1; 
                pendingCommandSlot = 0;
	        } 
	        else if (pendingCommand == 66) {
	            // 原地复活
	            if (success) {
	                SmsPayment.consume("03", 0);
	            }
	            ((MovingObject) GameEngine.instance.hero).health = ((MovingObject) GameEngine.instance.hero).maxHealth;
	            // Revive: health is refilled to maxHealth above, and both the hero's lives
	            // and the shared lives counter go back to the starting count before respawn.
	            GameEngine.instance.hero.lives = musicLevel;
	            lives = musicLevel;

	            GameEngine.instance.hero.respawn();   

                pendingCommand = -1; 
                pendingCommandSlot = 0;
	        } 
	        else if (pendingCommand == 68) {
	            // 生命永久+1
	            levelScreen.current = levelScreen.saved;
		        levelScreen.restore();
	            // Raises the starting life count and also the current run's counters. saveSettings
	            // writes musicLevel to the "SMS" record, so the extra life also applies to later
	            // runs.
	            musicLevel++;
	            GameEngine.instance.hero.lives++;
	            lives++;
	            saveSettings();
                pendingCommand = -1; 
                pendingCommandSlot = 0;
	        } 
	        else if (pendingCommand == 67) {
	            // 精品道具
	            switch(((Game) GameEngine.instance).selectedItem) {
	                // The reward depends on the engine's item cursor: 0 spawns a bonus at the
	                // hero, 1 adds three switch cards, 4 adds a life like code 68, and 5 adds
	                // 600000 to timeBonus. Any other index only consumes the purchase.
	                case 0:
	                    GameEngine.instance.spawnBonusAt(((MovingObject) GameEngine.instance.hero).worldX, GameEngine.instance.hero.worldY);
	                    break;
	                case 1:
	                    cardCount += 3;
	                    saveSettings();
	                    break;
	                case 4:
	                    musicLevel++;
	                    GameEngine.instance.hero.lives++;
	                    lives++;
	                    saveSettings();
	                    break;
	                case 5:
	                    timeBonus += 600000;
	                    break;
	                default:
	                    break;
	            }
	            if (success) {
	                SmsPayment.consume("05", 0);
	            }
                pendingCommand = -1; 
                pendingCommandSlot = 0;
	        } 
	        else if(pendingCommand == 70){
                MovingObject.grenades += 30;
                pendingCommand = -1; 
                pendingCommandSlot = 0;
	        }
	    } 
	    else {
			// On failure, the slot decides the fallback: 65 leaves the level if one is running, 66
			// removes the vehicle the hero rides and the hero (the revive was not bought), and
			// anything else reopens the shop menu 32 with its saved cursor.
			switch(pendingCommandSlot) {
				case 65:
					if (GameEngine.instance != null) GameEngine.instance.leaveLevel(false);
					pendingCommand = -1; 
					pendingCommandSlot = 0;
					break;
				case 66:
					// 未复活
					if (GameEngine.instance.hero.riding) GameEngine.instance.hero.walkerSprite.remove();
					GameEngine.instance.hero.remove();
					pendingCommand = -1; 
					pendingCommandSlot = 0;
					break;
				default:
					initMenu((byte) 32, true);
					pendingCommand = -1; 
					pendingCommandSlot = 0;
					break;
			}
	    }
	}
	
	/**
	 * Scales a base value by difficulty with integer division. For base 90, easy (0) gives 90 + 30
	 * = 120, hard (2) gives 90 - 30 = 60, and any other index returns 90 unchanged.
	 */
	public static int adjustForDifficulty(int base) {
	    int result = base;
	    switch (difficulty) {
	        case 0: result = base + base / 3; break;  
	        case 2: result = base - base / 3; break;  
	        default: break;
	    }
	    return result;
	}
	
	/**
	 * Cap per difficulty: 4000 for easy, 2000 for normal, 0 for hard. An unknown index falls back
	 * to the easy cap.
	 */
	public static int getDifficultyCap() {
	    switch (difficulty) {   
	        case 0: return 4000;   
	        case 1: return 2000;   
	        case 2: return 0;      
	        default: return 4000;
	    }
	}
	
	/**
	 * True only when level equals one of the chapter boundary entries, checked with a linear scan.
	 */
	public static boolean isChapterLevel(byte level) {
		for (int i = 0; i < chapterLevels.length; i++) {
			if (chapterLevels[i] == level) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the 1-based chapter number, counting the boundaries strictly below level. Level 6
	 * has none below it and gives 1. Level 7 has 6 below it and gives 2. Level 12 has 6 and 11
	 * below it and gives 3.
	 */
	public static int chapterForLevel(byte level) {
		// Negative levels, and levels at or past the last boundary (27), are reported as chapter
		// 1.
		if (level < 0 || level >= chapterLevels[chapterLevels.length - 1]) {
			return 1;
		}
		int chapter = 0;
		for (int i = 0; i < chapterLevels.length; i++) {
			if (chapterLevels[i] < level) {
				chapter = i + 1;
			}
		}
		return chapter + 1;
	}

	/**
	 * Sets carryOver, which each replacement Game or GameEngine built in tick or run copies from
	 * the current instance.
	 */
	public void markDirty() {
		carryOver = true;
	}

	/**
	 * Reads the "all" store into the static state. Any missing store, wrong record count or read
	 * error deletes the store, resets all three saved slots to the default pattern and writes a
	 * fresh set. The "SMS" store is then read separately, and is rewritten from the current values
	 * if it fails.
	 */
	public static final void loadRecords() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("all", false);
			if (store == null) {
				throw new Exception();
			}
			// Exactly four records are expected: state, table B, table A and slots. Any other
			// count is treated as corrupt and goes to the reset path.
			if (store.getNumRecords() != 4) {
				throw new Exception();
			}
			// Cleared only once a store with all four records has been opened.
			noSaveFound = false;

			byte[] record = store.getRecord(1);

			DataInputStream stream;

			// The reads must follow the order serializeState writes: level, packed flags,
			// levelCount, levelReached, lives, two longs, difficulty, then muteFlag.
			GameEngine.selectedLevel = (stream = new DataInputStream(new ByteArrayInputStream(record)))
					.readByte();

			byte value;
			// One stored byte holds both flag fields, split again with the masks 3 and 16.
			soundFlags = (byte) ((value = stream.readByte()) & 3);
			displayFlags = (byte) (value & 16);

			levelCount = stream.readByte();
			levelReached = stream.readByte();

			lives =  stream.readByte();
			Soldier.lastLifeBonusTime = stream.readLong();
			// Negative saved values are clamped to 0, so the life bonus check in paintItems
			// divides from a non-negative base.
			if(Soldier.lastLifeBonusTime < 0){
				Soldier.lastLifeBonusTime = 0;
			}
			MovingObject.totalScore = stream.readLong();
			
			System.out.println("rms_global_readData...............//" + Soldier.lastLifeBonusTime + "__sadfasdfasd__" + MovingObject.totalScore);

			difficulty = stream.readByte();
			
			Frame.muteFlag = stream.readBoolean();
			
			// Record 2 fills table B and record 3 fills table A, mirroring the order saveRecords
			// uses.
			readScores(store.getRecord(2), false);

			readScores(store.getRecord(3), true);
			// Record 4 is three raw eight-byte slots followed by mapSetting and modeSetting, as
			// serializeSlots writes them.
			byte[] slotRecord = store.getRecord(4);

			(stream = new DataInputStream(new ByteArrayInputStream(slotRecord)))
					.read(savedSlots[0]);
			stream.read(savedSlots[1]);
			stream.read(savedSlots[2]);
			mapSetting = stream.readByte();
			modeSetting = stream.readByte();

			store.closeRecordStore();
		} catch (Exception e) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e1) {
			}

			// Cleared on every failed load; nothing in this class sets it back to true.
			recordStoreOk = false;

			try {
				RecordStore.deleteRecordStore("all");
			} catch (Exception e1) {
			}

			// Default eight-byte slot pattern, copied into all three saved slots before the store
			// is rewritten.
			defaultSlots[0] = 0;
			defaultSlots[2] = 1;
			defaultSlots[4] = 1;
			defaultSlots[6] = 1;
			defaultSlots[1] = 1;
			defaultSlots[3] = 2;
			defaultSlots[5] = 3;
			defaultSlots[7] = 4;

			System.arraycopy(defaultSlots, 0, savedSlots[0], 0,
					defaultSlots.length);
			System.arraycopy(defaultSlots, 0, savedSlots[1], 0,
					defaultSlots.length);
			System.arraycopy(defaultSlots, 0, savedSlots[2], 0,
					defaultSlots.length);
			// Rewrites the store from the defaults, so the next launch finds four records.
			saveRecords();
		}

		store = null;

		try {
			// Opened without create, so a missing store throws and reaches the catch, which
			// creates it through saveSettings.
			store = RecordStore.openRecordStore("SMS", false);
			if (store == null) {
				throw new Exception();
			}

			if (store.getNumRecords() > 0) {
				byte[] smsRecord = store.getRecord(1);
			
				DataInputStream stream2;
				cardCount = (stream2 = new DataInputStream(new ByteArrayInputStream(smsRecord))).readByte();
				byte level;
				// A stored starting life count of 0 is ignored, so the static default of 3 stays
				// in place.
				if ((level = stream2.readByte()) != 0) {
					musicLevel = level;
				}
				bestLevel = stream2.readByte();
			}

			store.closeRecordStore();
		} catch (Exception e5) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e6) {
			}

			// Recreates the "SMS" record from the current in-memory values.
			saveSettings();
		}
	}

	/**
	 * Builds record 1. The field order here is the contract loadRecords reads back, so both must
	 * change together.
	 */
	private static byte[] serializeState() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream;

		(stream = new DataOutputStream(baos)).writeByte(GameEngine.selectedLevel);
		// Both flag fields share one byte; loadRecords separates them with masks 3 and 16.
		stream.writeByte(soundFlags | displayFlags);
		stream.writeByte(levelCount);
		stream.writeByte(levelReached);
		stream.writeByte(lives);
		stream.writeLong(Soldier.lastLifeBonusTime);
		stream.writeLong(MovingObject.totalScore);
		stream.writeByte(difficulty);
		System.out.println("rms_global_getData............." + Soldier.lastLifeBonusTime + " __asdf__ " + MovingObject.totalScore);
		stream.writeBoolean(Frame.muteFlag);
		
		return baos.toByteArray();
	}

	/**
	 * Inserts the current total score into the chosen table and opens the high score menu. A score
	 * goes in front of the first entry strictly smaller than it, the lower entries shift down and
	 * the tenth is dropped. For example, 350 into [500, 300, 100, ...] gives [500, 350, 300, 100,
	 * ...].
	 */
	public static void recordScore(boolean isWin) {
		long score = MovingObject.totalScore;
		boolean inserted = false;
		long[] table = isWin ? highScoresA : highScoresB;

		// Stops after the first insertion. A score equal to an existing entry goes below it, and
		// one no larger than all ten is not stored.
		for (int i = 0; i < 10 && !inserted; i++) {
			if (table[i] < score) {
				inserted = true;
				for (int j = 9; j > i; j--) {
					table[j] = table[j - 1];
				}
				table[i] = score;
			}
		}

		// The store is rewritten only when the table changed or the run was won.
		if (inserted || isWin) {
			saveRecords();
			scoresReturnToTitle = isWin;
		}

		// isFirstPlay picks which table menu 18 paints: true shows B, false shows A.
		canvas.screen.isFirstPlay = !isWin;
		canvas.screen.initMenu((byte) 18, false);
		// initMenu(18) clears scoresReturnToTitle, and it is set true again here, so leaving this score
		// screen returns to menu 0.
		scoresReturnToTitle = true;
		setPageFlags(true, false);
	}

	/**
	 * Fills a table from exactly ten longs (80 bytes). A shorter record throws to the caller.
	 */
	private static void readScores(byte[] src, boolean isWin) throws IOException {
		long[] table = isWin ? highScoresA : highScoresB;

		ByteArrayInputStream bais = new ByteArrayInputStream(src);
		DataInputStream stream = new DataInputStream(bais);

		for (int i = 0; i < 10; i++) {
			table[i] = stream.readLong();
		}
	}

	/**
	 * Writes the ten longs of a table, giving 80 bytes per score record.
	 */
	private static byte[] writeScores(boolean isWin) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(baos);
		long[] table = isWin ? highScoresA : highScoresB;

		for (int i = 0; i < 10; i++) {
			stream.writeLong(table[i]);
		}

		return baos.toByteArray();
	}

	/**
	 * Builds record 4: 3 × 8 slot bytes plus two setting bytes, 26 bytes in all.
	 */
	private static byte[] serializeSlots() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream;

		(stream = new DataOutputStream(baos)).write(savedSlots[0]);
		stream.write(savedSlots[1]);
		stream.write(savedSlots[2]);
		stream.writeByte(mapSetting);
		stream.writeByte(modeSetting);
		return baos.toByteArray();
	}

	/**
	 * Saves cardCount, musicLevel and bestLevel as three bytes in record 1 of the "SMS" store,
	 * creating the store if needed. Failures are swallowed after the store is closed.
	 */
	public static final void saveSettings() {
		RecordStore store = null;
		System.out.println("rms_smswrite -------------------:");
		try {
			store = RecordStore.openRecordStore("SMS", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream stream;
		
			(stream = new DataOutputStream(baos)).writeByte(cardCount);
			stream.writeByte(musicLevel);
			stream.writeByte(bestLevel);

			byte[] record = baos.toByteArray();

			// A new store gets its first record through addRecord; after that, record id 1 is
			// overwritten in place.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Writes all four records of the "all" store. Errors are swallowed once the store is closed.
	 */
	private static void saveRecords() {
		RecordStore store = null;
		System.out.println("rms_write -------------------current_level:" + levelReached);

		try {
			// When the count is not four, four records are appended. This relies on the store
			// being empty, as it is after loadRecords deletes it, so they receive ids 1 to 4 in
			// the order loadRecords reads them.
			if ((store = RecordStore.openRecordStore("all", true)).getNumRecords() != 4) {
				byte[] buf;

				buf = serializeState();
				store.addRecord(buf, 0, buf.length);

				buf = writeScores(false);
				store.addRecord(buf, 0, buf.length);

				buf = writeScores(true);
				store.addRecord(buf, 0, buf.length);

				buf = serializeSlots();
				store.addRecord(buf, 0, buf.length);
			} else {
				byte[] buf;

				buf = serializeState();
				store.setRecord(1, buf, 0, buf.length);

				buf = writeScores(false);
				store.setRecord(2, buf, 0, buf.length);

				buf = writeScores(true);
				store.setRecord(3, buf, 0, buf.length);

				buf = serializeSlots();
				store.setRecord(4, buf, 0, buf.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Sets up the instance for its mode. -2 and -1 start the loader thread with initDone set, 1
	 * starts the thread that builds a level, 0 does nothing, and 2 loads menu graphics and music.
	 * The thread always runs run() on this same instance.
	 */
	public Game(byte mode, byte extra) {
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		this.mode = mode;
		switch (mode) {
		// Setting initDone here makes run() finish with loadDone = true, which tick watches before
		// leaving the loading screen.
		case -2:
		case -1:
			loadProgress = 0;
			initDone = true;
			new Thread(this).start();
			return;
		case 0:
			return;
		// Mode 1 reaches the level-building branch of run(), since currentLevel holds the level to
		// load.
		case 1:
			System.out.println("MODE_PRELOAD.............................");
			new Thread(this).start();
			return;
		// Menu mode: loads the shared sprites once, then per-instance images, then starts the menu
		// music.
		case 2:
			preloadAssets(true);
			Frame.reset();

			try {
				// Vertically centres small-font text in a row. Subtraction binds before >>, so
				// with lineHeight 18 and a 12 px font the offset is 6 >> 1 = 3.
				textY = lineHeight - smallFont.getHeight() >> 1;
				// The shared button and bar sprites are static, so they are loaded only the first
				// time; menu.png and the cursor are loaded on every mode 2 construction.
				if (backgroundSprite == null) {
					backgroundSprite = new Frame("menu_bg.png");
					menuButton = new Frame("menuBtn.png");
					confirmButton = new Frame("confirmBtn.png");
					backButton = new Frame("backBtn.png");
					barSprite1 = new Frame("yl1.png");
					barSprite2 = new Frame("yl2.png");
					barSprite3 = new Frame("yl3.png");
				}

				// menu.png is reloaded every time, since releaseImages and clearSprites drop
				// menuBackground.
				menuBackground = Image.createImage("/menu.png");
				cursorSprite = new Frame("cdjt.png");
				
				menuSprites = new Frame[7];

				for (int i = 0; i < menuSprites.length; i++) {
					// main_m2 is loaded only when showAllButtons is set. Title menu navigation
					// skips that index, so its empty slot is never drawn.
					if (showAllButtons || i != 2) {
						menuSprites[i] = new Frame("main_m" + i + ".png");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			enemySprites = null;

			shapeX = new short[6];
			enemyAlive = new byte[3];
			enemySpeed = new byte[3];
			enemyStep = new byte[3];

			// The first time, a player is created; later it is reused through load, with the same
			// track arguments.
			if (canvas.bgm == null) {
				canvas.bgm = new MusicPlayer("bg/menu", "midi", (byte) -1, true, (byte) 0);
				return;
			}
			canvas.bgm.load("bg/menu", "midi", (byte) -1, true, (byte) 0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Drops the static menu images so they can be collected. The next mode 2 construction reloads
	 * menu.png and the button sprites.
	 */
	public static void releaseImages() {
		menuBackground = null;
		menuSprites = null;
		cachedSprite = null;
	}

	/**
	 * Per-frame update; its branches follow the mode value. An overlay takes all frames while
	 * shown. Mode 3 reads the two credit keys, mode 1 only repaints, mode 2 runs menu input and
	 * the title shapes, and modes -1 and -2 wait for the loader before switching to the menu.
	 */
	public void tick() {
		long now = System.currentTimeMillis();
		updateFlashTimers();

		// While a purchase overlay is shown, only it repaints, so menu state is frozen until
		// overlayShown is cleared.
		if (overlayShown) {
			overlayScreen.repaint();
			return;
		}

		// Credits screen: key bit 64 stops the app and asks the platform to open purchaseUrl; bit
		// 128 just stops.
		if (mode == 3) {
			if ((GameCanvas.keyState & 64) != 0) {
				try {
					Main.stopRunning();
					((MIDlet) Main.instance).platformRequest(EmulatorCheck.purchaseUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if ((GameCanvas.keyState & 128) != 0) {
				Main.stopRunning();
			}
		}

		// Mode 1 is the level-loading screen; the loader thread replaces canvas.screen when the
		// engine is ready.
		if (mode == 1) {
			GameCanvas.repaintNow();
			return;
		} else if (mode != -1 && mode != -2) {

			if (mode == 2) {
				handleInput();
				int i = 0;
				Game game = this;
				// A shape whose counter is 0 restarts at a random point with counter 127 and a
				// speed of 5 to 9. Otherwise it moves left by its step and the counter falls by
				// its speed, clamped at 0. At speed 7 the counter runs out on the 19th frame.
				for (int i2 = 0; i2 < game.enemyAlive.length; i2++) {
					if (game.enemyAlive[i2] == 0) {
						if (game.spawnRange == 0) {
							game.spawnRange = 1;
							game.spawnStep = 0;
						}
						game.enemyAlive[i2] = 127;
						game.shapeX[i2 << 1] = (short) MovingObject.randomPositive(game.screenWidth);
						game.shapeX[(i2 << 1) + 1] = (short) MovingObject.randomPositive(game.screenHeight);
						game.enemySpeed[i2] = (byte) (MovingObject.randomPositive(5) + 5);
						game.enemyStep[i2] = i != 0 ? (byte) (game.spawnStep * (MovingObject.randomPositive(game.spawnRange) + game.spawnRange)) : (byte) 0;
					} else {
						game.shapeX[i2 << 1] -= game.enemyStep[i2];
						game.enemyAlive[i2] -= game.enemySpeed[i2];
						if (game.enemyAlive[i2] < 0) {
							game.enemyAlive[i2] = 0;
						}
					}
				}
				// Once the loading bar has reached 116 px (the loader's 2 may carry it past), paintState
				// stops drawing it and paints the menus.
				if (loadProgress >= 116) {
				    loadBarFull = true;
				}
			}

			// Blink timing advances by the frame delay instead of the clock, so blinkState toggles
			// after each 200 ms of accumulated frames.
			if (mode == -3) {
				if ((lastInputTime - lastBlinkTime) > 200) {
					lastBlinkTime = lastInputTime;
					blinkState = !blinkState;
				}

				carryOver = false;

				lastInputTime += GameCanvas.frameInterval;
			}
		} else {
			// Waits for run() to set loadDone. After that, the first pass replaces the game with a
			// mode 2 instance if firstRun is clear, and otherwise runs the optional two-second
			// intro timer.
			if (loadDone) {
				// firstRun is set before the swap, so this replacement happens at most once until
				// something clears it again.
				if (!firstRun) {
					firstRun = true;
					Game game;
					(game = new Game((byte) 2)).carryOver = carryOver;
					canvas.screen = game;
					return;
				}

				// The intro timer starts on its first pass, and introDone turns true once more
				// than 2000 ms have passed since then.
				if (!introDone) {
					if (introStart == 0) {
						introStart = now;
					}

					if ((now - introStart) > 2000) {
						introDone = true;
					}
				} else {
					lastFrame = null;
					GameCanvas.keyState = 0;

					// Switching the old instance to mode 1 makes the last frame repaint as a plain
					// black loading screen, and then the menu instance takes over.
					canvas.screen.mode = 1;
					GameCanvas.repaintNow();

					canvas.screen = new Game((byte) 2, (byte) 0);
				}
			}
		}
	}

	/**
	 * Draws a one-pixel black outline by offsetting the string left, right, up and down around a
	 * point shifted by (1,1), then draws white on top. Anchor 40 is RIGHT | BOTTOM.
	 */
	public final void drawOutlinedText(Graphics g, int i, String str, int x, int y, int color) {
	    g.setColor(0x000000);
	    x++;
	    y++;
	    g.drawString(str, x - 1, y, 40);
	    g.drawString(str, x + 1, y, 40);
	    g.drawString(str, x, y - 1, 40);
	    g.drawString(str, x, y + 1, 40);
	    g.setColor(-1);
	    g.drawString(str, x, y, 40);
	}

	/**
	 * Darkens a rectangle by drawing black pixels whose alpha byte is alpha, with alpha processing
	 * on. A value of 100 blends about 39 percent black; 200 is nearly opaque. It allocates w × h
	 * ints on every call.
	 */
	private static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int alpha) {
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			// Only the alpha byte is set; red, green and blue stay 0, so the blend is always
			// toward black.
			pixels[i] = alpha << 24;
		}
		g.drawRGB(pixels, 0, w, x, y, w, h, true);
	}

	/**
	 * Rebuilds the item table for menuId, sets the confirm and back button flags, and lays out
	 * rows to get totalItems, visibleCount and the initial scroll target. With restore set, the
	 * saved cursor and scroll of that menu replace the defaults. Every screen change in
	 * handleInput and handlePurchase goes through here.
	 */
	public final void initMenu(byte menuId, boolean restore) {
		System.out.println("menu_init: " + menuId + " :: " + restore);

		textY = lineHeight - smallFont.getHeight() >> 1;
		textWidth = screenWidth - 50;
		// Number of text lines per page: the height minus the top and bottom margins and two row
		// heights, divided by rowSpacing. At 320 px high with the defaults, (320 − 40 − 50) / 15 =
		// 15.
		linesPerPage = (screenHeight - 2 * (topMargin + 10) - 2 * (lineHeight + 7)) / rowSpacing;
		needsRefresh = false;
		paginated = false;
		// Saves the outgoing menu's cursor and scroll before they are replaced. A restore call
		// skips this, so going back never overwrites the saved values of the menu being left.
		if (!restore && this.menuId != -1) {
			savedCursor[this.menuId << 1] = (byte) selectedItem;
			savedCursor[(this.menuId << 1) + 1] = (byte) scrollTop;
			savedScroll[this.menuId] = scrollTarget;
		}

		setPageFlags(false, false);

		// Every menu starts from empty tables of 20 entries. itemCount starts at -1 because each
		// add increments it before writing.
		itemKinds = new byte[20];
		itemLabels = new String[20];
		itemSprites = new Frame[20];
		itemAlpha = new int[20];
		itemLines = new String[20][];
		itemCount = -1;
		totalItems = 0;

		headerCount = 0;
		screenType = -1;
		
		switch (menuId) {
		// Menu 0 is either the in-game pause menu with four stacked buttons (inLevel) or the
		// title menu, whose seven choices are matched in handleInput through the item index fields
		// set here.
		case 0:
			screenType = 0;

			// The pause menu maps item slots 0 to 5 onto its actions, and the cursor is later
			// clamped to 3.
			if (inLevel) {
				buttonCount = 4;
				totalItems = 4;
				firstItemIndex = 0;
				secondItemIndex = 2;
				thirdItemIndex = 3;
				fourthItemIndex = 1;
				fifthItemIndex = 4;
				sixthItemIndex = 5;
				setPageFlags(true, true);
				break;
			}
			// The title menu uses identity indices 0 to 6 so that menuSelection can be compared
			// with each index field directly.
			buttonCount = 1;
			firstItemIndex = 0;
			secondItemIndex = 1;
			thirdItemIndex = 2;
			fourthItemIndex = 3;
			fifthItemIndex = 4;
			sixthItemIndex = 5;
			seventhItemIndex = 6;
			setPageFlags(false, false);
			break;

		// 难度选择
		case 1:
			// Difficulty menu: three choices and both buttons shown.
			resetSlots(true, true, true, 2);
			buttonCount = 3;
			firstItemIndex = 0;
			secondItemIndex = 1;
			thirdItemIndex = 2;
			totalItems = 3;
			setPageFlags(true, true);
			break;

		// 选关
		case 2:
			// Finds the last chapter the player may open. With bestLevel 10, chapterForLevel(11)
			// is 2, so maxChapter is 1. Reaching 27 opens all five.
			if (bestLevel >= 27) {
				maxChapter = chapterCount;
			} else {
				maxChapter = chapterForLevel((byte) (bestLevel + 1)) - 1;
			}
			// Row i starts screenWidth + 20·i px to the right, so rows slide in one after another.
			for (int i = 0; i < 5; i++) {
				arrowOffsets[i] = GameCanvas.screenWidth + i * 20;
			}
			setPageFlags(true, true);
			break;

		case 3: 
			setPageFlags(true, true);
			break;

		case 11:
			addTextItem(Focus.getText(4), 1, false);
			updatePageLabel();
			break;
		case 12:
			addTextItem(EmulatorCheck.helpText, 3, false);
			break;

		case 15:
			// Menu 15 has three forms: a return-to-main prompt inside a level, a
			// continue-from-save action when the title cursor is 1, and otherwise an exit prompt.
			if (inLevel) {
				textY = 100;
				addLabel("OK to return to the main menu?");
			} else if (menuSelection == 1) {
				// Continue: resets stats, reloads the saves and starts a loader at levelReached.
				MovingObject.resetAllStats();
				lives = musicLevel;
				loadRecords();
				// A saved position of 27 is moved back to 22 before continuing.
				if (levelReached == 27) {
					levelReached = 22;
				}
				System.out.println("wwwwwwwwwwwwwwwwwwwwwwwwwwcurrent_level：" + levelReached);
				// A save below the first chapter boundary counts as no save; only the back button
				// is shown and no level loads.
				if (levelReached < chapterLevels[0]) {
					textY = 100;
					addLabel("当前无存档");
					setPageFlags(false, true);
					break;
				}
				currentLevel = levelReached;
				canvas.screen = new Game((byte) 1, (byte) 0);
			} else {
				textY = 100;
				addLabel("OK to exit?");
			}
			setPageFlags(true, true);
			break;

		// 关卡结算
		case 16:
			// The level just finished is currentLevel, so the next one is currentLevel + 1.
			// Finishing index 26 gives 27. Finishing index 27, the level that menu 21's confirm
			// starts, gives 28, which resets the stats and sets currentLevel to -1.
			if ((levelReached = (byte) (currentLevel + 1)) == 27) {
				System.out.println("Clearance ... ...");
			} else if (levelReached == 28) {
				System.out.println("教程关卡结束");
				// A currentLevel of -1 is later mapped to levelCount by openLevelStream.
				MovingObject.resetAllStats();
				currentLevel = -1;
			}
			MovingObject.updatePlayerInfo();
			System.out.println("___________________关卡");
			break;

		case 17:
			totalItems = 2;
			setPageFlags(true, true);
			break;

		// 排行榜
		case 18:
			// Makes paintItems snap scrollTarget to the selected row on the next draw instead of
			// easing toward it.
			scrollReset = true;
			scoresReturnToTitle = false;
			// Reserves seven empty rows of kind 0 with no sprite; paintItems only adds spacing for
			// them.
			itemCount += 7;
			// pendingRefresh is set only when menu 17 opened this screen, and it adds the back
			// button; it is cleared after one use.
			if (pendingRefresh) {
				setPageFlags(true, true);
			} else {
				setPageFlags(true, false);
			}
			pendingRefresh = false;
			break;
		
		case 19:
			// Empty paged text: no lines and no title, with the back button only.
			addPagedText(null, null, false);
			break;

		case 20:
			resetSlots(true, true, true, 2);
			buttonCount = 2;
			firstItemIndex = 0;
			secondItemIndex =  1;
			setPageFlags(true, false);
			break;
			
		case 21:
			textY = 100;
			addLabel("Do you want tutorial?");
			setPageFlags(true, true);
			break;
			
		case 22:
			textY = 100;
			addLabel("没有存档");
			setPageFlags(true, true);
			break;	

		// Shop menu: six items shown in a single column, three at a time (buttonCount), with both
		// buttons.
		case 32:
			buttonCount = 3;
			columns = 1;
			totalItems = 6;
			firstItemIndex = 0;
			secondItemIndex = 1;
			setPageFlags(true, true);
			break;

		case 33:
			switchDone = false;
			scrollOffset = 0;
			columns = 1;
			setPageFlags(true, true);
			break;
			
		case 34:
			setPageFlags(false, true);
			break;
	 
		case 35:
			setPageFlags(true, true);
			break;
			
		default:
			break;
		}

		// Layout pass: starts from the usable height and subtracts space for each non-selectable
		// row. Selectable rows are counted into totalItems, and firstSelectableRow records
		// the first selectable one, since the cursor is 0 here.
		selectedItem = 0;
		this.menuId = menuId;
		itemCount++;
		firstSelectableRow = itemCount;
		int y = screenHeight - 2 * (topMargin + 6);
		for (int i = 0; i < itemCount; i++) {
			// Row kinds: 0 is a sprite, 3 is text or a label, 4 is a separator, 5 is a small gap,
			// and any other kind (1 and 2 from addPagedText) is selectable.
			if (itemKinds[i] == 0) {
				if (itemSprites[i] != null) {
					y -= itemSprites[i].height + 14;
				}
			} else if (itemKinds[i] == 3) {
				if (!paginated) {
					if (itemLines[i] != null) {
						y -= itemLines[i].length * rowSpacing;
					} else {
						y -= rowSpacing;
					}
					y -= 7;
				}
			} else if (itemKinds[i] != 4 && itemKinds[i] != 5) {
				// totalItems may already hold a fixed count from the switch above; selectable rows
				// found here are added to it.
				totalItems++;
				if (selectedItem + 1 == totalItems) {
					firstSelectableRow = i;
				}
			} else {
				y -= 21;
			}
		}

		// Rows that fit in the remaining height at 25 px each with the defaults; paintItems draws
		// only rows scrollTop to scrollTop + visibleCount.
		visibleCount = y / (lineHeight + 7);
		scrollTop = selectedItem;
		updateItemAlpha(true);

		// Initial scroll target is the top margin plus the heights of all rows above the first
		// selectable one, using the same padding paintItems draws.
		scrollTarget = topMargin;
		for (int i = 0; i < firstSelectableRow; i++) {
			if (itemKinds[i] == 0) {
				if (itemSprites[i] != null) {
					scrollTarget += itemSprites[i].height + 7;
				}
			} else if (itemKinds[i] == 3) {
				scrollTarget += rowSpacing + 7;
			} else {
				scrollTarget += lineHeight + 7;
			}
		}

		// Restoring puts back the cursor and scroll saved when this menu was last left.
		if (restore) {
			selectedItem = savedCursor[menuId << 1];
			scrollTop = savedCursor[(menuId << 1) + 1];
			scrollTarget = savedScroll[menuId];
		}

		// After the instant alpha pass, every row is reset to 127, so the following frames fade
		// from there in steps of 10.
		for (int i = 0; i < itemAlpha.length; i++) {
			itemAlpha[i] = 127;
		}
	}

	/**
	 * showYes and showNo control the confirm and back buttons drawn at the bottom; menus 18 and 19
	 * also read showYes when confirm is pressed.
	 */
	private static void setPageFlags(boolean enabled, boolean backEnabled) {
		showYes = enabled;
		showNo = backEnabled;
	}

	/**
	 * Wraps the given text under a title taken from Focus.getText(titleId), with the back button
	 * only.
	 */
	private void addTextItem(String str, int titleId, boolean arg1) {
		addPagedText(str, Focus.getText(titleId), false);
	}

	/**
	 * Adds a title row, a separator and one text row holding every wrapped line. Pages hold
	 * linesPerPage lines each, rounded up, so 32 lines at 15 per page give 3 pages. thirdItemIndex
	 * points at the text row.
	 */
	private void addPagedText(String str, String title, boolean showConfirm) {
		paginated = true;

		String[] lines = Focus.wrapText(str, textWidth, smallFont);

		// Page count is rounded up so that a partial last page still counts.
		int pages = lines.length / linesPerPage;
		if (pages * linesPerPage < lines.length) {
			pages++;
		}

		// With several pages the title becomes a selectable kind 2 row that updatePageLabel fills
		// with arrows and the page number; a single page uses a plain label.
		if (pages > 1) {
			itemCount++;
			itemKinds[itemCount] = 1;
			itemLabels[itemCount] = "";
			headerCount++;
			firstItemIndex = itemCount;
			itemKinds[firstItemIndex] = 2;
		} else {
			// A single page gets an empty label, which updatePageLabel later sets to the plain
			// title.
			firstItemIndex = addLabel("");
		}

		// showConfirm false shows only the back button; true shows only confirm.
		setPageFlags(showConfirm, !showConfirm);

		// 分隔线
		itemCount++;
		// Separator row, drawn by paintItems as a centred line.
		itemKinds[itemCount] = 4;

		currentPage = 0;
		pageCount = lines.length / linesPerPage;
		if (pageCount * linesPerPage < lines.length) {
			pageCount++;
		}
		itemCount++;
		// The wrapped lines go in one kind 3 row; paintItems draws only the current page's slice
		// of them.
		itemKinds[itemCount] = 3;
		itemLines[itemCount] = lines;
		pageTitle = title;

		thirdItemIndex = itemCount;
		updatePageLabel();
	}

	/**
	 * Appends a kind 3 text row and returns its index, which callers keep in the item index
	 * fields.
	 */
	private byte addLabel(final String str) {
		itemCount++;
		itemKinds[itemCount] = 3;
		itemLabels[itemCount] = str;
		return itemCount;
	}

	/**
	 * Shared frame timers driven by the clock: flashOn toggles every 500 ms, and blinkState
	 * toggles every 200 ms while bobOffset flips sign.
	 */
	public static void updateFlashTimers() {
		long now = System.currentTimeMillis();
		// The first call sets nextFlashTime 250 ms ahead.
		if (lastFlashTime == 0) {
			nextFlashTime = now + 250;
		}

		// Each toggle reloads its timestamp, so the interval is measured from the last toggle.
		if ((now - lastFlashTime) > 500) {
			lastFlashTime = now;
			flashOn = !flashOn;
		}

		if ((now - nextFlashTime) > 500) {
			nextFlashTime = now;
		}
		
		// bobOffset starts at -1, so it alternates between -1 and 1; menu 1 uses it as a one-pixel
		// bob of the coin sprite.
		if ((now - lastBlinkTime) > 200) {
			lastBlinkTime = now;
			blinkState = !blinkState;
			bobOffset = -bobOffset;
		}
	}

	/**
	 * Handles one frame of key bits from GameCanvas.keyState. Bits 2 and 4 move the cursor, 8 and
	 * 16 step values or pages, 32 and 64 confirm, and 128 goes back. Most handled bits clear
	 * keyState so a press acts once, and confirm, step and back each return after dispatching.
	 */
	public final void handleInput() {
		// The first frame of a new menu instance builds menu 0, since menuId starts at -1.
		if (menuId == -1) {
			initMenu((byte) 0, false);
		}

		// Advances the chapter-select slide-in, 6 px per frame per row until each offset reaches
		// 0.
		if (menuId == 2) {
			for (int i = 0; i < 5; i++) {
				if (arrowOffsets[i] > 0) {
					arrowOffsets[i] -= 6;
				} else {
					arrowOffsets[i] = 0;
				}
			}
		}

		// Menu 18 scrolls its accumulator down 4 per frame.
		if (menuId == 18) {
			scrollAccum -= 4;
		}

		int keys;
		// Bit 4 moves the cursor forward. It wraps to 0 except on menu 20, which stops at the end,
		// and on menus 32 and 33 it jumps a row of three unless the layout is a single column.
		if (((keys = GameCanvas.keyState) & 4) != 0) {
			if (animFrame >= 3) {
				animFrame = 0;
			} else {
				animFrame++;
			}

			// selectionDepth can rise to 2, or to 3 with the grid layout, while the cursor sits on
			// item 2.
			if (!useGridLayout) {
				if (!firstVisit && selectedItem == 2 && selectionDepth < 2) {
					selectionDepth++;
				}
			} else if (selectedItem == 2 && selectionDepth < 3) {
				selectionDepth++;
			}
			
			// Wrapping at the end depends on totalItems from initMenu; the clamps below then cap
			// the cursor for menus whose counts are fixed.
			if (menuId != 32 && menuId != 33) {
				if (selectedItem != totalItems - 1) {
					selectedItem++;
				} else if (menuId != 20) {
					selectedItem = 0;
				}
			} else {
				// Single-column shop or weapon lists ignore bit 4 here; their step keys move them
				// instead.
				if (columns == 1) {
					return;
				}
				if (selectedItem + 3 > totalItems - 1) {
					selectedItem -= 3;
				} else {
					selectedItem += 3;
				}
			}
			GameCanvas.keyState = 0;
			
			// Keeps the cursor inside the visible window by scrolling one row at a time.
			if (selectedItem > scrollTop + visibleCount) {
				scrollTop++;
			}
			
			// Per-menu cursor caps: menus 1, 2, 3, 34 and 35 stop at 2, menu 0 at 3, and menus 17
			// and 20 at 1.
			if (selectedItem > 2 && menuId == 1) {
				selectedItem = 2;
			} else if (selectedItem > 3 && menuId == 0) {
	        	selectedItem = 3;
	        } else if (selectedItem > 1 && (menuId == 17 || menuId == 20)) {
	        	selectedItem = 1;
	        } else if (selectedItem > 2 && menuId == 2) {
	        	selectedItem = 2;
	        } else if (selectedItem > 2 && menuId == 3) {
	        	selectedItem = 2;
	        } else if (selectedItem > 2 && menuId == 34) {
	        	selectedItem = 2;
	        } else if (selectedItem > 2 && menuId == 35) {
	        	selectedItem = 2;
	        }
		}
		// Bit 2 moves the cursor back. It wraps to the last item except on menu 20, and menus 32
		// and 33 jump a row of three.
		if ((keys & 2) != 0) {
			if (animFrame <= 0) {
				animFrame = 3;
			} else {
				animFrame--;
			}
	
			if (selectedItem == 0 && selectionDepth > 0) {
				selectionDepth--;
			}
			if (menuId != 32 && menuId != 33) {
				if (selectedItem != 0) {
					selectedItem--;
				} else if (menuId != 20) {
					selectedItem = totalItems - 1;
				}
			} else if (selectedItem + 3 > totalItems - 1) {
				selectedItem -= 3;
			} else {
				selectedItem += 3;
			}
			GameCanvas.keyState = 0;
			if (selectedItem < scrollTop) {
				scrollTop--;
			}
		}
			
		// Chapter select. Outside a chapter, bits 2 and 4 change chapterIndex within 0 to
		// chapterCount − 1; inside, they move subIndex within the chapter and wrap.
		if (menuId == 2) {
			// Inside the newest open chapter the cursor cannot move, so only its first level can
			// be chosen there.
			if (inSubmenu) {
				if ((keys & 2) != 0) {
					if (chapterIndex == maxChapter) {
						return;
					}
					if (subIndex == 0) {
						subIndex = pageSize - 1;
					} else {
						subIndex--;
					}
				} else if ((keys & 4) != 0) {
					if (chapterIndex == maxChapter) {
						return;
					}
					if (subIndex >= pageSize - 1) {
						subIndex = 0;
					} else {
						subIndex++;
					}
				}
				// Turns the chapter and row into a level index: chapter 2 starts after boundary
				// 11, so subIndex 3 selects level 14.
				byte offset = 0;
				if (chapterIndex > 0) {
					offset = chapterLevels[chapterIndex - 1];
				}
				chosenLevel = offset + subIndex;
			} else if ((keys & 2) != 0) {
				// The chapter index stops at 0 instead of wrapping.
				if (chapterIndex > 0) {
					chapterIndex--;
				}
			} else if ((keys & 4) != 0 && chapterIndex < chapterCount - 1) {
				chapterIndex++;
			}

			// Chapter size is the gap between boundaries: chapter 0 has 6 levels, chapter 3 has 22
			// − 17 = 5. It is recalculated only on frames with a key bit set.
			if (keys != 0) {
				pageSize = chapterLevels[chapterIndex];
				if (chapterIndex > 0) {
					pageSize = chapterLevels[chapterIndex] - chapterLevels[chapterIndex - 1];
				}
			}

			// Bit 8 leaves the chapter; bit 16 enters it only when chapterIndex is at most
			// maxChapter, starting at its first level.
			if ((keys & 8) != 0) {
				savedPos = savedOption;
				inSubmenu = false;
			} else if ((keys & 16) != 0 && chapterIndex <= maxChapter) {
				inSubmenu = true;
				subIndex = 0;
			}
		}

		// Slot options. Outside edit mode the cursor picks one of three options; in edit mode bits
		// 2 and 4 adjust a value from 0 to 3, and bit 32 stores it into the chosen setting. The
		// method returns at the end, so the shared handling below never runs for menu 34.
		if (menuId == 34) {
			// While editing, the three settings are copied into modeSetting, mapSetting and
			// selectedPage every frame, so a committed value takes effect immediately.
			if (editing) {
				if ((keys & 2) != 0) {
					if (optionValue != 0) {
						optionValue--;
					}
				} else if ((keys & 4) != 0) {
					if (optionValue < 3) {
						optionValue++;
					}
					if (optionValue > 3) {
						optionValue = 3;
					}
				} else if ((keys & 32) != 0) {
					// savedOption, taken when editing starts, decides which setting receives the
					// value.
					switch (savedOption) {
					case 0: modeChoice = optionValue; break;
					case 1: mapChoice = optionValue; break;
					case 2: levelChoice = optionValue; break;
					default: break;
					}
				} else if ((keys & 64) != 0) {
					initMenu((byte) 35, false);
				}
				
				// selectedPage doubles as the level choice here: menu 35 starts level selectedPage
				// + 28.
				modeSetting = (byte) modeChoice;
				mapSetting = (byte) mapChoice;
				selectedPage = (byte) levelChoice;
			} else if ((keys & 2) != 0) {
				if (optionIndex != 0) {
					optionIndex--;
				}
			} else if ((keys & 4) != 0) {
				if (optionIndex < 2) {
					optionIndex++;
				}
				if (optionIndex > 2) {
					optionIndex = 2;
				}
			}
			
			// Bit 8 leaves edit mode and returns the cursor to the option being edited; bits 16
			// and 32 start editing the option under the cursor.
			if ((keys & 8) != 0) {
				optionIndex = savedOption;
				editing = false;
			} else if ((keys & 16) != 0) {
				savedOption = optionIndex;
				editing = true;
			} else if ((keys & 32) != 0) {
				savedOption = optionIndex;
				editing = true;
			} else if ((keys & 64) != 0) {
				initMenu((byte) 35, false);
			} 
			
			// Back (bit 128) goes to the slot list without restoring its cursor.
			if ((keys & 0x80) != 0) {
				initMenu((byte) 3, false);
			} 
			
			// keyState is cleared on every menu 34 frame, pressed or not.
			GameCanvas.keyState = 0;
			return;
		}
		
		// Final setup before a slot run. Option 0 stores a 0/1 value, option 1 stores it and
		// switches the menu layout mode, and option 2 with bit 32, or bit 64 from anywhere, starts
		// the level.
		if (menuId == 35) {
			int doAction = 0;
			if ((keys & 64) != 0) {
				doAction = 1;
			}

			// Edit values run only from 0 to 1.
			if (subEditing) {
				if ((keys & 2) != 0) {
					if (subValue != 0) {
						subValue--;
					}
				} else if ((keys & 4) != 0) {
					if (subValue <= 0) {
						subValue++;
					}
					if (subValue > 1) {
						subValue = 1;
					}
				} else if ((keys & 32) != 0) {
					GameCanvas.keyState = 0;
					switch (savedSubOption) {
					case 0:
						subSetting1 = subValue;
						break;
					// Choosing option 1 resets selectionDepth, sets useGridLayout from the value
					// and jumps back to the slot list.
					case 1:
						subSetting2 = subValue;
						selectionDepth = 0;
						if (subValue == 1) {
							useGridLayout = true;
						} else {
							useGridLayout = false;
						}
						initMenu((byte) 3, false);
						break;
					default:
						break;
					}
				}
			} else if ((keys & 2) != 0) {
				if (subOption != 0) {
					subOption--;
				}
			} else if ((keys & 4) != 0) {
				if (subOption < 2) {
					subOption++;
				}
				if (subOption > 2) {
					subOption = 2;
				}
			}

			// Bits 8, 16 and 32 open the editor on options 0 and 1; on option 2, bit 32 acts as
			// start instead.
			if (subOption != 2) {
				if ((keys & 8) != 0) {
					subOption = savedSubOption;
					subEditing = false;
				} else if ((keys & 16) != 0) {
					subValue = 0;
					savedSubOption = subOption;
					subEditing = true;
				} else if ((keys & 32) != 0) {
					subValue = 0;
					savedSubOption = subOption;
					subEditing = true;
				}
			} else if ((keys & 32) != 0) {
				doAction = 1;
			}

			// Start: the working slot is saved into the current slot, lives reset, and a loader
			// for level selectedPage + 28 begins with levelOverride 1.
			if (doAction != 0) {
				System.arraycopy(defaultSlots, 0, savedSlots[currentSlot], 0,
						defaultSlots.length);
				lives = musicLevel;
				levelOverride = 1;
				// For example, selectedPage 1 gives level index 29, which openLevelStream loads
				// from level30.env.
				currentLevel = (byte) (selectedPage + 28);
				MovingObject.resetAllStats();
				canvas.screen = new Game((byte) 1, (byte) 0);
			}
		}
		
		// Eases scrollTarget toward the selected row's top, as recorded by paintItems, by at most
		// 8 px per frame. From 100 toward 130 it goes 108, 116, 124, then 130.
		scrollTarget = approach(scrollTarget, selectedRowY, 8);

		// Level result tally: while the level is not exiting, the view stays pinned to the
		// selected row and the score counts up on a timer.
		if (menuId == 16 && !GameEngine.exitRequested) {
			// 通关后逐步累计分数
			scrollTarget = selectedRowY;
			long now = System.currentTimeMillis();

			// Every 500 ms one more unit is counted, and score becomes units × 10000, until
			// rescued units are reached. lastInputTime serves as the timer here.
			if (scoreAccumulated < MovingObject.rescued) {
				if ((now - lastInputTime) > 500) {
					lastInputTime = now;
					scoreAccumulated += 1;
					MovingObject.score = scoreAccumulated * 10000;
					targetScore = MovingObject.totalScore;
				}
			} else if (targetScore < (MovingObject.score + MovingObject.totalScore)) {
				// After the units, the displayed total climbs 6345 per frame and then locks to
				// totalScore + score.
				targetScore += 6345;
			} else {
				targetScore = (MovingObject.score + MovingObject.totalScore);
			}
		}

		// shownLabelWidth eases toward the selected label's pixel width by 5 per frame.
		shownLabelWidth = approach(shownLabelWidth, labelWidth, 5);
		updateItemAlpha(false);

		// Finds the row index of the selected kind 1 or 2 item. tempItemCount rises once per row,
		// and the loop ends early by setting i to itemCount on a match. Menus 4, 5 and 7 compare
		// it with their item index fields.
		int tempItemCount = -1;
		selectedIndexCounter = -1;
		for (int i = 0; i < itemCount; i++) {
			tempItemCount++;
			if ((itemKinds[i] == 1 || itemKinds[i] == 2) && ++selectedIndexCounter == selectedItem) {
				i = itemCount;
			}
		}

		leftPressed = false;
		rightPressed = false;
		
		// Bits 8 and 16 are the step keys; below, they give a step of -1 or +1.
		int pressLeft = (keys & 8) != 0 ? 1 : 0;
		int pressRight = (keys & 16) != 0 ? 1 : 0;
		
		// Confirm (bit 32 or 64) clears the keys and dispatches by menu. Every branch either
		// returns or breaks into a shared return.
		if ((keys & (32 | 64)) != 0) {
			GameCanvas.keyState = 0;
			switch (menuId) {
			case 0:
				// Pause menu actions by cursor: 0 resumes, 1 opens help text 11, 2 opens volume
				// 20, 3 opens the return prompt 15, 4 opens text 12, and 5 stops the app.
				if (inLevel) {
					System.out.println("menu_selButton>>>>>>>>>" + selectedItem);
					switch (selectedItem) {
					case 0:
						((GameEngine) this).toggleMainMenu();
						break;
					case 1:
						initMenu((byte) 11, false);
						break;
					case 2:
						initMenu((byte) 20, false);
						break;
					case 3:
						initMenu((byte) 15, false);
						break;
					case 4:
						initMenu((byte) 12, false);
						break;
					case 5:
						Main.stopRunning();
						return;
					default:
						return;
					}
					break;
				}
				// Title menu actions, tested in order with the first match winning: 0 opens
				// difficulty, 1 and 6 open menu 15 restored, 2 only logs, 3 opens volume, 4 opens
				// text 11, and 5 opens text 12.
				if (menuSelection == firstItemIndex) {
					if (inLevel) {
						((GameEngine) this).toggleMainMenu();
						return;
					}
					initMenu((byte) 1, false);
					return;
				}
				if (menuSelection == fifthItemIndex) {
					initMenu((byte) 11, false);
					return;
				}
				if (menuSelection == thirdItemIndex) {
					System.out.println("___________________url");
					return;
				}
				if (menuSelection == sixthItemIndex) {
					initMenu((byte) 12, false);
					return;
				}
				if (menuSelection == secondItemIndex) {
					initMenu((byte) 15, true);
					return;
				}
				if (menuSelection == seventhItemIndex) {
					initMenu((byte) 15, true);
					return;
				}
				if (menuSelection == 0) {
					if (inLevel) {
						initMenu((byte) 15, false);
						return;
					}
					initMenu((byte) 13, false);
					return;
				}
				if (menuSelection == fourthItemIndex) {
					initMenu((byte) 20, false);
					return;
				}
				break;
			// Difficulty chosen. Without a trial, demo or locked flag and without the menuScreen
			// purchase, the purchase overlay opens instead of continuing.
			case 1:
				if (selectedItem == firstItemIndex) {
					System.out.println("简单。。。。。。。。。。。。。");
				} else if (selectedItem == secondItemIndex) {
					System.out.println("一般。。。。。。。。。。。。。");
				} else {
					System.out.println("困难。。。。。。。。。。。。。");
				}
				// The cursor order 0, 1, 2 is the difficulty index the helper methods switch on.
				difficulty = (byte) selectedItem;
				if (!EmulatorCheck.trialMode && !EmulatorCheck.demoMode && !EmulatorCheck.locked && !menuScreen.purchased) {
					overlayScreen = menuScreen;
					overlayShown = !overlayShown;
					return;
				}
				// Resets the selection state, then opens chapter select if the level-select
				// purchase is owned outside trial mode, and otherwise opens the prompt menu 21.
				firstVisit = true;
				useGridLayout = false;
				selectionDepth = 0;
				if (!EmulatorCheck.trialMode && weaponScreen.purchased) {
					initMenu((byte) 2, false);
					return;
				}
				initMenu((byte) 21, false);
				return;
			// Starts the chosen level with fresh stats through a mode 1 loader instance.
			case 2:
				lives = musicLevel;
				currentLevel = (byte) chosenLevel;
				MovingObject.resetAllStats();
				canvas.screen = new Game((byte) 1, (byte) 0);
				return;
			// Chooses slot 0 to 2 and copies it into the working slot that menu 34 edits.
			case 3:
				switch (selectedItem) {
				case 0: currentSlot = 0; break;
				case 1: currentSlot = 1; break;
				case 2: currentSlot = 2; break;
				default: break;
				}
				System.arraycopy(savedSlots[currentSlot], 0, defaultSlots, 0, defaultSlots.length);
				initMenu((byte) 34, false);
				return;
			// Actions are matched against the selected row index found above.
			case 4:
				lives = musicLevel;
				if (tempItemCount == firstItemIndex) {
					levelOverride = 1;
					currentLevel = (byte) (selectedPage + 28);
					MovingObject.resetAllStats();
					canvas.screen = new Game((byte) 1, (byte) 0);
					return;
				}
				if (tempItemCount == secondItemIndex) {
					initMenu((byte) 5, false);
					return;
				}
				if (tempItemCount == thirdItemIndex) {
					initMenu((byte) 6, false);
					return;
				}
				if (tempItemCount == fourthItemIndex) {
					initMenu((byte) 7, false);
					return;
				}
				break;
			case 7:
				if (tempItemCount == secondItemIndex) {
					initMenu((byte) 8, false);
					return;
				}
				if (tempItemCount == thirdItemIndex) {
					initMenu((byte) 9, false);
					return;
				}
				break;
			case 14:
				initMenu((byte) 2, false);
				return;
			case 15:
				if (inLevel) {
					freeMode = false;
					MovingObject.resetPlayerInfo();
					clearSprites();
					((GameEngine) this).leaveLevel(false);
					return;
				}
				if (menuSelection != 1) {
					if (EmulatorCheck.showCredits) {
						mode = 3;
						return;
					}
					Main.stopRunning();
					return;
				}
				break;
			// Confirm on the result screen. It is ignored once exit has begun. It records a new
			// best level and saves it, and index 27 ends the game through state 6.
			case 16:
				System.out.println("过大关" + MovingObject.totalScore);
				if (GameEngine.exitRequested) {
					return;
				}
				MovingObject.resetPlayerInfo();
				if (levelReached > bestLevel) {
					bestLevel = levelReached;
					saveSettings();
				}
				// The final level does not take the save and reset path below.
				if (levelReached == 27) {
					System.out.println("最后关卡");
					GameEngine.instance.state = 6;
					GameCanvas.keyState = 0;
					return;
				}
				// The records are written before this level's score is added, so the saved
				// totalScore does not include it.
				saveRecords();
				System.out.println("存档分数----" + Soldier.lastLifeBonusTime + "//" + MovingObject.totalScore);
				System.out.println("Reset");
				// Moves the level score into the total and resets the per-level counters. The hero
				// state is kept for the next level, with health refilled to the difficulty-scaled base.
				MovingObject.totalScore += MovingObject.score;
				MovingObject.score = 0L;
				MovingObject.grenades = 15;
				MovingObject.rescued = 0;
				MovingObject.updatePlayerInfo();
				MovingObject.playerHealth = MovingObject.playerMaxHealth = adjustForDifficulty(MovingObject.stats[0]);
				// From now on, paintItems fades the screen and leaves the level once the fade
				// reports done.
				GameEngine.exitRequested = true;
				return;
			// Picks table B for cursor 0 and table A for cursor 1, then shows the scores with the
			// back button.
			case 17:
				isFirstPlay = selectedItem == 0;
				pendingRefresh = true;
				initMenu((byte) 18, false);
				return;
			case 18:
				if (showYes) {
					leaveHighScores();
					return;
				}
				break;
			case 19:
				if (showYes) {
					return;
				}
				break;
			case 20:
				initMenu((byte) 0, true);
				break;
			case 21:
				lives = musicLevel;
				currentLevel = 27;
				MovingObject.resetAllStats();
				canvas.screen = new Game((byte) 1, (byte) 0);
				return;
			// 精品道具页
			case 32:
				// Shop: item 1 opens weapon switching when cards remain and otherwise queues
				// purchase 67. Item 2 queues 70, and item 3 queues 69 unless level select is
				// already owned. Any other item queues 67. handlePurchase acts on the queued code.
				switch (selectedItem) {
				case 1:
					// With no cards, choosing item 1 buys more instead of opening the switch
					// screen.
					if (cardCount <= 0) {
						pendingCommand = 67;
						pendingCommandSlot = 67;
						busy = true;
						return;
					}
					initMenu((byte) 33, true);
					return;
				case 2:
					pendingCommand = 70;
					pendingCommandSlot = 70;
					busy = true;
					return;
				case 3:
					if (!weaponScreen.purchased) {
						pendingCommand = 69;
						pendingCommandSlot = 69;
						busy = true;
						return;
					}
					break;
				default:
					pendingCommand = 67;
					pendingCommandSlot = 67;
					busy = true;
					return;
				}
				break;
			// 换枪
			case 33:
				// The first confirm applies the weapon and shows the success box; a second
				// confirm, with switchDone now true, returns to shop item 1.
				if (!switchDone) {
					// Weapons 1 to 3 map from scrollOffset 0 to 2, and each comes with 200 ammo.
					byte weapon = (byte) (1 + scrollOffset);
					if (GameEngine.instance.hero.riding) {
						MovingObject.weaponId = weapon;
						GameEngine.instance.savedWeapon = weapon;
						MovingObject.arms = 200;
						GameEngine.instance.ammoCount = 200;
						GameEngine.instance.weaponType = 1;
					} else {
						GameEngine.instance.hero.setWeapon(weapon, 200);
					}
					// Each switch spends one card and saves the new count at once.
					cardCount--;
					saveSettings();
					switchDone = true;
					return;
				}
				initMenu((byte) 32, false);
				selectedItem = 1;
				return;
			default:
				break;
			}
			return;
		}

		// Step keys: bit 8 steps -1, bit 16 steps +1. Each menu uses the step in its own way, and
		// keys are cleared first.
		if (pressLeft != 0 || pressRight != 0) {
			GameCanvas.keyState = 0;
			int step = pressLeft != 0 ? -1 : 1;
			switch (menuId) {
			// The title menu cursor wraps between 0 and 6. leftPressed and rightPressed light the
			// matching arrow for this frame.
			case 0:
				if (!inLevel) {
					if (pressLeft != 0) {
						leftPressed = true;
						if (menuSelection > 0) {
							menuSelection--;
							// Index 2 is skipped when showAllButtons is off, because its button
							// sprite was never loaded.
							if (!showAllButtons && menuSelection == thirdItemIndex) {
								menuSelection = secondItemIndex;
								return;
							}
							break;
						}
						menuSelection = 6;
						return;
					}
					if (pressRight != 0) {
						rightPressed = true;
						if (menuSelection < 6) {
							menuSelection++;
							if (!showAllButtons && menuSelection == thirdItemIndex) {
								menuSelection = fourthItemIndex;
								return;
							}
							break;
						}
						menuSelection = 0;
					}
				}
				break;
			case 1:
				blinkFrame = 0;
				if (pressLeft != 0) {
					if (selectedItem > 0) {
						selectedItem--;
						return;
					}
					break;
				}
				if (pressRight != 0 && selectedItem < 2) {
					selectedItem++;
					return;
				}
				break;
			// Cycles a setting through 0 to 3. Adding 4 keeps the sum non-negative, so stepping -1
			// from 0 gives (0 + 4 − 1) % 4 = 3.
			case 5:
				if (tempItemCount == thirdItemIndex) {
					mapSetting = (byte) ((mapSetting + 4 + step) % 4);
					itemLabels[thirdItemIndex] = Focus.getText(0);
					return;
				}
				if (tempItemCount == secondItemIndex) {
					modeSetting = (byte) ((modeSetting + 4 + step) % 4);
					itemLabels[secondItemIndex] = Focus.getText(0);
					return;
				}
				break;
			// Cycles the level page through levelList.param entries and refreshes its title and
			// description.
			case 6:
				selectedPage = (byte) ((selectedPage + levelList.param + step) % levelList.param);
				updateLevelInfo();
				return;
			case 11:
			case 12:
			case 19:
				// Page flip with wrap: on page 0 of 3, a step of -1 gives (0 + 3 − 1) % 3 = 2.
				currentPage = (currentPage + pageCount + step) % pageCount;
				updatePageLabel();
				return;
			case 14:
				// Weapon choice wraps over three entries.
				weaponIndex = (weaponIndex + 3 + step) % 3;
				return;
			// 音量设置
			case 20:
				// Music volume moves in steps of 20 between 0 and 100 through the player.
				// useMusicVolume records which slider was last touched.
				if (selectedItem == firstItemIndex) {
					MusicPlayer.useMusicVolume = true;
					if (pressLeft != 0 && MusicPlayer.musicVolume > 0) {
						canvas.bgm.setVolume(MusicPlayer.musicVolume - 20, false);
					}
					if (pressRight != 0 && MusicPlayer.musicVolume < 100) {
						canvas.bgm.setVolume(MusicPlayer.musicVolume + 20, false);
						return;
					}
					break;
				}
				// The effect volume is changed directly, with the same 20-step range.
				MusicPlayer.useMusicVolume = false;
				if (pressLeft != 0 && MusicPlayer.effectVolume > 0) {
					MusicPlayer.effectVolume -= 20;
				}
				if (pressRight != 0 && MusicPlayer.effectVolume < 100) {
					MusicPlayer.effectVolume += 20;
					return;
				}
				break;
			// Shop navigation. In a single column the cursor stops at 0 and at totalItems − 1. In
			// the grid each row of three wraps within itself: up from 0 goes to 2, up from 3 to 5,
			// down from 2 to 0, down from 5 to 3.
			case 32:
				if (pressLeft != 0) {
					selectedItem--;
					if (columns == 1) {
						if (selectedItem == -1) {
							selectedItem++;
							return;
						}
						break;
					}
					if (selectedItem <= 5 && selectedItem >= 0) {
						if (selectedItem == 2) {
							selectedItem = 5;
							return;
						}
						break;
					}
					selectedItem = 2;
					return;
				}
				// Down in the grid: 6 returns to 3 and 3 returns to 0, so each row stays closed.
				selectedItem++;
				if (columns == 1) {
					if (selectedItem == totalItems) {
						selectedItem--;
						return;
					}
					break;
				}
				if (selectedItem > 5) {
					selectedItem = 3;
					return;
				}
				if (selectedItem == 3) {
					selectedItem = 0;
					return;
				}
				break;
			// Weapon choice wraps over 0 to 2 in both directions.
			case 33:
				if (pressLeft != 0) {
					scrollOffset--;
					if (scrollOffset < 0) {
						scrollOffset = 2;
						return;
					}
					break;
				}
				if (pressRight != 0) {
					scrollOffset++;
					if (scrollOffset > 2) {
						scrollOffset = 0;
						return;
					}
				}
				break;
			default:
				break;
			}
			return;
		}

		// Back (bit 128) goes to each menu's parent, mostly with restore so that the parent's
		// cursor comes back.
		if ((keys & 128) != 0) {
			GameCanvas.keyState = 0;
			switch (menuId) {
			case 0:
				if (inLevel) {
					((GameEngine) this).toggleMainMenu();
					return;
				}
				break;
			case 1:
			case 11:
			case 12:
				initMenu((byte) 0, true);
				return;
			case 2:
				initMenu((byte) 1, true);
				return;
			case 3:
				initMenu((byte) 1, true);
				return;
			case 4:
				initMenu((byte) 3, true);
				return;
			// Menu 7 first saves the working slot into the current slot and writes the records,
			// then falls through to the shared return to menu 4.
			case 7:
				System.arraycopy(defaultSlots, 0, savedSlots[currentSlot], 0, defaultSlots.length);
				saveRecords();
			case 5:
			case 6:
				initMenu((byte) 4, true);
				break;
			case 8:
			case 9:
				initMenu((byte) 7, true);
				return;
			// A pending confirmation goes back to difficulty without restore; otherwise this
			// returns to the title menu.
			case 13:
				if (confirmPending) {
					confirmPending = false;
					initMenu((byte) 1, false);
					return;
				}
				initMenu((byte) 0, true);
				return;
			case 14:
				initMenu((byte) 1, true);
				return;
			case 15:
				initMenu((byte) 0, true);
				return;
			case 17:
				initMenu((byte) 0, true);
				return;
			case 18:
				leaveHighScores();
				return;
			case 19:
				return;
			case 20:
				return;
			case 21:
				lives = musicLevel;
				currentLevel = 0;
				MovingObject.resetAllStats();
				canvas.screen = new Game((byte) 1, (byte) 0);
				return;
			// Back on shop menu 32 closes the shop through the engine's togglePauseMenu instead of
			// opening a menu.
			case 32:
				((GameEngine) this).togglePauseMenu();
				return;
			case 33:
				initMenu((byte) 32, false);
				selectedItem = 1;
				return;
			case 34:
				initMenu((byte) 3, true);
				return;
			case 35:
				initMenu((byte) 34, true);
				return;
			default:
				break;
			}
			return;
		}

		// With no handled key, the title menu keeps the slot choice reset to 0.
		switch (menuId) {
		case 0:
			if (!inLevel) {
				currentSlot = 0;
			}
			break;
		case 3:
			return;
		default:
			break;
		}
	}

	/**
	 * Leaves the score screen: to menu 0 when scoresReturnToTitle is set (also arming the scroll
	 * snap), otherwise back to menu 17 with its cursor restored.
	 */
	private void leaveHighScores() {
		if (scoresReturnToTitle) {
			initMenu((byte) 0, false);
		} else {
			initMenu((byte) 17, true);
		}

		if (scoresReturnToTitle) {
			scrollReset = true;
		}
	}

	/**
	 * Walks the two lists in step to entry selectedPage, following head links. Meanwhile
	 * currentLevel counts up from levelCount, so page p selects level levelCount + p. The first
	 * list supplies the title and the second the wrapped description.
	 */
	private void updateLevelInfo() {
		Focus node = levelList.head;
		Focus node2 = levelListCopy.head;

		int i = 0;
		currentLevel = levelCount;
		while (i != selectedPage) {
			node = node.head;
			node2 = node2.head;
			i++;
			currentLevel++;
		}

		itemLabels[secondItemIndex] = (String) node.payload;
		itemLines[thirdItemIndex] = Focus.wrapText((String) node2.payload, textWidth, smallFont);
	}

	/**
	 * Builds "<<  title n/m  >>" for multi-page text, where n is currentPage + 1; a single page
	 * shows only the title.
	 */
	private void updatePageLabel() {
		if (pageCount > 1) {
			itemLabels[firstItemIndex] = new StringBuffer().append("<<  ").append(pageTitle).append(' ').append(currentPage + 1).append("/").append(pageCount)
					.append("  >>").toString();
			return;
		}
		itemLabels[firstItemIndex] = pageTitle;
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == null) {
			if ((playerName = ((TextBox) null).getString()).length() == 0) {
				playerName = "?";
			}
			initMenu((byte) 13, true);
		} else if (cmd == null) {
			((TextBox) null).getString();
		} else if (cmd == null) {
			((TextBox) null).getString();
		}
		// Every command ends by clearing the key bits and asking the canvas to refresh.
		GameCanvas.keyState = 0;
		canvas.refresh();
	}

	/**
	 * Moves i toward value by at most speed without overshooting. (100, 130, 8) gives 108, (125,
	 * 130, 8) gives 130, and (5, 0, 8) gives 0.
	 */
	private static int approach(final int i, final int value, final int speed) {
		int i2 = i;
		if (i2 < value) {
			if ((i2 += speed) > value) {
				i2 = value;
			}
		} else if (i2 > value && (i2 -= speed) < value) {
			i2 = value;
		}
		return i2;
	}

	/**
	 * Gives the selected row full brightness 255, and takes 50 off per row of distance down to 0.
	 * Each value eases 10 per frame, or jumps straight to its target when instant is set.
	 */
	private void updateItemAlpha(boolean instant) {
		for (int i = 0; i < totalItems; i++) {
			int oldAlpha = itemAlpha[i];
			int targetAlpha;
			if (i == selectedItem) {
				targetAlpha = 255;
			} else {
				// With the cursor on 1, row 4 targets 255 − 3 × 50 = 105, and rows six or more
				// away target 0.
				targetAlpha = 255 - MovingObject.abs(i - selectedItem) * 50;
			}
			if (targetAlpha < 0) {
				targetAlpha = 0;
			}
			int newValue = approach(oldAlpha, targetAlpha, 10);
			if (instant) {
				newValue = targetAlpha;
			}
			itemAlpha[i] = newValue;
		}
	}

	public final void paintItems(Graphics g) {
		// Only the first label in a menu is drawn with the large-font drop shadow; j2 is cleared
		// after it.
		int j2 = 1;
		int y1 = topMargin;
		// Last visible selectable index. Selectable rows outside scrollTop to rb are not drawn and
		// take back their padding.
		int rb = scrollTop + visibleCount;
		int cc = 0;
		g.setFont(smallFont);
		int cb = 0;

		for (int i = 0; i < itemCount; i++) {
			switch (itemKinds[i]) {
			case 0:
				if (itemSprites[i] != null) {
					itemSprites[i].draw(g, screenWidth - itemSprites[i].width >> 1, y1);
				}
				if (itemSprites[i] != null) {
					y1 += itemSprites[i].height;
				}
				y1 += 7;
				break;

			case 3:
				g.setColor(15654382);
				if (itemLines[i] != null) {
					int k = 0;
					int j = itemLines[i].length;

					// The upper bound is clamped so that a short last page does not index past the
					// array.
					if (paginated) {
						k = currentPage * linesPerPage;
						j = k + linesPerPage;
						if (j > itemLines[i].length) {
							j = itemLines[i].length;
						}
					}

					for (int h = k; h < j; h++) {
						g.drawString(itemLines[i][h], screenWidth >> 1, y1 + textY, 17);
						y1 += rowSpacing;
					}
					// Help text 11 also gets a rule near the bottom and a page-flip hint anchored
					// at the bottom centre.
					if (menuId == 11) {
						int cd = screenWidth * 100 / 255;
						int ce = screenWidth - cd >> 1;
						int lineY = screenHeight - 48;
						g.setColor(-1);
						g.drawLine(ce, lineY, ce + cd, lineY);
						g.drawString("提示：左右翻页", screenWidth >> 1, screenHeight, 33);
					}
				} else if (itemLabels[i] != null) {
					g.setFont(smallFont);

					// The shadow is drawn 1 px left and down in the large font, then the label is
					// drawn again in the small font on top.
					if (j2 != 0) {
						j2 = 0;
						g.setColor(-11903629);
						g.setFont(proportionalFont);
						g.drawString(itemLabels[i], (screenWidth >> 1) - 1, y1 + textY + 1, 17);
						g.setColor(-5459259);
					}
					g.drawString(itemLabels[i], screenWidth >> 1, y1 + textY, 17);

					y1 += rowSpacing;
				}
				y1 += 7;
				break;

			// Separator width is screenWidth × 100 / 255, centred; at 240 px that is 94 px.
			case 4: {
				int cd = screenWidth * 100 / 255;
				int ce = screenWidth - cd >> 1;
				int bb = y1 + 3;
				g.setColor(-1);
				g.drawLine(ce, bb, ce + cd, bb);
				y1 += 7;
				break;
			}

			case 5:
				y1 += 3;
				break;

			// Selectable rows: cc counts selectables only, so it is compared with selectedItem,
			// while i indexes all rows.
			default:
				// Records the selected row's top for the scroll easing in handleInput. When
				// scrollReset is set, it also snaps scrollTarget there once.
				if (cc == selectedItem) {
					selectedRowY = y1;
					if (scrollReset) {
						scrollTarget = selectedRowY;
						scrollReset = false;
					}
					labelWidth = smallFont.stringWidth(itemLabels[i]);
				}

				if (cc >= scrollTop && cc <= rb) {
					int alpha;
					// Dimmed rows are tinted blue: red is alpha − 37 and green is alpha − 48,
					// floored at 0. Alpha 105 gives (68, 57, 105), and the selected row at 255 is
					// white.
					if ((alpha = itemAlpha[cc]) != 255) {
						int red;
						if ((red = alpha - 37) < 0) {
							red = 0;
						}
						int green;
						if ((green = alpha - 48) < 0) {
							green = 0;
						}
						g.setColor(red, green, alpha);
					} else {
						g.setColor(alpha, alpha, alpha);
					}

					g.drawString(itemLabels[i], screenWidth >> 1, y1 + textY, 17);

					// A selectable row directly followed by a text row is pulled up 14 px,
					// cancelling the padding between them.
					y1 += lineHeight;
					if (i != itemCount - 1 && itemKinds[i + 1] == 3) {
						y1 -= 14;
					}
				} else {
					// Hidden selectable rows give back the 7 px padding added after the switch.
					y1 -= 7;
					if (cc < scrollTop && cb == 0) {
						cb = 1;
						((Frame) null).draw(g, screenWidth - ((Frame) null).width >> 1, y1 - ((Frame) null).height - 3);
					}
					if (cc > rb) {
						cb = 1;
						((Frame) null).draw(g, screenWidth - ((Frame) null).width >> 1, y1 + 3);
					}
				}
				cc++;
				break;
			}
			// Every row gets 7 px of padding here in addition to any added inside its case.
			y1 += 7;
		}

		g.setColor(-1);
		
		// After the item list, each menu draws its own graphics on top.
		switch (menuId) {
		case 0: {
			// Pause menu: four stacked buttons from y = 35, using the highlighted frame rows for
			// the selected one and spaced by the background height plus 5.
			if (inLevel) {
				int y = 35;
				for (int i = 0; i < buttonCount; i++) {
					Frame label;
					Frame bg;
					if (i == selectedItem) {
						label = Frame.frameGrid[24][i];
						bg = Frame.frameGrid[22][0];
					} else {
						label = Frame.frameGrid[23][i];
						bg = Frame.frameGrid[21][0];
					}
					bg.draw(g, screenWidth - bg.width >> 1, y);
					label.draw(g, screenWidth - label.width >> 1, y + 10);
					y += bg.height + 5;
				}
				break;
			}
			// Title menu: a bottom panel with left and right arrows (lit for the frame a step key
			// was pressed) and the sprite for the current choice.
			Frame panel;
			(panel = Frame.frameGrid[25][0]).draw(g, GameCanvas.screenWidth - panel.width >> 1, GameCanvas.screenHeight - 35);
			coinSprite.drawPlain(g, (GameCanvas.screenWidth >> 1) - 51, GameCanvas.screenHeight - 32, 0);
			// Tied to the flags set in handleInput, so the arrow cursor flashes for a single frame
			// on each press.
			if (leftPressed) {
				cursorSprite.draw(g, (GameCanvas.screenWidth >> 1) - 51 + 5, GameCanvas.screenHeight - 32 + 6, 0, 1);
			}
			coinSprite.drawMirrored(g, (GameCanvas.screenWidth >> 1) + 32, GameCanvas.screenHeight - 32, 0);
			if (rightPressed) {
				cursorSprite.draw(g, (GameCanvas.screenWidth >> 1) + 32 + 9, GameCanvas.screenHeight - 32 + 6);
			}
			// menuSprites must hold an entry for menuSelection; the skip logic in handleInput
			// keeps the cursor off the unloaded index 2.
			Frame button;
			(button = menuSprites[menuSelection]).draw(g, GameCanvas.screenWidth - button.width >> 1, GameCanvas.screenHeight - 27);
			break;
		}
		// Difficulty screen: three fixed positions, and the pointer and coin are drawn at
		// whichever one is selected.
		case 1: {
			int arrowX = 0;
			int arrowY = 0;
			Frame title;
			(title = Frame.frameGrid[30][0]).draw(g, GameCanvas.screenWidth - title.width >> 1, 20);
			Frame pointer;
			// The pointer uses frame 26 while blinkFrame is 0, adding one to scoreAccumulated each
			// frame; once that exceeds 5, blinkFrame becomes 1 and frame 27 is used.
			if (blinkFrame == 0) {
				pointer = Frame.frameGrid[26][0];
				scoreAccumulated += 1L;
				if (scoreAccumulated > 5L) {
					blinkFrame = 1;
				}
			} else {
				pointer = Frame.frameGrid[27][0];
			}
			// The easy choice sits 10 px below the centre line; the normal and hard positions are
			// fixed offsets from the screen edges.
			int easyY = (screenHeight >> 1) + 10;
			Frame easy;
			if (selectedItem == 0) {
				easy = Frame.frameGrid[29][0];
				arrowX = 35;
				arrowY = easyY - 20;
				pointer.draw(g, 60, arrowY + 30, 3, 0);
			} else {
				easy = Frame.frameGrid[28][0];
			}
			easy.draw(g, 35, easyY);
			int normalX = (screenWidth >> 1) - 20;
			Frame normal;
			if (selectedItem == 1) {
				normal = Frame.frameGrid[29][1];
				arrowX = normalX;
				arrowY = 65;
				pointer.draw(g, arrowX + 25, 95, 3, 0);
			} else {
				normal = Frame.frameGrid[28][1];
			}
			normal.draw(g, normalX, 85);
			int hardX = screenWidth - 80;
			int hardY = screenHeight - 120;
			Frame hard;
			if (selectedItem == 2) {
				hard = Frame.frameGrid[29][2];
				arrowX = hardX;
				arrowY = hardY - 20;
				pointer.draw(g, arrowX + 25, arrowY + 30, 3, 0);
			} else {
				hard = Frame.frameGrid[28][2];
			}
			hard.draw(g, hardX, hardY);
			// The coin is drawn above the selected choice and bobs by bobOffset, ±1 px, as
			// updateFlashTimers flips it.
			Frame coin;
			(coin = coinSprite).draw(g, arrowX + 10, arrowY - coin.width + bobOffset);
			break;
		}
		// Chapter select: a vertical spine with one base per level of the current chapter, and a
		// chapter badge on the left with up and down markers when more chapters exist.
		case 2: {
			g.setColor(851712);
			g.setFont(proportionalFont);
			int rows = pageSize;

			Frame baseSprite;
			int baseHeight = (baseSprite = Frame.frameGrid[33][0]).height;
			// 底座间隔为2px
			int rowHeight = (rows - 1) * (baseHeight + 2);
			// Centres the column: rows are baseHeight + 2 apart, so rowHeight spans from the first
			// row centre to the last.
			int startY = screenHeight - rowHeight >> 1;
			
			Frame arrowSprite;
			int centerX = (arrowSprite = Frame.frameGrid[27][0]).width >> 1;
			
			// A 2 px spine down the badge's centre line, the full height of the rows.
			g.fillRect(centerX, startY, 2, rowHeight);
	
			for (int pos = 0; pos < rows; pos++) {
				g.setColor(851712);
				g.drawLine(centerX, startY, (screenWidth >> 1) + baseSprite.width, startY);

				// The highlighted base frames (row 34) mark the level under the cursor, but only
				// while inside the chapter.
				if (inSubmenu && subIndex == pos) {
					Frame.frameGrid[34][0].draw(g, screenWidth >> 1, startY - (baseHeight >> 1));
					Frame.frameGrid[34][1].draw(g, (screenWidth >> 1) + baseSprite.width, startY - (baseHeight >> 1));
				} else {
					baseSprite.draw(g, screenWidth >> 1, startY - (baseHeight >> 1));
					Frame.frameGrid[33][1].draw(g, (screenWidth >> 1) + baseSprite.width, startY - (baseHeight >> 1));
				}

				g.setColor(-1);
				// Labels show a 1-based level number: offset + pos + 1, so chapter 1 row 0 shows
				// 7.
				byte offset = 0;
				if (chapterIndex > 0) {
					offset = chapterLevels[chapterIndex - 1];
				}
				
				String stageText = new StringBuffer().append("第").append(offset + pos + 1).append("关").toString();
				// In the newest open chapter only its first level is shown as open, and every
				// later chapter is shown as locked. With maxChapter 1, chapter 1 shows level 7
				// open and levels 8 to 11 locked.
				if (chapterIndex >= maxChapter && (pos > 0 || chapterIndex > maxChapter)) {
					g.setColor(13421772);
					stageText = "(未开启)";
				}
				g.drawString(stageText, (screenWidth >> 1) + 20, startY - (baseSprite.height >> 1), 0);
				startY += baseHeight + 2;
			}
	
			// 章节底座
			int chapterBaseY = screenHeight - arrowSprite.height >> 1;
			
			// The upper marker appears above chapter 2 onward, and the lower one while a later
			// chapter exists.
			if (chapterIndex > 0) {
				coinSprite.draw(g, arrowSprite.width - coinSprite.width >> 1, chapterBaseY - coinSprite.height, 0);
			}
			
			arrowSprite.draw(g, 0, chapterBaseY);
			
			String chapterText = new StringBuffer().append("第").append(chapterIndex + 1).append("章").toString();
			g.drawString(chapterText, arrowSprite.width >> 1, screenHeight - proportionalFont.getHeight() >> 1, 17);
			
			// chapterCount is 5, so the lower marker is hidden on the last chapter.
			if (chapterIndex < chapterCount - 1) {
				coinSprite.draw(g, arrowSprite.width - coinSprite.width >> 1, chapterBaseY + arrowSprite.height);
			}
			break;
		}
		// Result screen: a 180 × 180 frame centred and moved 30 px down, showing counted units,
		// the unit value, the running total and the level number.
		case 16: {
			// Borders: corner sprites at the four corners, then edge tiles from one tile's width
			// or height in, up to 180 px.
			int baseX = screenWidth - 180 >> 1;
			int baseY = (screenHeight - 180 >> 1) + 30;
		    
			Frame borderSprite;
		
			(borderSprite = Frame.frameGrid[7][0]).draw(g, baseX, baseY);
			(borderSprite = Frame.frameGrid[7][1]).draw(g, baseX + 180, baseY);
			(borderSprite = Frame.frameGrid[7][2]).draw(g, baseX, baseY + 180);
			(borderSprite = Frame.frameGrid[7][3]).draw(g, baseX + 180, baseY + 180);
			
			for (int j = (borderSprite = Frame.frameGrid[8][0]).width; j < 180; j += borderSprite.width) {
				borderSprite.draw(g, baseX + j, baseY);
			}

			for (int k = (borderSprite = Frame.frameGrid[8][1]).width; k < 180; k += borderSprite.width) {
				borderSprite.draw(g, baseX + k, baseY + 180);
			}
				
			for (int j = (borderSprite = Frame.frameGrid[9][0]).height; j < 180; j += borderSprite.height) {
				borderSprite.draw(g, baseX, baseY + j);
			}

			for (int k = (borderSprite = Frame.frameGrid[9][1]).height; k < 180; k += borderSprite.height) {
				borderSprite.draw(g, baseX + 180, baseY + k);
			}	
			
			(borderSprite = Frame.frameGrid[11][0]).draw(g, baseX + 20, baseY + 20);
			
			// The counter, the fixed 10000 unit value and targetScore are laid out at fixed
			// offsets from the frame corner.
			Frame.frameGrid[4][0].draw(g, baseX + 50, baseY + 30);

			Frame.drawText(g, new StringBuffer().append("").append(scoreAccumulated)
					.toString(), baseX + 70, baseY + 30, 2, 2, 3, false);
			
			Frame.frameGrid[5][0].draw(g, baseX + 110, baseY + 40);
			
			Frame.drawText(g, "10000", 
					baseX + 120, baseY + 40, 4, 5, 1, false);
			
			Frame.drawText(g, new StringBuffer().append("").append(targetScore)
					.toString(), baseX + 70, baseY + 60, 4, 6, 3, false);

			// The level number shown is currentLevel + 1.
			Frame.frameGrid[13][0].draw(g, baseX + 20, baseY + 110);
			Frame.drawText(g, new StringBuffer().append("").append(currentLevel + 1).toString(), baseX + 50, baseY + 112, 2, 3, 0, true);
			
	        // The continue hint uses the same four-neighbour black outline as drawOutlinedText,
	        // centred at baseY + 150.
	        String bodyLabel = "按确定键继续";

	        g.setColor(0);
	        g.drawString(bodyLabel, (screenWidth >> 1) - 1, baseY + 150, 17);
	        g.drawString(bodyLabel, (screenWidth >> 1) + 1, baseY + 150, 17);
	        g.drawString(bodyLabel, screenWidth >> 1, baseY + 150 + 1, 17);
	        g.drawString(bodyLabel, screenWidth >> 1, baseY + 150 - 1, 17);
	        
	        g.setColor(16777215);
	        g.drawString(bodyLabel, screenWidth >> 1, baseY + 150, 17);

			// Once confirm has set exitRequested, each paint advances the fade, and the engine
			// leaves the level when it reports done.
			if (GameEngine.exitRequested && SplashScreen.fadeTransition(g, 2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 5, 3000, 100)) {
				GameEngine.instance.leaveLevel(true);
			} 
			// 分数达到间隔时奖励一条命
			long actual;
			// Life bonus: a life is given when the total crosses into a new multiple of
			// lifeBonusInterval. With interval 50000, last 40000 and total 105000, 2 > 0 gives one
			// life and stores 105000. A single paint gives at most one life.
			if ((actual = MovingObject.totalScore + MovingObject.score) / Soldier.lifeBonusInterval > Soldier.lastLifeBonusTime
					/ Soldier.lifeBonusInterval) {
				GameEngine.instance.hero.lives++;
				lives++;
				System.out.println("Life+1.......Statistics.....Canada");
				Soldier.lastLifeBonusTime = actual;
			}
			break;
		}
		case 17:
			g.setColor(851712);
			((Frame) null).draw(g, (screenWidth >> 1) - ((Frame) null).width / 2, screenHeight - ((Frame) null).height - 10);
			
			// Two option bases at a quarter of the height and two base heights lower; the
			// highlighted frames are drawn over the selected one.
			Frame.frameGrid[33][0].draw(g, (screenWidth >> 1) - Frame.frameGrid[33][0].width, screenHeight >> 2);
			Frame.frameGrid[33][1].draw(g, screenWidth >> 1, screenHeight >> 2);
			
			Frame.frameGrid[33][0].draw(g, (screenWidth >> 1) - Frame.frameGrid[33][0].width, (screenHeight >> 2) + 2 * Frame.frameGrid[33][0].height);
			Frame.frameGrid[33][1].draw(g, screenWidth >> 1, (screenHeight >> 2) + 2 * Frame.frameGrid[33][0].height);
			
			// Only cursors 0 and 1 have positions, matching the cap of 1 for menu 17.
			for (int i = 0; i < 2; i++) {
				if (i == selectedItem) {
					Frame.frameGrid[34][0].draw(g, (screenWidth >> 1) - Frame.frameGrid[33][0].width, (screenHeight >> 2) + (i << 1) * Frame.frameGrid[33][0].height);
					Frame.frameGrid[34][1].draw(g, screenWidth >> 1, (screenHeight >> 2) + (i << 1) * Frame.frameGrid[33][0].height);
				}
			}
			
			g.drawString("剧情模式", screenWidth >> 1, screenHeight >> 2, 17);
			g.drawString("Mini mode", screenWidth >> 1, (screenHeight >> 2) + 2 * Frame.frameGrid[33][0].height, 17);
			break;
		// Volume screen drawing is handed to the shared tip screen, which receives the cursor and
		// the last index.
		case 20:
			SplashScreen.menuSelection = selectedItem;
			SplashScreen.maxMenuIndex = secondItemIndex;
			SplashScreen.drawTipScreen(g);
			break;
		// Shop screen, in-level only: a header, item cards, the selected item's picture and a
		// wrapped description on a translucent panel.
		case 32:
			if (inLevel) {
				mainSprites[1].draw(g, screenWidth - mainSprites[1].width >> 1, 20);
				int rowY = 20 + (mainSprites[1].height + 5);
				int colX = (screenWidth >> 1) - (mainSprites[3].width + 5 + (mainSprites[3].width >> 1));
				
				g.setColor(0);
				
				int selectedIndex = selectedItem;
				int offsetX = 0;
				
				// In a single column only buttonCount cards show; offsetX scrolls so the selected
				// one is the last visible. With buttonCount 3 and cursor 4, offsetX is 2 and cards
				// 2 to 4 show.
				if (columns == 1) {
					if (selectedIndex >= buttonCount) {
						offsetX = selectedIndex - (buttonCount - 1);
					}
					
					if (selectedIndex < totalItems - 1) {
						coinSprite.drawMirrored(g,
								GameCanvas.screenWidth - coinSprite.height - 40,
								rowY + coinSprite.width, 0);
					}

					if (selectedIndex > buttonCount - 1) {
						coinSprite.drawPlain(g, 40,
								rowY + coinSprite.width, 0);
					}
				}
				
				// The grid wraps to a new row after the third and sixth card; cards drawn in a
				// single column stay on one row.
				for (int i = offsetX; i < columns * buttonCount + offsetX; i++) {
					int offsetY;
					if (i == selectedIndex) {
						offsetY = -5;
					} else {
						offsetY = 0;
					}
					
					g.fillRect(colX, rowY + 10, mainSprites[3].width, mainSprites[3].height - 10);
					mainSprites[3].draw(g, colX, rowY + offsetY);
					weaponSprites[i].draw(g, colX + 11, rowY + offsetY + 12);
					
					// Card 3 is dimmed and labelled once level select is owned.
					if (i == 3 && weaponScreen.purchased) {
						fillAlphaRect(g, colX, rowY + offsetY, mainSprites[3].width, mainSprites[3].height, 100);
						g.setFont(smallFont);
						g.setColor(-1);
						g.drawString("已开启", colX + (mainSprites[3].width >> 1), rowY + (mainSprites[3].height >> 1) + offsetY, 17);
						g.setColor(0);
					}
					
					colX += mainSprites[3].width + 5;
					// Row breaks are relative to offsetX, so they move with a scrolled single
					// column as well.
					if (i == offsetX + 2 || i == offsetX + 5) {
						rowY += mainSprites[3].height + 5;
						colX = (screenWidth >> 1) - (mainSprites[3].width + 5 + (mainSprites[3].width >> 1));
					}
				}
				
				// The description panel starts under the item picture and reaches the bottom; the
				// clip is reset so nothing is cut off.
				rowY += 2;
				int imgX = screenWidth - cardSprites[selectedIndex].width >> 1;
				cardSprites[selectedIndex].draw(g, imgX, rowY);
				int textTop = rowY + (cardSprites[selectedIndex].height + 2);
				fillAlphaRect(g, 0, textTop, screenWidth, screenHeight - textTop, 100);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setFont(smallFont);
				String[] lines;
				// With cards left, item 1 shows the remaining count instead of its stored
				// description.
				if (selectedIndex == 1 && cardCount > 0) {
					lines = wrapText(new StringBuffer().append("换枪卡\n点击进入选枪界面,剩余卡片数:").append(cardCount).toString(),
							GameCanvas.screenWidth - 25, smallFont, '\n');
				} else {
					lines = wrapText(descriptions[selectedIndex], GameCanvas.screenWidth - 25, smallFont, '\n');
				}
				
				g.setColor(-1);
				
				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], screenWidth >> 1, textTop + i * smallFont.getHeight(), 17);
				}
			}
			break;
		// Weapon switch screen: the three weapon cards use entries 6 to 8 of the shared sprite and
		// description arrays.
		case 33: {
			mainSprites[2].draw(g, screenWidth - mainSprites[2].width >> 1, 20);
			
			int rowY;
			if (columns == 1) {
				rowY = 20 + (mainSprites[2].height + 5);
			} else {
				rowY = screenHeight - (mainSprites[3].height << 1) >> 1;
			}
			int colX = (screenWidth >> 1) - (mainSprites[3].width + 5 + (mainSprites[3].width >> 1));
			
			g.setColor(0);
			
			// scrollOffset 0 to 2 maps to entries 6 to 8.
			int selectedIndex = scrollOffset + 6;
			
			for (int i = 6; i < 9; i++) {
				int offsetY;
				if (i == selectedIndex) {
					offsetY = -5;
				} else {
					offsetY = 0;
				}
				
				g.fillRect(colX, rowY + 10, mainSprites[3].width, mainSprites[3].height - 10);
				mainSprites[3].draw(g, colX, rowY + offsetY);
				weaponSprites[i].draw(g, colX + 11, rowY + offsetY + 12);
				colX += mainSprites[3].width + 5;
			}
			
			rowY += mainSprites[3].height + 2;
			int imgX = screenWidth - cardSprites[selectedIndex].width >> 1;
			cardSprites[selectedIndex].draw(g, imgX, rowY);
			int textTop = rowY + (cardSprites[selectedIndex].height + 2);
			fillAlphaRect(g, 0, textTop, screenWidth, screenHeight - textTop, 100);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setFont(smallFont);
			String[] lines = wrapText(descriptions[selectedIndex], GameCanvas.screenWidth - 25, smallFont, '\n');
			g.setColor(-1);
			
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], screenWidth >> 1, textTop + i * smallFont.getHeight(), 17);
			}
			
			// 换枪成功提示
			if (switchDone) {
				// Success box after a switch: sized from the whole message width and the wrapped
				// line count, and drawn on a dark panel with alpha 200.
				String str = new StringBuffer().append("武器切换成功!\n当前卡片剩余:").append(cardCount).append("张").toString();
				// The width is measured over the whole string, newline included, so the wrap below
				// splits only at the newline.
				int width = smallFont.charsWidth(str.toCharArray(), 0, str.length());
				String[] lines2 = wrapText(str, width, smallFont, '\n');
				int boxHeight = smallFont.getHeight() * lines2.length;
				int top = screenHeight - boxHeight >> 1;
				fillAlphaRect(g, screenWidth - width >> 1, screenHeight - boxHeight >> 1, width, boxHeight, 200);
				g.setColor(-1);
				for (int i2 = 0; i2 < lines2.length; i2++) {
					g.drawString(lines2[i2], screenWidth >> 1, top + i2 * smallFont.getHeight(), 17);
				}
			}
			break;
		}
		default:
			break;
		}
		
		// Menu 21 uses text soft keys; every other menu draws the sprite buttons.
		if (menuId == 21) {
			paintSoftKeys(g, "Yes", "No", showYes, showNo);
			return;
		}
		paintButtons(g, confirmButton, backButton, showYes, showNo);
	}

	/**
	 * Draws the confirm button at bottom left and the back button at bottom right, each 2 px from
	 * the edges, according to the two flags.
	 */
	public final void paintButtons(final Graphics g, final Frame leftButton, final Frame rightButton, final boolean showLeft, final boolean showRight) {
		if (showLeft) {
			leftButton.draw(g, 2, screenHeight - leftButton.height - 2);
		}
		if (showRight) {
			rightButton.draw(g, screenWidth - rightButton.width - 2, screenHeight - rightButton.height - 2);
		}
	}
	
	/**
	 * Text soft keys anchored 2 px from the bottom corners; 36 is LEFT | BOTTOM and 40 is RIGHT |
	 * BOTTOM.
	 */
	public final void paintSoftKeys(Graphics g, String leftLabel, String rightLabel, boolean showLeft, boolean showRight) {
		if (showLeft) {
			g.drawString(leftLabel, 2, screenHeight - 2, 36);
		}
		if (showRight) {
			g.drawString(rightLabel, screenWidth - 2, screenHeight - 2, 40);
		}
	}

	/**
	 * Allocates new two-entry slot arrays with every entry 0.
	 */
	private void resetSlots(boolean a1, boolean b1, boolean c1, int count) {
		int j = 2;
		slotLevels = new int[j];
		slotPos = new int[j];
		slotAlpha = new int[j];
		int i = 0;
		do {
			slotLevels[i] = 0;
			slotPos[i] = 0;
			slotAlpha[i] = 0;
			i++;
		} while (i != j);
	}
	
	/**
	 * Advances the intro slide and step counter by one call; it returns true once introStep
	 * reaches 6. From 0 the step jumps to 3, waits more than 10 ms to reach 4, then moves introX
	 * and introY once each.
	 */
	protected final boolean updateIntro(boolean unused) {
	    long now = System.currentTimeMillis();

	    if (introTimestamp == 0) introTimestamp = now;
	    // A negative slide climbs 6 px per call toward 0.
	    if (scrollSlide < 0) scrollSlide += 6;

	    // The slide is clamped to 0, and scrollX2 slides left 6 px per call until the sprite's
	    // right edge meets the screen edge. This only happens once sprite row 20 is loaded.
	    if (Frame.frameGrid[20] != null) {
	        if (scrollX2 > GameCanvas.screenWidth - Frame.frameGrid[20][0].width) {
				scrollX2 -= 6;
	        }
	        if (scrollSlide > 0) scrollSlide = 0;
	        if (scrollX2 < GameCanvas.screenWidth - Frame.frameGrid[20][0].width) {
	            scrollX2 = GameCanvas.screenWidth - Frame.frameGrid[20][0].width;
			}
	    }
	    
		// Steps do not advance until the slide has finished.
		if (scrollSlide != 0) 
			return false;

		// Steps 1 and 2 are reachable only if introStep is set from elsewhere, since step 0 jumps
		// straight to 3.
		switch (introStep) {
		case 0:
			introStep += 3;
			break;
		case 1:
		case 2:
		case 3:
			if ((now - introTimestamp) > 10) {
				introStep++;
				introTimestamp = now;
			}
			break;
		case 4:
			if (introX < 146) {
				introX += 8;
			}
			introStep++;
			break;
		case 5:
			if (introY < 86) {
				introY += 6;
			}
			introStep++;
	        break;
	    default:
	        break;
	    }
	    
		// The steps stop advancing at 6 and the call keeps returning true.
		return (introStep == 6);
	}
	
	/**
	 * Title menu 0 draws the menu.png image; the pause menu and every other screen use the shared
	 * background.
	 */
	public final void paintBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// screenType is set only for menu 0 in initMenu; other menus reset it to -1 and take the
		// shared path.
		if (screenType == 0) {
			if (!inLevel) {
				g.drawImage(menuBackground, 0, 0, 0);
				return;
			}
			SplashScreen.drawMenuBackground(g);
			return;
		}
		
		SplashScreen.drawMenuBackground(g);
	}

	/**
	 * Draws the splash image and reveals the bar by clipping its width. The clip edge is the bar's
	 * left edge plus loadProgress, so each call shows 1 px more until 116. It returns true on
	 * every path.
	 */
	public static boolean paintLoading(Graphics g) {
		if (loadProgress > 116) {
			return true;
		}

		// Before loadLoadingImages has succeeded, nothing is drawn.
		if (loadingImage == null || loadingBar == null) {
			return true;
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawImage(loadingImage, GameCanvas.screenWidth >> 1, 0, 17);
		// Clip ends loadProgress px to the right of the bar's left edge; the bar is centred
		// horizontally 20 px above the bottom.
		g.setClip(0, 0, (GameCanvas.screenWidth - loadingBar.getWidth() >> 1) + loadProgress, GameCanvas.screenHeight);
		g.drawImage(loadingBar, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 20, 3);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Progress stops at 116, the value tick waits for before setting loadBarFull.
		if (loadProgress < 116) {
			loadProgress++;
		}

		return true;
	}

	/**
	 * Loads the splash and bar images once; a failure leaves them null, and paintLoading then
	 * draws nothing.
	 */
	public static void loadLoadingImages() {
		try {
			if (loadingImage == null) {
				loadingImage = Image.createImage("/ld0.png");
				loadingBar = Image.createImage("/ld1.png");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the three purchase overlays once: activation (65), +1 life (68) and level select
	 * (69). SplashScreen calls it at start-up, before canvas is set.
	 */
	public static void initMenus() {
		if (menuScreen == null) {
			menuScreen = new EmulatorCheck(65);
			levelScreen = new EmulatorCheck(68);
			weaponScreen = new EmulatorCheck(69);
		}
	}

	/**
	 * Paints the current mode: the overlay if shown, the -3 background, the loading prompt or bar,
	 * menus in mode 2, or the credits in mode 3.
	 */
	public void paintState(Graphics g) {
		// A shown purchase overlay replaces everything else.
		if (overlayShown) {
			overlayScreen.paint(g);    
			return;
		}

		g.setFont(smallFont);
		switch (mode) {
		// Mode -3 draws the shared background with a white rule and a filled band above the bottom
		// text line.
		case -3: {
			int bottom = screenHeight - smallFont.getHeight() - 10; 
			SplashScreen.drawMenuBackground(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(-1);
			g.drawLine(0, bottom, screenWidth, bottom);
			g.setColor(-11202219);
			g.fillRect(0, bottom + 1, screenWidth, screenHeight - bottom);
			break;
		}
		// After loading, the prompt blinks with blinkState once the intro is done. Before loading
		// finishes, this case falls through to the loading screen below.
		case -1:
			if (loadDone) {
				if (introDone) {
					if (blinkState) {
						g.setColor(16777215);
						g.drawString("按任意键继续", screenWidth >> 1, screenHeight - 20, 17);
						return;
					}
				} else {
					g.setColor(-1);
					g.fillRect(0, 0, screenWidth, screenHeight);
					((Frame) null).draw(g, screenWidth - ((Frame) null).width >> 1, screenHeight - ((Frame) null).height >> 1);
				}
				return;
			}
		// Loading modes: black screen with the progress bar.
		case -2:
		case 0:
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			paintLoading(g);
			return;
			
		case 2:
			// Mode 2 keeps showing the bar until tick has set loadBarFull.
			if (!loadBarFull) {
				paintLoading(g);
				return;
			}
			// Score table: ten ranks padded to two digits, "01" to "10", alternating two colours,
			// with rows a tenth of the screen height apart.
			if (menuId == 18) {
				paintBackground(g);
				int y = 0;
				int rowStep = screenHeight / 10;
				int numX = (screenWidth - 70 >> 1) - 4;
				long[] highScores = isFirstPlay ? highScoresB : highScoresA;
				int index = 0;
				for (int i = 0; i < 10; i++) {
					String rank = new StringBuffer().append("").append(i + 1).toString();
					if (rank.length() < 2) {
						rank = new StringBuffer().append("0").append(rank).toString();
					}
					g.setColor(0);
					// index flips each row, so odd and even ranks take the two colours in turn.
					g.setColor(index != 0 ? -15590330 : 7552900);
					index = index == 0 ? 1 : 0;
					Frame.drawText(g, new StringBuffer().append(":").append(rank).append(":").toString(), numX, y, 0);
					Frame.drawText(g, new StringBuffer().append("").append(highScores[i]).toString(), numX + 35, y, 8);
					y += rowStep;
				}
			} else {
				paintBackground(g);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			paintItems(g);
			return;

		// Credits screen: wrapped credit text from just above the centre, with labels over the two
		// keys tick reads in mode 3.
		case 3: {
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(16777215);
			String[] lines = wrapText(EmulatorCheck.creditsText, GameCanvas.screenWidth, proportionalFont, '\n');
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], GameCanvas.screenWidth >> 1,
						(GameCanvas.screenHeight >> 1) - 20 + i * proportionalFont.getHeight(), 17);
			}
			g.drawString("访问", 3, GameCanvas.screenHeight - 3, 36);
			g.drawString("Exit", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, 40);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Loader thread. Mode -3 only flags the canvas. Level modes build a GameEngine from the level
	 * stream. The other modes read resources and then set loadDone or hand over to the menu.
	 */
	public void run() {
		if (mode == -3) {
			GameCanvas.introReady = true;
			return;
		}

		// Level build path, reached by mode 1 instances.
		if (mode != 0 && mode != -1 && mode != -2) {
			// Past the last counted level, and without an override, level 28 returns to the title
			// instead. Otherwise levelCount grows to currentLevel + 1.
			if (currentLevel + 1 >= levelCount && levelOverride != 1) {
				if (currentLevel == 28) {
					Game game;
					(game = new Game((byte) 2)).carryOver = carryOver;
					canvas.screen = game;
					return;
				}
				
				gcDone = true;
				levelCount = (byte) (currentLevel + 1);
				gcDone = true;
			}

			// Frames are unloaded before the level stream opens, so the engine loads its own set.
			Frame.unloadAll();
			DataInputStream stream = openLevelStream();
			
			clearSprites();
			System.out.println(0 + "--------------------------***");
			
			// The new engine receives levelOverride as read from the level header and copies
			// carryOver before it is installed.
			GameEngine level = new GameEngine(stream, levelOverride, (byte) 0, false, (byte) 0);
			level.carryOver = carryOver;
			canvas.screen = level;
			return;
		}

		// Resources are read only while no frame grid exists.
		if (Frame.frameGrid == null) {
			loadProgress = 0;

			try {
				if (!resourcesOpened) {
					resourcesOpened = true;
					try {
						closeResources();
						// Pak index layout: a short header size, a short entry count, then for
						// each entry a UTF path, an int offset (stored here with the header size
						// added) and a short size.
						short headerSize = (resourceStream = new DataInputStream(getClass().getResourceAsStream("/resource0.pak"))).readShort();
						short numEntries;
						resourcePaths = new String[numEntries = resourceStream.readShort()];
						resourceOffsets = new int[numEntries];
						resourceSizes = new int[numEntries];

						for (int i = 0; i < numEntries; i++) {
							resourcePaths[i] = resourceStream.readUTF();
							resourceOffsets[i] = resourceStream.readInt() + headerSize;
							resourceSizes[i] = resourceStream.readShort();
						}
						
						closeResources();
					} catch (Exception e) {
					}
				}
				
				closeResources(); 

				Frame.setScreen(screenWidth); 
				if (firstLoad) {
					firstLoad = false;
					splash = new Frame("a2.png");
					preloadAssets(true);
				}

				Frame.flush();
				closeResources();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Progress moves on by 2 after the resource pass, whether or not it loaded anything.
		loadProgress += 2;

		if (!initDone) {
			canvas.screen = new Game((byte) 2, (byte) 0);
			return;
		}
		// Signals tick that loading is finished; tick then runs the intro or switches to the menu.
		loadDone = true;
	}

	/**
	 * Asks the runtime to collect garbage, then runs once while gcDone is set and clears it so
	 * that later calls return early.
	 */
	private static void preloadAssets(boolean paginate) {
		try {
			Runtime.getRuntime().gc();
			if (!gcDone) {
				return;
			}

			gcDone = false;
			new Focus();
			new Focus();

			for (byte level = 0; level < levelCount; level++) {
				currentLevel = level;
			}

			closeResources();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the level file for currentLevel and reads its header, leaving the stream positioned at
	 * the level body for GameEngine. Any read failure stops the app.
	 */
	private static DataInputStream openLevelStream() {
		// A negative level maps to levelCount; level 0 resets all stats first.
		if (currentLevel < 0) {
			currentLevel = levelCount;
		} else if (currentLevel == 0) {
			MovingObject.resetAllStats();
		}
		
		System.out.println("level ***************>>> /levels/level" + (currentLevel + 1) + ".env");
		
		// File names are 1-based: currentLevel 4 opens /levels/level5.env.
		DataInputStream stream = new DataInputStream(
				Game.class.getResourceAsStream(new StringBuffer().append("/levels/level").append(currentLevel + 1).append(".env").toString()));
		try {
			if (currentLevel >= 32) {
				RecordStore rs;
				byte[] data = (rs = RecordStore.openRecordStore("levels", false)).getRecord(Integer.parseInt(null));

				rs.closeRecordStore();
				stream = new DataInputStream(new ByteArrayInputStream(data));
			}

			// The first byte sets twoPartLevel; both forms are followed by two UTF strings that
			// are skipped.
			if (twoPartLevel = (stream.readByte() == 1)) {
				stream.readUTF();
				stream.readUTF();
			} else {
				stream.readUTF();
				stream.readUTF();
			}

			// Then come the title, the override byte stored in levelOverride, and one byte that is
			// skipped.
			levelTitle = stream.readUTF();
			levelOverride = stream.readByte();
			stream.readByte();
		} catch (Exception e) {
			e.printStackTrace();
			Main.stopRunning();
		}

		// Returned even after a failure, in whatever position the failed read left it.
		return stream;
	}

	/**
	 * Closes the pak stream if it is open; the field is cleared only when close succeeds.
	 */
	public static void closeResources() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
				resourceStream = null;
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Builds an instance of the given mode with extra 0.
	 */
	private Game(byte mode) {
		this(mode, (byte) 0);
	}

	/**
	 * Drops per-instance sprite references and the static menu image before a level loads.
	 */
	private void clearSprites() {
		tempSprite = null;
		enemySprites = null;
		itemSprites = null;
		menuBackground = null;
	}

	/**
	 * Splits text into lines at '\n' and wherever the next character would make the line wider
	 * than maxWidth. A leading newline gives an empty line, and an empty string gives an empty
	 * array. The first character of each line is always kept, even when it is wider than maxWidth
	 * alone.
	 */
	private static String[] wrapText(String str, int maxWidth, Font font, char delimiter) {
		wrapLineCount = 0;
		Vector lines = new Vector();
		
		int start = 0;
		int length = str.length();
		
		while (start < length) {
			wrapLineCount++;
			
			// A newline at the start of a line yields an empty line and is consumed.
			if (str.charAt(start) == '\n') {
				lines.addElement("");
				start++;
				continue;
			}
			
			boolean foundBreak = false;
		
			// Grows the candidate line one character at a time. Within the scan an embedded
			// newline ends the line and is consumed, so it never appears in the output.
			for (int j = 1; start + j < length; j++) {
				if (str.charAt(start + j) == '\n') {
					lines.addElement(str.substring(start, start + j));
					start += j + 1;
					foundBreak = true;
					break;
				}
				
				// When start..start+j (j+1 chars) is too wide, the first j characters become the
				// line and the next line starts at the overflowing character. A string copy is
				// made for each character tested.
				if (font.charsWidth(str.toCharArray(), start, j + 1) > maxWidth) {
					lines.addElement(str.substring(start, start + j));
					start += j;
					foundBreak = true;
					break;
				}
			}
		
			// Text left without a break or overflow becomes the last line.
			if (!foundBreak) {
				lines.addElement(str.substring(start));
				break;
			}
		}
		
		String[] arr = new String[lines.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (String) lines.elementAt(i);
		}
		
		return arr;
	}
}
