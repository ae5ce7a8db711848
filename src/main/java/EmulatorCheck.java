import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Purchase overlay: offers one paid item (65 activation, 68 life +1, 69 level select) while the
 * owning Game's overlayShown is set. Confirm queues the payment for handlePurchase, back closes
 * the overlay. Ownership is kept in a record store of its own, "buy" + code, whose record 1 holds
 * the byte 1 once the item is paid. The statics hold the build's licence switches and the about
 * and credits texts.
 */
public class EmulatorCheck {
	/** Licence switches of the build; all false, so every check stays in force. */
	public static boolean trialMode = false;
	public static boolean demoMode = false;
	public static boolean locked = false;
	public static boolean skipChecks = false;
	public static boolean tampered = false;

	/** Number of start-up logos SplashScreen shows from logo.pak and "/_i". */
	public static int logoNum = 1;

	/** Body of the About page (menu 12). */
	public static String helpText = "横版射击游戏。\n激活正版游戏：4元，终生享受服务。\n商店道具、关卡选择：每项2元。";

	/** The page exit shows, and the address its "访问" key opens (the JAD's ProvisionX-Highscore-Url). */
	public static boolean showCredits = true;
	public static String creditsText = "感谢您的支持！\n按“访问”打开游戏网址，\n按Exit退出游戏。";
	public static String purchaseUrl = Main.highscoreUrl;

	/** The level being played; set by the GameEngine constructor, cleared by leaveLevel. */
	public static GameEngine game;

	/** The item is paid for; loaded in the constructor, set by restore(). */
	public boolean purchased;
	/** Shown state and the state Game puts back before restore(); 0 is the offer. */
	public int current;
	public int saved;

	private int code;
	private String offer;

	public EmulatorCheck(int code) {
		this.code = code;
		switch (code) {
		case 65: offer = "激活正版游戏\n只需支付4元即可激活正版游戏，终生享受服务。"; break;
		case 68: offer = "生命永久+1\n只需支付2元即可获得生命永久+1"; break;
		default: offer = "开启关卡选择\n只需支付2元即可获得开启关卡选择，开启关卡任意选择"; break;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("buy" + code, false);
			purchased = store.getRecord(1)[0] == 1;
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * After a successful payment: marks the item owned, stores it and hides the overlay.
	 */
	public void restore() {
		purchased = true;
		try {
			RecordStore store = RecordStore.openRecordStore("buy" + code, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(new byte[] { 1 }, 0, 1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		Game.canvas.screen.overlayShown = false;
	}

	/**
	 * Per-frame input while shown: confirm (32 or 64) queues this item's payment, back (128)
	 * closes the overlay.
	 */
	public void repaint() {
		if ((GameCanvas.keyState & 96) != 0) {
			GameCanvas.keyState = 0;
			Game.pendingCommand = code;
			Game.pendingCommandSlot = code;
			Game.busy = true;
		} else if ((GameCanvas.keyState & 128) != 0) {
			GameCanvas.keyState = 0;
			Game.canvas.screen.overlayShown = false;
		}
	}

	/**
	 * Draws the offer in a bordered box on a black screen, with the two soft-key labels.
	 */
	public void paint(Graphics g) {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		int lineHeight = Game.smallFont.getHeight();
		String[] lines = Focus.wrapText(offer, w - 40, Game.smallFont);
		int boxHeight = lines.length * lineHeight + 20;
		int top = h - boxHeight >> 1;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(-1);
		g.drawRect(10, top, w - 21, boxHeight - 1);
		g.setFont(Game.smallFont);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], w >> 1, top + 10 + i * lineHeight, 17);
		}
		g.drawString("确定", 2, h - 2, 36);
		g.drawString("返回", w - 2, h - 2, 40);
	}
}
