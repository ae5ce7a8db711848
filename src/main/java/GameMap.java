/*
 * Loads a tile map resource and then works as a scrolling camera that draws it. loadMap reads one
 * stream in a fixed order: the header, the tileset names, every layer's cells (through loadLayer),
 * the active layer, the tile attribute tables and the background layers. Each update() moves the
 * camera center toward a target or focus and clamps the scroll to the bounds set by blockCamera,
 * blockY or unblock. It then derives the visible tile range and pixel offsets that paint() reads.
 * Map y grows upward, so row 0 is drawn at the bottom of the screen. passable, solidTiles,
 * tileShapes, activeLayer and unit are static, so they are shared through the class.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{
	private static boolean loaded = false;
	/**
	 * paint() negates shakeX and shakeY on every frame, so while shakeTimer is positive the view
	 * alternates 2 pixels up and down; shakeX stays 0 with these starting values.
	 */
	private int shakeY = 2;
	private int shakeX = 0;
	/**
	 * Frames of shake left; paint() counts it down only while it is positive.
	 */
	private int shakeTimer;
	private int layerCache;
	public  int tileW;
	public  int tileH;
	public  int colCount;
	public  int rowCount;
	/**
	 * Map size in pixels, colCount * tileW by rowCount * tileH.
	 */
	public  int mapWidth;
	public  int mapHeight;
	private int layerCount;
	/**
	 * Indexed [layer][col][row]; bits 12 and 13 (4096, 8192) carry flip flags and a negative value
	 * marks an empty cell.
	 */
	private short[][][] cells;
	/**
	 * Maps each layer to its slot in tiles, so layers that name the same sheet share one set of
	 * frames.
	 */
	private byte[] layerTileset;
	public  int scrollX;
	public  int scrollY;
	/**
	 * One array per distinct tileset; a tile at sheet column c and row r sits at index r * cols +
	 * c.
	 */
	private Frame[][] tiles;
	/**
	 * Each entry holds an Image, or a String with the index of an earlier item in the same
	 * background layer that uses the same image.
	 */
	private Object[][] bgImages;
	private byte[][] bgKinds;
	private short[][] bgY;
	private short[][] bgX;
	private short[][] bgGapX;
	private short[][] bgGapY;
	private byte[][] bgFlags;
	private boolean[] bgForeground;
	private boolean[] bgFixed;
	/**
	 * Set in loadMap from the tile height, shifted into 10-bit fixed point.
	 */
	public static int unit = 16;
	/**
	 * The layer that tileAt reads; it is read from the map stream.
	 */
	private static int activeLayer = 0;
	public static boolean[] passable;
	public static byte[] tileShapes;
	public static boolean[] solidTiles;
	public  MovingObject target;
	/**
	 * Camera center in pixels; update() derives scrollX and scrollY from it.
	 */
	private int centerX;
	private int centerY;
	private boolean moveActive;
	private boolean followActive;
	private boolean smoothMove;
	private boolean blockedY;
	/**
	 * Event id queued on GameEngine when a camera move arrives; -1 means no event.
	 */
	private byte focusId;
	/**
	 * Pixels per update() step and per axis during a smooth move.
	 */
	private int scrollSpeed;
	private int limitY;
	/**
	 * Scroll bounds in pixels; blockCamera and blockY narrow them, and unblock resets them to the
	 * whole map.
	 */
	public  int minY;
	public  int minX;
	public  int limitX;
	private Focus focus;
	/**
	 * Visible tile range, inclusive at both ends, computed in update().
	 */
	private int startCol;
	private int startRow;
	private int lastStartCol;
	private int endCol;
	private int endRow;
	private int lastEndCol;
	/**
	 * Screen position of the tile at startCol, startRow, where drawing starts.
	 */
	private int tileOffsetX;
	private int tileOffsetY;
	private int viewHeight;
	public  int viewWidth;
	private static String[][] bgNames;
	private static String[][] bgKeys;

	static
	{
		short[] valuesA = new short[] { 50, 20, 240, 98, 170, 140, 140 };
		short[] valuesB = new short[] { 0, 0, 0, 0, 900, 0, 0 };
		short[] valuesC = new short[] { 0, 0, 0, 0, 900, 0, 0 };
		byte[] bytesA = new byte[] { 0, 0, 0, 0, 2, 0, 1 };
	}
	
	public GameMap(String mapName)
	{
		viewWidth = GameCanvas.screenWidth;
		viewHeight = GameCanvas.screenHeight;
		target = null;
		moveActive = false;
		followActive = false;
		smoothMove = false;
		focusId = -1;
		focus = null;
		lastStartCol = 0;
		lastEndCol = 0;
		scrollSpeed = 1;
		blockedY = false;
		// loadMap must run first, because the horizontal and vertical limits below copy mapWidth
		// and mapHeight from it.
		loadMap(mapName);
		minX = 0;
		limitX = mapWidth;
		limitY = mapHeight;
		layerCache = layerCount;
		int rows = rowCount;
		int viewW = viewWidth;
		int first = rows;
		int second = viewW;
		GameMap lb = this;
		int layers = layerCache;
		GameMap lb1 = this;
	}
	
	/**
	 * Returns false when an IOException reaches the outer handler. Failures while reading the
	 * tables after the layers, or the backgrounds, are printed and the load still returns true.
	 */
	private boolean loadMap(String mapName)
	{
		try
		{
			// Header layout: tileW byte, tileH byte, colCount short, rowCount short, layerCount
			// byte, then one UTF tileset name per layer.
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/map/").append(mapName).append(".map").toString()));
			tileW = stream.readByte();
			tileH = stream.readByte();
			colCount = stream.readShort();
			rowCount = stream.readShort();
			mapWidth = colCount * tileW;
			mapHeight = rowCount * tileH;
			layerCount = stream.readByte();
			layerTileset = new byte[layerCount];
			String[] names = new String[layerCount];
			for (int i = 0; i < names.length; ++i)
			{
				names[i] = stream.readUTF();
				System.out.println(names[i]);
			}
			int uniqueCount = layerCount;
			boolean[] duplicate = new boolean[layerCount];
			// Layers sharing a tileset name point at the first layer that used it, so each image
			// is loaded once; the loop below turns those layer numbers into tileset slots. For
			// example names A, A, B give layerTileset 0, 0, 1.
			for (int i = 0; i < names.length - 1; ++i)
			{
				if (!duplicate[i])
				{
					layerTileset[i] = (byte)i;
				}
				for (int j = i + 1; j < names.length; ++j)
				{
					if (!duplicate[j] && names[i].equals(names[j]))
					{
						--uniqueCount;
						duplicate[j] = true;
						layerTileset[j] = (byte)i;
					}
				}
			}
			String[] uniqueNames = new String[uniqueCount];
			int uniqueIndex = 0;
			// Gives the distinct names consecutive slots, in layer order. For names A, B, A the
			// first pass leaves layer 2 pointing at layer 0, and this loop yields slots 0, 1, 0.
			for (int j = 0; j < layerCount; ++j)
			{
				if (!duplicate[j])
				{
					layerTileset[j] = (byte)uniqueIndex;
					uniqueNames[uniqueIndex] = names[j];
					++uniqueIndex;
					// For a distinct last layer the index steps back, so the assignment after the
					// loop rewrites the same slot it was just given. For names A, B, layer 1 keeps
					// slot 1.
					if (j == layerCount - 1)
					{
						--uniqueIndex;
					}
				}
				else
				{
					// Here the entry still holds the number of the first layer with this name.
					// That layer already got its slot earlier in this loop, so the slot is copied.
					layerTileset[j] = layerTileset[layerTileset[j]];
				}
			}
			if (!duplicate[layerCount - 1])
			{
				layerTileset[layerCount - 1] = (byte)uniqueIndex;
			}
			tiles = new Frame[uniqueCount][];
			for (int j = 0; j < uniqueCount; ++j)
			{
				// Each sheet is cut into tileW by tileH frames; partial tiles at the right or
				// bottom edge are dropped by the integer division.
				Frame sheet = new Frame(new StringBuffer().append("map/").append(uniqueNames[j]).toString());
				int cols = sheet.width / tileW;
				int rows = sheet.height / tileH;
				tiles[j] = new Frame[cols * rows];
				for (int row = 0; row < rows; ++row)
				{
					for (int col = 0; col < cols; ++col)
					{
						tiles[j][row * cols + col] = new Frame(sheet, col * tileW, row * tileH, tileW, tileH);
					}
				}
			}
			cells = new short[layerCount][colCount][rowCount];
			for (int j = 0; j < layerCount; ++j)
			{
				loadLayer(j, stream);
			}
			try
			{
				// After the layers the stream holds the active layer byte and a count byte. Then
				// come count passable flags, count solid flags, count shape bytes, and finally the
				// background data.
				activeLayer = stream.readByte();
				System.out.println(new StringBuffer().append(activeLayer).append("/////////////////////").toString());
				byte count;
				// The passable, solid and shape arrays all share this one count.
				passable = new boolean[count = stream.readByte()];
				for (int j = 0; j < passable.length; ++j)
				{
					passable[j] = stream.readBoolean();
				}
				System.out.println(new StringBuffer().append("num====").append(count).toString());
				solidTiles = new boolean[count];
				for (int j = 0; j < solidTiles.length; ++j)
				{
					solidTiles[j] = stream.readBoolean();
				}
				tileShapes = new byte[count];
				stream.read(tileShapes);
				try
				{
					// A background failure clears bgImages, which paint and paintForeground check
					// before drawing backgrounds.
					loadBackgrounds(stream);
				}
				catch (Exception e1)
				{
					Exception e2 = e1;
					e1.printStackTrace();
					bgImages = null;
					System.out.println("Map>>loadBgMap\u8bfb\u53d6\u5730\u56fe\u80cc\u666f\u51fa\u9519!!!");
				}
			}
			catch (Exception e1)
			{
				Exception e2 = e1;
				e1.printStackTrace();
			}
			stream.close();
			System.gc();
			System.out.println(new StringBuffer().append(GameEngine.selectedLevel).append(" <<<<<<<<InGameEngine.selectedLevel").toString());
			// Levels 11 to 16 use half the tile height, levels 17 to 21 use the tile height minus
			// 2, and all others use the full height, each shifted by 10. With tileH 16 this gives
			// 8192, 14336 or 16384.
			if (16 >= GameEngine.selectedLevel && GameEngine.selectedLevel >= 11)
			{
				GameMap.unit = tileH >> 1 << 10;
				
			}
			else if (21 >= GameEngine.selectedLevel && GameEngine.selectedLevel >= 17)
			{
				GameMap.unit = tileH - 2 << 10;
			}
			else
			{
				GameMap.unit = tileH << 10;
			}
			return true;
		}
		catch (IOException e1)
		{
			System.out.println(new StringBuffer().append(new StringBuffer().append("Load Map:").append(mapName).toString()).append("  Err").toString());
			return false;
		}
	}
	
	/**
	 * Layout: a layer count byte, then per layer an item count, a foreground flag and a fixed
	 * flag. Each item then has a UTF name, x, y, gapX and gapY shorts, a kind byte and a flags
	 * byte. Any Throwable is rethrown unchecked, so loadMap's handler sees it.
	 */
	private void loadBackgrounds(DataInputStream stream)
	{
		try
		{
			byte count;
			bgNames = new String[count = stream.readByte()][];
			bgKeys = new String[count][];
			bgImages = new Object[count][];
			bgX = new short[count][];
			bgY = new short[count][];
			bgGapX = new short[count][];
			bgGapY = new short[count][];
			bgKinds = new byte[count][];
			bgFlags = new byte[count][];
			bgForeground = new boolean[count];
			bgFixed = new boolean[count];
			System.out.println(new StringBuffer().append(count).append("-----------bg_num").toString());
			for (int i = 0; i < count; ++i)
			{
				byte itemCount = stream.readByte();
				System.out.println(new StringBuffer().append("/num//////////").append(itemCount).toString());
				bgForeground[i] = stream.readBoolean();
				bgFixed[i] = stream.readBoolean();
				bgNames[i] = new String[itemCount];
				bgKeys[i] = new String[itemCount];
				bgImages[i] = new Object[bgNames[i].length];
				bgKinds[i] = new byte[itemCount];
				bgX[i] = new short[itemCount];
				bgY[i] = new short[itemCount];
				bgGapX[i] = new short[itemCount];
				bgGapY[i] = new short[itemCount];
				bgFlags[i] = new byte[itemCount];
				for (int j = 0; j < bgNames[i].length; ++j)
				{
					String name = stream.readUTF();
					bgKeys[i][j] = name;
					// Only items that loaded an image have a bgNames entry, so a match always
					// points at the first item in this layer that loaded that name.
					int found = -1;
					for (int k = 0; k < bgNames[i].length; ++k)
					{
						if (bgNames[i][k] != null && bgNames[i][k].equals(name))
						{
							found = k;
							break;
						}
					}
					try
					{
						// an image already loaded in this layer is referenced by its index
						if (found == -1)
						{
							bgImages[i][j] = Image.createImage(new StringBuffer().append("/map/").append(name).append(".png").toString());
							bgNames[i][j] = name;
							bgKeys[i][j] = name;
						}
						else
						{
							bgImages[i][j] = new StringBuffer().append(found).append("").toString();
							bgKeys[i][j] = new StringBuffer().append(found).append("").toString();
						}
					}
					catch (IOException e1)
					{
						System.out.println(new StringBuffer().append("//LOAD MAP ERR:").append(name).toString());
					}
					bgX[i][j] = stream.readShort();
					bgY[i][j] = stream.readShort();
					bgGapX[i][j] = stream.readShort();
					bgGapY[i][j] = stream.readShort();
					bgKinds[i][j] = stream.readByte();
					bgFlags[i][j] = stream.readByte();
				}
			}
			// bgNames is needed only for matching names during the load.
			bgNames = null;
		}
		catch (Throwable failure)
		{
			throw sneakyThrow(failure);
		}
	}

	/**
	 * Rows are read from the top (rowCount - 1) down to 0, and columns left to right. An
	 * IOException leaves the rest of the layer at 0.
	 */
	private void loadLayer(int layer, DataInputStream stream)
	{
		try
		{
			for (int row = rowCount - 1; row >= 0; --row)
			{
				for (int col = 0; col < colCount; ++col)
				{
					short raw;
					// high bit set: run length followed by the repeated tile value
					if (((raw = stream.readShort()) & 32768) != 0)
					{
						short value = stream.readShort();
						// Bits 0 to 14 hold the run length n. col moves to the last cell of the
						// run and the n cells ending there get the value. For raw 32771 and col 0,
						// cols 0 to 2 are filled and the loop carries on at col 3.
						short run = (short)((raw & 32767) - 1);
						col += run;
						for (; run >= 0; --run)
						{
							cells[layer][col - run][row] = value;
						}
					}
					else
					{
						// Copies bit 14 into bit 15, so a literal with bit 14 set becomes a
						// negative short; paint skips it, and stripFlags maps it to -1.
						cells[layer][col][row] = (short)(raw | (raw & 16384) << 1);
					}
				}
			}
			return;
		}
		catch (IOException e1)
		{
			IOException e2 = e1;
			e1.printStackTrace();
			return;
		}
	}
	
	public final void update()
	{
		// With no move in progress the center snaps to the target each frame, converting from
		// 10-bit fixed point to pixels.
		if (!moveActive && !followActive)
		{
			if (target != null)
			{
				centerX = target.worldX >> 10;
				centerY = target.worldY >> 10;
			}
		}
		else if (moveActive)
		{
			int goalX = 0;
			int goalY = 0;
			if (focus != null)
			{
				goalX = focus.posX >> 10;
				goalY = focus.posY >> 10;
			}
			else if (target != null)
			{
				goalX = target.worldX >> 10;
				goalY = target.worldY >> 10;
			}
			// A smooth move steps each axis by scrollSpeed and snaps to the goal when it
			// overshoots or passes half a view inside the edge bound. With center 100, goal 40 and
			// speed 15, the center goes 85, 70, 55, 40.
			if (!smoothMove)
			{
				centerX = goalX;
				centerY = goalY;
			}
			else
			{
				if (goalX < centerX)
				{
					centerX -= scrollSpeed;
					if (centerX < goalX || centerX < minX + (viewWidth >> 1))
					{
						centerX = goalX;
					}
				}
				else
				{
					centerX += scrollSpeed;
					if (centerX > goalX || centerX > limitX - (viewWidth >> 1))
					{
						centerX = goalX;
					}
				}
				if (goalY < centerY)
				{
					centerY -= scrollSpeed;
					if (centerY < goalY || centerY < minY + (viewHeight >> 1))
					{
						centerY = goalY;
					}
				}
				else
				{
					centerY += scrollSpeed;
					if (centerY > goalY || centerY > limitY - (viewHeight >> 1))
					{
						centerY = goalY;
					}
				}
			}
			// On arrival the focus event is queued once. followActive is cleared only when there
			// is a target; without one, both branches above are skipped and the center stays where
			// it arrived.
			if (centerX == goalX && centerY == goalY)
			{
				moveActive = false;
				if (focusId >= 0)
				{
					GameEngine.instance.queueEvent(focusId);
				}
				focusId = -1;
				if (target != null)
				{
					followActive = false;
				}
			}
		}
		// The scroll is clamped to 0 first, then to minX and limitX, and vertically to limitY -
		// viewHeight.
		scrollX = centerX - (viewWidth >> 1);
		scrollY = centerY - (viewHeight >> 1);
		if (scrollX < 0)
		{
			scrollX = 0;
		}
		if (scrollY < 0)
		{
			scrollY = 0;
		}
		else if (scrollY > limitY - viewHeight)
		{
			scrollY = limitY - viewHeight;
		}
		if (scrollX < minX)
		{
			scrollX = minX;
		}
		else if (scrollX > limitX - viewWidth)
		{
			scrollX = limitX - viewWidth;
		}
		// Only after blockY does the vertical scroll also stay at or above minY, and the top clamp
		// is kept at or above 0.
		if (blockedY)
		{
			GameMap lb;
			int clampY;
			if (scrollY < minY)
			{
				lb = this;
				clampY = minY;
				lb.scrollY = clampY;
			}
			else if (scrollY + viewHeight > limitY)
			{
				lb = this;
				clampY = limitY - viewHeight < 0 ? 0 : limitY - viewHeight;
				lb.scrollY = clampY;
			}
		}
		// The center is rebuilt from the clamped scroll, so the next smooth step starts from where
		// the view really is.
		centerX = scrollX + (viewWidth >> 1);
		centerY = scrollY + (viewHeight >> 1);
		startCol = scrollX / tileW;
		startRow = scrollY / tileH;
		endCol = (scrollX + viewWidth) / tileW;
		endRow = (scrollY + viewHeight) / tileH;
		if (endCol >= colCount)
		{
			endCol = colCount - 1;
		}
		if (endRow >= rowCount)
		{
			endRow = rowCount - 1;
		}
		// With scrollX 37 and tileW 16, x starts at -5. With viewHeight 208, scrollY 37 and tileH
		// 16, the bottom row's top is at 197, so that row reaches 5 pixels below the screen.
		tileOffsetX = -scrollX % tileW;
		tileOffsetY = viewHeight + scrollY % tileH - tileH;
		if (Scroller.abs(startCol - lastStartCol) > 1)
		{
			int layers = layerCache;
			GameMap lb = this;
		}
		else if (startCol < lastStartCol)
		{
			int startSnap = startCol;
			int layers = layerCache;
			int first = startSnap;
			GameMap lb = this;
		}
		else if (endCol > lastEndCol)
		{
			int endSnap = endCol;
			int layers = layerCache;
			int second = endSnap;
			GameMap lb = this;
		}
		lastStartCol = startCol;
		lastEndCol = endCol;
	}
	

	/**
	 * Starts a move toward focus, or toward target when focus is null. focusId is queued as an
	 * event on arrival, and speed replaces scrollSpeed.
	 */
	public final void moveCameraTo(Focus focus, MovingObject target, byte focusId, boolean smooth, byte speed)
	{
		followActive = true;
		moveActive = true;
		this.target = target;
		this.focus = focus;
		this.focusId = focusId;
		smoothMove = smooth;
		System.out.println(new StringBuffer().append(new StringBuffer().append(scrollSpeed).append("_").toString()).append(speed).append(" ------------camera_moveCameraTo").toString());
		scrollSpeed = speed;
	}

	/**
	 * left and right are in 10-bit fixed point. They bound both MovingObject and the scroll, and a
	 * smooth move at 15 pixels per step is started toward the current focus or target.
	 */
	public final void blockCamera(int left, int right)
	{
		MovingObject.leftLimit = left;
		MovingObject.rightLimit = right;
		minX = left >> 10;
		limitX = right >> 10;
		followActive = true;
		moveActive = true;
		smoothMove = true;
		scrollSpeed = 15;
		System.out.println(new StringBuffer().append("camera_block_x -----------------------").append(minX).append("__").append(limitX).toString());
	}

	/**
	 * Top sets limitY and bottom sets minY, since the map's y axis points up.
	 */
	public final void blockY(int top, int bottom)
	{
		MovingObject.bottomLimit = bottom;
		MovingObject.topLimit = top;
		limitY = top >> 10;
		minY = bottom >> 10;
		// This lets update() apply minY and the clamped top bound.
		blockedY = true;
		followActive = true;
		moveActive = true;
		smoothMove = true;
		scrollSpeed = 15;
		System.out.println(new StringBuffer().append("camera_block_y ----").append(limitY).append("_").append(minY).toString());
	}

	/**
	 * Resets every bound to the whole map; the camera move flags are left as they are.
	 */
	public final void unblock()
	{
		MovingObject.leftLimit = 0;
		MovingObject.rightLimit = mapWidth << 10;
		MovingObject.bottomLimit = 0;
		MovingObject.topLimit = mapHeight << 10;
		minX = 0;
		limitX = mapWidth;
		minY = 0;
		limitY = mapHeight;
		blockedY = false;
		System.out.println("-------------------camera_unBlock");
	}
	
	/**
	 * flags 1 selects transform 1, 2 selects 2, and anything else selects 0. Anchor 20 is
	 * Graphics.TOP | Graphics.LEFT.
	 */
	private static void drawTile(Graphics graphics, Image image, int x, int y, int flags)
	{
		int mode = 0;
		if (flags == 1)
		{
			mode = 1;
		}
		if (flags == 2)
		{
			mode |= 2;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Frame.transforms[mode], x, y, 20);
	}

	/**
	 * Kind 0 repeats an image across the screen, kind 1 repeats it up a column, kind 2 draws it
	 * once, and kind 3 tiles it in both directions. Layers that are not fixed scroll at a fraction
	 * of the camera: with two layers, layer 0 moves at scrollX >> 2 and layer 1 at scrollX >> 1.
	 */
	private void paintBackgrounds(Graphics graphics, int right, int bottom, boolean foregroundOnly)
	{
		for (int layer = 0; layer < bgImages.length; ++layer)
		{
			if (!foregroundOnly || bgForeground[layer])
			{
				for (int item = 0; item < bgImages[layer].length; ++item)
				{
					Image image;
					if (bgImages[layer][item] instanceof Image)
					{
						image = (Image)bgImages[layer][item];
					}
					else
					{
						// A String entry holds the index of the item in this layer that owns the
						// image.
						int index = Integer.parseInt(new StringBuffer().append(bgImages[layer][item]).append("").toString());
						image = (Image)bgImages[layer][index];
					}
					switch (bgKinds[layer][item])
					{
						case 0:
						{
							int height = image.getHeight();
							int x;
							int y;
							if (bgFixed[layer])
							{
								x = bgX[layer][item] - scrollX;
								// bottom minus the map y turns the upward map axis into the
								// downward screen axis.
								y = bottom - (bgY[layer][item] - scrollY);
							}
							else
							{
								x = (-scrollX >> bgImages.length - layer) % (image.getWidth() + bgGapX[layer][item]) + bgX[layer][item];
								y = bottom - (-scrollY >> 2 - layer) % image.getHeight() + bgY[layer][item];
								// For layer 0 the strip's top edge is kept at screen y bgY or
								// above.
								if (layer == 0 && y - height > bgY[layer][item])
								{
									y = height + bgY[layer][item];
								}
							}
							// Copies are drawn left to right until past the right edge; nothing is
							// drawn once the strip's bottom is above the screen top.
							for (;x < right && y > 0;x += image.getWidth() + bgGapX[layer][item])
							{
								drawTile(graphics, image, x, y - height, bgFlags[layer][item]);
							}
							break;
						}
						case 1:
						{
							int height = image.getHeight();
							int x;
							int y;
							if (bgFixed[layer])
							{
								x = bgX[layer][item] - scrollX;
								y = bottom - (bgY[layer][item] - scrollY);
							}
							else
							{
								x = (-scrollX >> bgImages.length - layer) % (image.getWidth() + bgGapX[layer][item]) + bgX[layer][item];
								y = bottom - (-scrollY >> 2 - layer) % image.getHeight() + bgY[layer][item];
							}
							for (;y > bgY[layer][item];y -= image.getHeight() + bgGapY[layer][item])
							{
								// Copies are stepped upward while their bottom stays below bgY,
								// and a copy is drawn only if its top lies at or above the screen
								// bottom.
								if (y <= bottom + height)
								{
									drawTile(graphics, image, x, y - height, bgFlags[layer][item]);
								}
							}
							break;
						}
						case 2:
						{
							int x = bgX[layer][item] - scrollX;
							int y = bottom - (bgY[layer][item] - scrollY);
							int width = image.getWidth();
							int height = image.getHeight();
							// A single image is drawn only when it overlaps the horizontal span 0
							// to right.
							if (x <= right && x + width >= 0)
							{
								drawTile(graphics, image, x, y - height, bgFlags[layer][item]);
							}
							break;
						}
						case 3:
						{
							int x;
							if (bgFixed[layer])
							{
								x = bgX[layer][item] - scrollX;
							}
							else
							{
								x = (-scrollX >> bgImages.length - layer) % (image.getWidth() + bgGapX[layer][item]) + bgX[layer][item];
							}
							int height = image.getHeight();
							for (;x < right;x += image.getWidth() + bgGapX[layer][item])
							{
								int y;
								if (bgFixed[layer])
								{
									y = bottom - (bgY[layer][item] - scrollY);
								}
								else
								{
									y = bottom - (-scrollY >> bgImages.length - layer) % (height + bgGapY[layer][item]) + bgY[layer][item];
								}
								for (;y > bgY[layer][item];y -= image.getHeight() + bgGapY[layer][item])
								{
									if (y <= bottom + height)
									{
										drawTile(graphics, image, x, y - height, bgFlags[layer][item]);
									}
								}
							}
							break;
						}
						default:
						{
						}
					}
				}
			}
		}
	}
	
	// clears the two flip bits; anything below -1 counts as empty
	private static short stripFlags(short raw)
	{
		short masked;
		short result;
		if ((result = (short)((masked = (short)(raw & -8193)) & -4097)) < -1)
		{
			result = -1;
		}
		return result;
	}
	
	
	/**
	 * col and row must lie inside the map; returns -1 for an empty cell.
	 */
	public final short tileAt(int col, int row)
	{
		return stripFlags(cells[activeLayer][col][row]);
	}
	
	/**
	 * Draws only the background layers marked as foreground, so when called after paint they sit
	 * over the tiles.
	 */
	public final void paintForeground(Graphics graphics)
	{
		if (bgImages != null)
		{
			paintBackgrounds(graphics, viewWidth, viewHeight, true);
		}
	}

	public final void paint(Graphics graphics)
	{
		shakeX = -shakeX;
		shakeY = -shakeY;
		if (shakeTimer > 0)
		{
			graphics.translate(shakeX, shakeY);
		}
		// The screen is cleared to black first, so cells left empty show black where no background
		// covers them.
		graphics.setColor(0);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		int baseX = tileOffsetX;
		int baseY = tileOffsetY;
		if (bgImages != null)
		{
			paintBackgrounds(graphics, viewWidth, viewHeight, false);
		}
		for (int layer = 0; layer < layerCount; ++layer)
		{
			for (int col = startCol; col <= endCol; ++col)
			{
				// Each column starts again at the bottom row's y, and each row moves one tile up.
				tileOffsetY = baseY;
				// Rows run from startRow at the bottom up to endRow, the partly shown top row.
				for (int row = startRow; row <= endRow; ++row)
				{
					short raw;
					short tile;
					// Draws only non-negative cells whose index fits the layer's tileset. Bit 12
					// gives flip 1 and bit 13 gives flip 2, the same codes drawTile passes on.
					if ((raw = cells[layer][col][row]) >= 0 && (tile = stripFlags(raw)) < tiles[layerTileset[layer]].length)
					{
						short flipX = (short)(raw & 4096);
						short flipY = (short)(raw & 8192);
						int flip = 0;
						if (flipX > 0)
						{
							flip = 1;
						}
						if (flipY > 0)
						{
							flip |= 2;
						}
						tiles[layerTileset[layer]][tile].draw(graphics, tileOffsetX, tileOffsetY, 0, flip);
					}
					tileOffsetY -= tileH;
				}
				tileOffsetX += tileW;
			}
			// Both offsets go back to the values update() set, so a repaint without an update
			// draws the same picture.
			tileOffsetX = baseX;
			tileOffsetY = baseY;
		}
		// The translate is undone so later drawing is not offset; the timer counts down only on
		// frames that shook.
		if (shakeTimer > 0)
		{
			graphics.translate(-shakeX, -shakeY);
			--shakeTimer;
		}
		// Restores a full-screen clip for whatever draws next.
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Rethrows any Throwable without declaring it, through an unchecked generic cast. The return
	 * type only lets callers write throw sneakyThrow(...).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
