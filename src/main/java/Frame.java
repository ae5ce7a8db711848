import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image, or a cell of one, with its draw forms; and the static registry of sprite sheets, UI
 * cells (frameGrid), animation records (anims, MapBuffer) and their name tables, all read once
 * from /frame.dat by load(). Digit text is drawn from the font rows 0-3 of frameGrid.
 */
public final class Frame {
	/** Flip index (0 none, 1 mirror, 2 vertical flip, 3 both) to Sprite transform. */
	public static final int[] transforms = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };
	public static Frame[][] frameGrid;
	public static Frame[] sheets;
	public static MapBuffer[] anims;
	public static String[] altNames;
	public static String[] spriteNames;
	public static String[] animNames;
	public static String[] frames;
	public static String[] frameSet;
	public static String[] frameSets;
	public static String[] spriteIds;
	public static String[] lookNames;
	public static boolean muteFlag;
	public static Object app;
	public static Object frameTitle;
	/** frameGrid cells as read from frame.dat: per row, 5 shorts per cell (sheet, x, y, w, h). */
	private static short[][] gridCells;
	/** Names of the non-animated sprites and the frameGrid row holding each one's frames. */
	private static String[] setNames;
	private static byte[] setRows;

	public int width;
	public int height;
	public Image image;
	private int x0;
	private int y0;

	/**
	 * Loads "/" + name; a name without an extension (map tilesets) gets ".png". A missing image
	 * throws a RuntimeException, which the callers that tolerate one catch.
	 */
	public Frame(String name) {
		if (name.indexOf('.') < 0) {
			name = name + ".png";
		}
		try {
			image = Image.createImage("/" + name);
		} catch (IOException e) {
			throw new RuntimeException("cannot load image " + name);
		}
		width = image.getWidth();
		height = image.getHeight();
	}

	/** The w by h cell of src at (x, y). */
	public Frame(Frame src, int x, int y, int w, int h) {
		image = src.image;
		x0 = src.x0 + x;
		y0 = src.y0 + y;
		width = w;
		height = h;
	}

	public final void draw(Graphics g, int x, int y) {
		draw(g, x, y, 0, 0);
	}

	public final void draw(Graphics g, int x, int y, int flip) {
		draw(g, x, y, 0, flip);
	}

	/** anchor is a Graphics anchor (0 = top left); flip is an index into transforms. */
	public final void draw(Graphics g, int x, int y, int anchor, int flip) {
		g.drawRegion(image, x0, y0, width, height, transforms[flip], x, y, anchor);
	}

	public final void drawAligned(Graphics g, int x, int y, int anchor) {
		draw(g, x, y, anchor, 0);
	}

	public final void drawPlain(Graphics g, int x, int y, int anchor) {
		draw(g, x, y, anchor, 0);
	}

	public final void drawMirrored(Graphics g, int x, int y, int anchor) {
		draw(g, x, y, anchor, 1);
	}

	/**
	 * Reads /frame.dat: the sheet images, the frameGrid cells, the non-animated sprite sets, the
	 * name tables and the animation records. Lists are prefixed by a byte count, short arrays by a
	 * short count.
	 */
	public static void load() {
		try {
			DataInputStream in = new DataInputStream(Frame.class.getResourceAsStream("/frame.dat"));
			sheets = new Frame[in.readByte()];
			for (int i = 0; i < sheets.length; i++) {
				sheets[i] = new Frame(in.readUTF());
			}
			gridCells = readTable(in);
			setNames = readNames(in);
			setRows = new byte[setNames.length];
			in.readFully(setRows);
			spriteNames = readNames(in);
			animNames = readNames(in);
			frames = readNames(in);
			frameSet = readNames(in);
			frameSets = readNames(in);
			spriteIds = readNames(in);
			lookNames = readNames(in);
			altNames = readNames(in);
			anims = new MapBuffer[altNames.length];
			for (int i = 0; i < anims.length; i++) {
				MapBuffer anim = anims[i] = new MapBuffer();
				anim.imageIds = new byte[in.readByte()];
				in.readFully(anim.imageIds);
				anim.partData = readShorts(in);
				anim.frameParts = readTable(in);
				anim.sequences = readTable(in);
				anim.sequenceLengths = readShorts(in);
				anim.boxesLeft = readTable(in);
				anim.boxesRight = readTable(in);
				anim.altBoxesLeft = readTable(in);
				anim.altBoxesRight = readTable(in);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String[] readNames(DataInputStream in) throws IOException {
		String[] names = new String[in.readByte()];
		for (int i = 0; i < names.length; i++) {
			names[i] = in.readUTF();
		}
		return names;
	}

	private static short[] readShorts(DataInputStream in) throws IOException {
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	private static short[][] readTable(DataInputStream in) throws IOException {
		short[][] rows = new short[in.readShort()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = readShorts(in);
		}
		return rows;
	}

	/** Builds frameGrid from the cells load() read; the screen width needs no other layout. */
	public static void setScreen(int screenWidth) {
		frameGrid = new Frame[gridCells.length][];
		for (int i = 0; i < frameGrid.length; i++) {
			short[] c = gridCells[i];
			frameGrid[i] = new Frame[c.length / 5];
			for (int j = 0; j < frameGrid[i].length; j++) {
				frameGrid[i][j] = new Frame(sheets[c[j * 5]], c[j * 5 + 1], c[j * 5 + 2], c[j * 5 + 3], c[j * 5 + 4]);
			}
		}
	}

	/** The animation record of that name, or null. */
	public static MapBuffer findAnim(String name) {
		int i = Scroller.findIndex(name, altNames);
		return i < 0 ? null : anims[i];
	}

	/** The frames of a non-animated sprite, or null. */
	public static Frame[] findFrames(String name) {
		int i = Scroller.findIndex(name, setNames);
		return i < 0 ? null : frameGrid[setRows[i]];
	}

	/** load() keeps every sheet and record in memory, so loading one by name has nothing left to do. */
	public static void preload(String name) {
	}

	public static void ensureLoaded(String name) {
		preload(name);
	}

	public static void buildSequence(byte[] order, String[] table) {
		for (int i = 0; i < order.length; i++) {
			preload(table[order[i]]);
		}
	}

	/** Level and menu housekeeping: nothing is released, since everything is loaded once. */
	public static void prepare() {
	}

	public static void reset() {
	}

	public static void unloadAll() {
	}

	public static void flush() {
	}

	public static void drawNone(Object o) {
	}

	public static void setTitle(Object o) {
	}

	/**
	 * Digit text in font row `font` of frameGrid (cells '0'-'9' and ':'; other characters leave a
	 * gap), top-left at (x, y). With pad set, the number is padded with zeros to minDigits; maxDigits
	 * is the widest the callers expect it, which needs no handling when drawn from the left.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int minDigits, int maxDigits, int font, boolean pad) {
		while (pad && s.length() < minDigits) {
			s = "0" + s;
		}
		Frame[] glyphs = frameGrid[font];
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			int k = ch == ':' ? 10 : ch - '0';
			if (k >= 0 && k <= 10) {
				glyphs[k].draw(g, x, y);
			}
			x += glyphs[0].width;
		}
	}

	/** Font 0, padded with zeros to digits (the high-score table). */
	public static void drawText(Graphics g, String s, int x, int y, int digits) {
		drawText(g, s, x, y, digits, digits, 0, true);
	}

	/**
	 * Draws f stretched to width w: the slices [s0, s1) and [s2, f.width) are the fixed left and
	 * right ends, and [s1, s2) is repeated between them. rows is the number of rows (always 1).
	 */
	public static void drawStretched(Graphics g, Frame f, int[] s, int rows, int x, int y, int w) {
		int right = x + w - (f.width - s[2]);
		g.drawRegion(f.image, f.x0 + s[0], f.y0, s[1] - s[0], f.height, Sprite.TRANS_NONE, x, y, 0);
		for (int px = x + s[1] - s[0]; px < right; px += s[2] - s[1]) {
			g.drawRegion(f.image, f.x0 + s[1], f.y0, Math.min(s[2] - s[1], right - px), f.height, Sprite.TRANS_NONE, px, y, 0);
		}
		g.drawRegion(f.image, f.x0 + s[2], f.y0, f.width - s[2], f.height, Sprite.TRANS_NONE, right, y, 0);
	}
}
