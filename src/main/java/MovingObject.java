/*
 * Models the game's moving and static objects (shots, pickups, vehicles, particles, debris, score
 * pop-ups and level props) in fixed-point world coordinates with 10 fractional bits and y growing
 * upward, and holds shared game state such as score, ammo, grenades and the loaded level tables.
 * init must run for each level to bind the level, its tile grid and the slope table, and
 * loadLevelData must have filled the per-kind tables before spawnChild creates shots. Objects are
 * placed on one of the level's Focus lists, and tick dispatches on moveState, mostly by calling
 * move. move applies gravity, sweeps the object through tiles in half-cell steps, keeps the hero
 * inside the camera, then runs updateCollisions and resolveOverlaps; their hits go to applyHit and
 * from there to takeDamage. render draws the object and advances the animation of animated ones,
 * remove queues it on the level's effect list, and destroy unlinks it and runs cleanup chosen by
 * moveState.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MovingObject
	{
	/**
	 * When set, tick ends a shot through deactivate once it rests on the ground; spawnChild clears
	 * it for child kind 2, so landing does not end that kind.
	 */
	private boolean stopOnGround = true;
	/**
	 * Makes applyHit give the owner's team 1 point per hit instead of 2.
	 */
	private boolean reducedScore;
	/**
	 * Ensures a shot adds to pointsByType at most once, however many targets it touches.
	 */
	private boolean hitCounted;
	/**
	 * Child kind given to spawnChild; it indexes damageTable, speedTable, ttlTable and
	 * fireDelayTable, and animTable at four entries per kind.
	 */
	private byte typeIndex = 0;
	/**
	 * Hero's weaponSlot at the moment of firing, used as the pointsByType index; -1 for shots of
	 * other owners turns the counting off.
	 */
	private byte ammoSlot = -1;
	private int damage;
	/**
	 * Horizontal speed that tick passes to move for shots, in world units per tick; its sign gives
	 * the direction.
	 */
	public int steerX;
	/**
	 * Vertical speed that tick passes to move for shots; with gravity on, move writes the fallen
	 * speed back here so the arc continues next tick.
	 */
	public int verticalSpeed;
	public byte facingDir;
	/**
	 * Object that fired this shot; applyHit never hurts it and remove clears its hasRider flag.
	 */
	private MovingObject owner;
	/**
	 * lastX, lastY and lastDir are kept by move for the hero: the last grounded position and
	 * facing, or, while it is airborne above lastY, the direction it drifted.
	 */
	public int lastX = 0;
	public int lastY = 0;
	public byte lastDir = 0;
	public MapBuffer anim;
	public boolean animated;
	/**
	 * Replaced in init by GameMap.unit; it is the flat surface height in slopeTable row 0, and
	 * twice it is the lift move gives a hero stuck in the air.
	 */
	public static int scrollBase = 15360;
	/**
	 * Width of a world cell in fixed point, set by init to tileW shifted by 10, so 24576 is a
	 * 24-pixel cell; tileHeight does the same for rows.
	 */
	public static int tileWidth = 24576;
	public static int tileHeight = 24576;
	public static int gravity = 2000;
	/**
	 * Hit counts per hero weapon slot, one per shot that connects.
	 */
	private static int[] pointsByType = new int[20];
	/**
	 * Horizontal clamp used by move for the player soldier (side 0, moveState 1); other objects
	 * are clamped between 0 and viewRight, which init sets to the map width.
	 */
	public static int leftLimit;
	public static int bottomLimit;
	public static int rightLimit;
	public static int topLimit;
	public static int viewRight;
	/**
	 * Map height in fixed point; move only reads tileMap for positions below it.
	 */
	private static int floorY;
	private static int lastBaseHeight;
	/**
	 * Number of live particles (moveState 2); destroy lowers it when one goes.
	 */
	private static int particleCount;
	/**
	 * Number of live debris objects; spawnObjectEx refuses new ones at 10 unless forced, and
	 * destroy lowers it for moveState 4 and 6.
	 */
	private static int spawnCount;
	private static byte[] tileShapes;
	private static short[][] tileMap;
	private static boolean[] platformTiles;
	private static boolean[] solidTiles;
	/**
	 * For each map column, the row holding its ground tile; move lets an object land on that row
	 * from any starting height.
	 */
	public static byte[] groundRows;
	private static int[][] slopeTable;
	public static MovingObject current;
	/**
	 * Current level, set by init and read throughout for lists, camera bounds, the hero and the
	 * clocks.
	 */
	public static GameEngine level;
	private static Random rng = new Random();
	public boolean gravityOn = true;
	public boolean active = true;
	private boolean ignoresTiles;
	public boolean onGround;
	public boolean isStatic;
	public boolean blocked;
	public boolean wasHit;
	private boolean outOfBounds;
	public boolean touchingTile;
	public boolean blink;
	public boolean tracksNode;
	private boolean landed = true;
	private boolean fuseLit;
	public boolean dying;
	/**
	 * Selects the object's role and the branches taken in tick, applyHit, render and destroy;
	 * values used here include 1 and 5 for soldier objects, 2 particles, 3 shots, 4 and 6 debris,
	 * 7 level props, 8 pickups, 9 wave objects, 10 props that stop on landing, 11 rideable
	 * vehicles, 12 bosses, 13 and 15 score pop-ups and 14 muzzle flashes.
	 */
	public byte moveState = 0;
	/**
	 * For debris, the id passed to spawnObjectEx; for wave objects, the wave type; tick reads it
	 * in states 4 and 9 and destroy in state 9.
	 */
	private byte spawnMode;
	/**
	 * 2 faces left and 5 right; 1 marks a vertical shot. setFrameSet picks the left boxes only for
	 * 2.
	 */
	public byte facing = 2;
	public byte frameIndex;
	public byte frameOffset;
	public byte baseFrame;
	/**
	 * Team; updateCollisions only lets objects of different sides hit, and side 0 runs on
	 * level.realTime while others run on level.slowedTime.
	 */
	public byte side = 0;
	public byte hitSide;
	public byte type;
	public byte prevType;
	/**
	 * For pickups, the amount granted, read as an unsigned byte; for type 3 props, a counter tick
	 * moves between 0 and 5.
	 */
	private byte ammo;
	public byte stepDelta = 1;
	/**
	 * worldX and worldY are the lower-left corner in fixed point; the object spans up to worldX +
	 * width and worldY + height, with larger y higher on screen.
	 */
	public int worldX;
	public int worldY;
	/**
	 * Position before the last move; updateBox stretches the collision box from here to the
	 * current position and sweepTo replays the path.
	 */
	private int prevX;
	private int prevY;
	public int velX;
	public int velY;
	public int width;
	public int height;
	public int halfWidth;
	public int boxLeft;
	public int boxTop;
	public int boxRight;
	public int boxBottom;
	/**
	 * Particle colour channels in 8.8 fixed point, faded each tick by the colorDelta fields;
	 * render uses only the high byte, so 65280 draws as 255.
	 */
	private int colorR;
	private int colorG;
	private int colorB;
	private int colorDeltaR;
	private int colorDeltaG;
	private int colorDeltaB;
	/**
	 * For shots, particles and pop-ups health is a lifetime lowered each tick by healthDelta; -1
	 * makes takeDamage leave health unchanged.
	 */
	public int maxHealth = 255;
	public int health = 255;
	private int healthDelta = -5;
	/**
	 * Extra pixel offset added to the drawn y; a vehicle being ridden uses -10.
	 */
	public int yOffset;
	/**
	 * Subtracted from the vertical speed on each move while gravity is on; type 4 props reuse it
	 * as a stage counter instead.
	 */
	public int gravityAccel = 3000;
	/**
	 * Best swept distance found so far in the current collision pass; sweepTo accepts a hit only
	 * if it shortens this.
	 */
	private int lastDistX;
	private int lastDistY;
	/**
	 * Time of the current tick, copied from the level clock that matches side.
	 */
	public long now;
	public long lastHitTime;
	public long invulnTime = 600L;
	public long lastTimeStamp;
	/**
	 * For shots the fireDelayTable entry, for pop-ups the number drawn, and for type 1 props half
	 * the interval between fuse flashes.
	 */
	public long cooldown = 70L;
	/**
	 * When the fuse of a type 1 prop was lit and when it last flashed.
	 */
	private long fuseStart;
	private long lastFuseHit;
	public int[][] grid;
	public byte[] frameRemap;
	public Frame[] frames;
	public Frame[] frames2;
	/**
	 * Focus list that holds this object; destroy unlinks it from here.
	 */
	public Focus list;
	/**
	 * Level segment under the object, from level.segmentAt; applyHit compares its param between an
	 * enemy and a soldier.
	 */
	public Focus nodeRef;
	/**
	 * Focus effect fired at this object's centre when it is destroyed in state 7, or when a type 4
	 * prop reaches its second stage.
	 */
	public Focus effect;
	/**
	 * Level stats read four shorts per record by loadLevelData; resetPlayerInfo takes stats[0] as
	 * the base player health.
	 */
	public static short[] stats;
	private static byte[] headerBytes = new byte[9];
	/**
	 * totalScore accumulates score across levels through resetLevelStats; score counts the current
	 * level.
	 */
	public static long totalScore;
	private static long bankedScore;
	public static long score;
	public static byte weaponId = 0;
	/**
	 * Rounds for the current pickup weapon and the grenade count; resetAllStats and
	 * resetPlayerInfo set them to -1 and 15.
	 */
	public static int arms = 0;
	public static int grenades = 0;
	public static int rescued = 0;
	public static int playerHealth = 0;
	public static int playerMaxHealth = 0;
	public static int playerWeapon = 0;
	public static boolean playerRiding = false;
	public static MovingObject playerVehicle = null;
	public static int mapStep;
	public static int mapLimit = 2048;
	/**
	 * Per-kind tables filled by loadLevelData and indexed by typeIndex: fire delay, damage, speed
	 * in pixels per tick, lifetime step and a flag.
	 */
	public static short[] fireDelayTable;
	private static short[] damageTable;
	private static byte[] speedTable;
	private static byte[] ttlTable;
	public static boolean[] flagTable;
	/**
	 * Four animation ids per kind: entry 0 is the normal start, entry 1 the vertical and chase
	 * animation, entries 2 and 3 the end animation deactivate plays for horizontal or vertical
	 * facing.
	 */
	private static byte[] animTable;
	public int healthCap = 60000;
	public static byte[] soundIds =
		{
		-105, 80, -80, 85, 80, 85, 105,
		80
		};
	/**
	 * Pairs of bytes; loadLevelData replaces these defaults.
	 */
	public static byte[] frameTable =
		{
		-30, 40, 10, 20, 10, 20, 10, 20, 0, 0, 10, 20, 10,
		40, 0, 0, 10, 40, 10, 20, 10,
		40, 10, 20
		};
	public boolean isBoss = false;
	/**
	 * The unit 19 object, registered by the placing constructor.
	 */
	public static MovingObject bossRef;
	boolean rescuedFlag = false;
	boolean marked = false;
	/**
	 * Indexed by pickup type: for types below 12 the score granted, for types 12 to 15 the weapon
	 * id 1 to 4.
	 */
	private static int[] rewardTable =
		{
		0, 30000, 1000, 5000, 10000, 8000, 0,
		1000, 500, 100, 0, 100, 1, 2,
		3, 4, 5, -1
		};
	/**
	 * Score for killing an enemy of each kind; takeDamage overrides kinds 12, 13 and 14.
	 */
	private static int[] hitScoreTable =
		{
		110, 130, 150, 155, 0, 120, 220,
		400, 270, 100, 250, 160, 8000, 8000,
		13000, 20000, 26000, 30000
		};
	/**
	 * Time the hero last boarded a vehicle.
	 */
	public static long lastScoreTick = 0L;
	/**
	 * Whether deactivate zeroes damage; shots with this cleared keep hurting while their end
	 * animation plays.
	 */
	private boolean resetDamage = true;
	/**
	 * Set on an owner while one of its shots ticks, cleared by remove.
	 */
	boolean hasRider = false;
	int stepDir = 1;
	int stepCount = 0;
	/**
	 * Alternates between 0 and 1 to choose which of the two players in a sound slot starts next.
	 */
	public static int bulletIndex = 0;
	boolean meleeActive = false;
	boolean hasFired = false;
	boolean wallSnap = false;
	/**
	 * Facing in which move cancels horizontal movement; applyHit sets it when an enemy pins a
	 * soldier, and updateCollisions resets it to -1 on each call.
	 */
	private int blockedFacing = 0;
	/**
	 * Frame for the pickup this enemy leaves on death, passed to the pickup constructor; -1 drops
	 * nothing.
	 */
	byte dropWeapon = -1;
	public static byte[] playerOrder = { 3, 1, 2, 0, 6 };
	public static byte[] loopOrder = { 0, 1 };
	public static byte walkerType = 2;
	public static byte turretType = 3;
	public static byte[][][] mapCellsA;
	public static short[][][] mapShortsA;
	public static byte[][][] mapCellsB;
	public static short[][][] mapShortsB;
	public static byte[] levelTypes;
	public static byte[][][] tileCells;
	public static short[][][] tileShorts;
	private boolean chaseReady = false;
	private boolean attackMode = false;
	/**
	 * Sound slot played when the hero fires this shot; -1 keeps it silent.
	 */
	private byte animSlot = -1;
	/**
	 * Sound slot played by deactivate and on an enemy's death; -1 for none.
	 */
	byte soundSlot = -1;
	/**
	 * Offset from the owner's position where a beam shot is held, mirrored when fired left.
	 */
	private int targetX = 0;
	private int targetY = 0;
	/**
	 * Per-image boxes in pixels for the current facing: columns 0 and 2 give left and right, and
	 * columns 1 and 3, negated, give the vertical span; setFrameSet swaps both arrays.
	 */
	private short[][] hitBoxes;
	private short[][] hitBoxesAlt;
	/**
	 * animState[0] is the image shown, [1] the animation id, [2] the step within the sequence and
	 * [3] the render calls spent on that step.
	 */
	private int[] animState = new int[4];
	/**
	 * Step a looping animation returns to; it starts at 0 and setAnimation leaves it at -1, which
	 * also means step 0.
	 */
	private int forcedFrame = animState[0];
	/**
	 * Image to draw instead of animState[0]; -1 for none.
	 */
	private int frameOverride = -1;
	public boolean animDone;
	/**
	 * Whether a finished animation restarts or holds its last step.
	 */
	private boolean loopMode = true;
	private byte blinkCounter = 0;
	/**
	 * Set by takeDamage on a hit and cleared by tick after 100 ms; while set, further damage is
	 * ignored.
	 */
	boolean recentlyHurt = false;
	long hurtTime = 0L;
	/**
	 * Read by the owner's shots: move lowers their gravity to a quarter, and tick and spawnChild
	 * choose other animations and arcs.
	 */
	public boolean inAir = false;

	/**
	 * Creates a dropped pickup at pixel position x, y whose sprite is frame - 1, with frame 16
	 * mapped onto type 12; reward frames 13 and 15 from killWalker become types 12 and 14. A
	 * sprite outside Frame.spriteNames leaves the object on no list.
	 */
	public MovingObject(int x, int y, int vx, int vy, byte frame, byte ammoType)
		{
		// State 8 with zero size; the sprite sets the real width and height below.
		setBounds((byte)8, x, y, 0, 0, false);
		isStatic = false;
		velX = vx << 10;
		velY = vy << 10;
		byte ti;
		if ((ti = (byte)(frame - 1)) == 15)
			{
			ti = 12;
			}
		type = ti;
		baseFrame = ti;
		frameIndex = 0;
		blink = true;
		if (type >= 0 && ti < Frame.spriteNames.length)
			{
			System.out.println("MovingObject>>" +
				Frame.spriteNames[ti] + "*****Reward********" + "__" +
				type + "  ammo:" +
				ammoType);
			anim = Frame.findAnim(Frame.spriteNames[ti]);
			if (anim != null)
				{
				animated = true;
				setFrameSet(facing);
				width = anim.altBoxesRight[0][2] - anim.altBoxesRight[0][0];
				height = anim.altBoxesRight[0][3] - anim.altBoxesRight[0][1];
				}
			else
				{
				frames = Frame.findFrames(Frame.spriteNames[ti]);
				width = frames[0].width << 10;
				height = frames[0].height << 10;
				}
			// With -1, takeDamage leaves the pickup's health unchanged.
			health = -1;
			list = level.foregroundList;
			side = 1;
			list.addChild(this, null);
			// Amount the pickup grants, decoded as unsigned by applyHit.
			ammo = ammoType;
			tracksNode = true;
			return;
			}
		}

	/**
	 * Bare object for the spawn helpers, which fill in state, size and list themselves.
	 */
	public MovingObject()
		{
		}

	/**
	 * The result lies between -(num - 1) and num - 1 because the remainder keeps the sign of
	 * nextInt, and 0 comes up twice as often as any other value; rand(3) is 0 one time in three.
	 */
	public static final int rand(int num)
		{
		return rng.nextInt() % num;
		}

	/**
	 * The result lies from 0 to num - 1.
	 */
	public static final int randomPositive(int num)
		{
		return abs(rng.nextInt()) % num;
		}

	/**
	 * Inclusive range: randomBetween(13, 20) is a remainder of 0 to 7 plus 13.
	 */
	public static int randomBetween(int min, int max)
		{
		int value = Math.abs(rng.nextInt());
		return value % (max - min + 1) + min;
		}

	/**
	 * Creates a score pop-up (state 13) at a fixed-point anchor, which render draws as the number
	 * in cooldown. It rises 1024 units, one pixel, per tick with gravity off, and tick removes it
	 * when health, falling from 255 by 10 a tick, drops below zero on the 26th tick.
	 */
	private static void spawnPickup(int anch_x, int anch_y, int points, int vy)
		{
		MovingObject lf = new MovingObject();
		lf.setBounds((byte)13, anch_x >> 10, anch_y >> 10, 0, 0, true);
		lf.healthDelta = -10;
		lf.gravityOn = false;
		lf.active = false;
		lf.isStatic = false;
		lf.cooldown = points;
		lf.list = level.backgroundList;
		lf.list.addChild(lf, null);
		lf.velY = 1024;
		}

	/**
	 * Same as spawnPickup but in state 15, which render draws as two icons and the number 1.
	 */
	public static final void spawnPowerup(int anch_x, int anch_y, int value, int vy)
		{
		MovingObject lf = new MovingObject();
		lf.setBounds((byte)15, anch_x >> 10, anch_y >> 10, 0, 0, true);
		lf.healthDelta = -10;
		lf.gravityOn = false;
		lf.active = false;
		lf.isStatic = false;
		lf.cooldown = 1L;
		lf.list = level.backgroundList;
		lf.list.addChild(lf, null);
		lf.velY = 1024;
		}

	/**
	 * Places a level prop from a Focus spawn record: unit picks the sprite, extra the health, and
	 * tiles.posX and posY give the fixed-point position. Units below 16 become pickups in state 8,
	 * unit 16 a rideable vehicle in state 11, and the rest stay props in state 7.
	 */
	public MovingObject(Focus tiles, byte unit, short extra)
		{
		this.type = unit;
		this.baseFrame = unit;
		this.effect = tiles;
		this.isStatic = true;
		this.cooldown = 150L;
		this.invulnTime = 200L;
		this.anim = Frame.findAnim(Frame.spriteNames[unit]);
		int w;
		int h;
		if (this.anim != null)
			{
			this.animated = true;
			this.facing = (byte)5;
			setFrameSet(this.facing);
			w = this.anim.altBoxesRight[0][2] - this.anim.altBoxesRight[0][0];
			h = this.anim.altBoxesRight[0][3] - this.anim.altBoxesRight[0][1];
			if (this.anim.boxesLeft[0] != null)
				{
				// Sprites that also have left-facing boxes start with contact damage 10.
				this.damage = 10;
				}
			}
		else
			{
			this.frames = Frame.findFrames(Frame.spriteNames[unit]);
			if (this.frames == null)
				{
				// A sprite not loaded yet is loaded and looked up again.
				Frame.ensureLoaded(Frame.spriteNames[unit]);
				this.frames = Frame.findFrames(Frame.spriteNames[unit]);
				}
			w = this.frames[0].width;
			h = this.frames[0].height;
			}
		this.list = level.playerList;
		switch (unit)
			{
			case 16:
				isBoss = true;
				this.soundSlot = (byte)14;
				// extra is overwritten as well, so the shared assignment below still leaves 350.
				extra = 350;
				this.maxHealth = 350;
				this.health = 350;
				this.isStatic = false;
				this.side = 1;
				setAnimation(5, this.facing, true, true);
				break;
			case 19:
				// Falls through to the no-gravity group.
				bossRef = this;
				isBoss = true;
				this.soundSlot = (byte)14;
			case 17:
			case 18:
			case 20:
			case 21:
			case 22:
			case 23:
				this.gravityOn = false;
				break;
			default:
				break;
			}
		this.maxHealth = extra;
		this.health = extra;
		this.side = 1;
		// Unit 23 goes to the background list and stays put, as tick does not move type 23.
		if (unit == 23)
			{
			this.list = level.backgroundList;
			this.velX = 0;
			this.velY = 0;
			}
		this.list.addChild(this, null);
		// Positioned after the list is chosen; w and h are pixels and setBounds converts them.
		setBounds((byte)7, tiles.posX >> 10, tiles.posY >> 10, w, h, false);
		if (unit == 16)
			{
			this.moveState = (byte)11;
			return;
			}
		if (unit < 16)
			{
			this.moveState = (byte)8;
			}
		}

	/**
	 * Binds the level for all objects: world limits from the map size, the tile grids and the cell
	 * size. slopeTable is rebuilt only when GameMap.unit differs from the value it was last built
	 * with.
	 */
	public static final void init(GameEngine lo)
		{
		level = lo;
		viewRight = rightLimit = lo.levelMap.mapWidth << 10;
		floorY = topLimit = lo.levelMap.mapHeight << 10;
		bottomLimit = 0;
		leftLimit = 0;
		tileMap = lo.tileGrid;
		platformTiles = GameMap.passable;
		tileShapes = GameMap.tileShapes;
		solidTiles = GameMap.solidTiles;
		System.out.println(lo.levelMap + "//////////////////////////");
		spawnCount = 0;
		scrollBase = GameMap.unit;
		tileWidth = lo.levelMap.tileW << 10;
		tileHeight = lo.levelMap.tileH << 10;
		if (lastBaseHeight != scrollBase)
			{
			lastBaseHeight = scrollBase;
			int sb_w = lo.levelMap.tileW;
			int sb_h = lo.levelMap.tileH;
			slopeTable = new int[7][sb_w];
			// slopeTable holds a surface height per pixel column for each tile shape. Row 0 is
			// flat, rows 1 to 3 are pieces of a rising slope, and rows 4 to 6 mirror rows 1 to 3.
			// Example: a 32 by 32 pixel tile gives y_dif = 768.
			int y_dif = sb_h * 768 / sb_w;
			// Example: with 32-pixel tiles and y_dif 768, row 1 at column 10 is 7680 + scrollBase,
			// and row 3 continues the same line past the tile edge, moved down by one tile height.
			for(int t = 0; t < sb_w * 2; t++)
				{
				int y_base = y_dif * t + scrollBase;
				if (t < sb_w)
					{
					slopeTable[0][t] = scrollBase;
					slopeTable[1][t] = y_base;
					slopeTable[2][t] = y_base + 1536 - (sb_h << 10);
					}
				else
					{
					slopeTable[3][t - sb_w] = y_base - (sb_h << 10);
					}
				}
			// rows 4 to 6 are rows 1 to 3 mirrored
			for(int t = 0; t < sb_w; t++)
				{
				slopeTable[4][t] = slopeTable[1][lo.levelMap.tileW - 1 - t];
				slopeTable[5][t] = slopeTable[2][lo.levelMap.tileW - 1 - t];
				slopeTable[6][t] = slopeTable[3][lo.levelMap.tileW - 1 - t];
				}
			}
		}

	/**
	 * Converts the pixel arguments to fixed point, so 5 becomes 5120. prevX and prevY match the
	 * new position, so the first swept box covers only that spot. ignoreTiles makes move skip the
	 * tile sweep and render use baseFrame.
	 */
	public final void setBounds(byte newMoveState, int x, int y, int w, int h, boolean ignoreTiles)
		{
		this.moveState = newMoveState;
		this.prevX = (this.worldX = x << 10);
		this.prevY = (this.worldY = y << 10);
		this.width = (w << 10);
		this.height = (h << 10);
		this.halfWidth = (this.width >> 1);
		this.ignoresTiles = ignoreTiles;
		}

	/**
	 * Finds other-side objects that the swept box from prevX to worldX touches and applies hits to
	 * them, nearest first. tiles is walked through its head links, with MovingObject payloads.
	 */
	private void updateCollisions(Focus tiles)
		{
		Focus hitList = new Focus();
		if (tiles == null)
			{
			return;
			}
		Focus node = tiles.head;
		boolean hasBox = false;
		if (this.animated)
			{
			// Only shots use the primary box; other animated objects use the alternate box here.
			if ((hasBox = hasHitBox()) && this.moveState != 3)
				{
				hasBox = false;
				}
			updateBox(true, true, hasBox);
			}
		else
			{
			updateBox(true, false, false);
			}
		// Starting from the full movement means any hit along the path counts as nearer.
		this.lastDistX = abs(this.velX);
		this.lastDistY = abs(this.velY);
		while (node != null)
			{
			MovingObject lf = (MovingObject)(node.payload);
			node = node.head;
			if (lf.active && lf != this && lf.side != this.side && lf.overlaps(this))
				{
				// sweepTo replays this object's path against lf and reports a nearer hit, and the
				// list is then reset so earlier, farther candidates are dropped. It leaves this
				// object's box at its last sample point, so the box is rebuilt before the next
				// candidate.
				if (lf.sweepTo(this))
					{
					hitList.clearChildren();
					}
				hitList.addChild(lf, null);
				if (this.animated)
					{
					updateBox(true, true, hasBox);
					continue;
					}
				updateBox(true, false, false);
				}
			}
		// Reset before the hits so applyHit can pin the object again this tick.
		this.blockedFacing = -1;
		Focus hit;
		if ((hit = hitList.head) != null)
			{
			for (; hit != null; hit = hit.head)
				{
				MovingObject lf;
				if ((lf = (MovingObject)(hit.payload)).overlaps(this))
					{
					// Candidates are checked again against the rebuilt box before the hit is
					// applied.
					applyHit(lf);
					}
				}
			}
		}

	/**
	 * Like updateCollisions, but for animated non-shot objects that have a primary box, tested
	 * against objects of any side; shots and non-animated objects do nothing here.
	 */
	private void resolveOverlaps(Focus tiles)
		{
		Focus hitList = new Focus();
		if (tiles == null)
			{
			return;
			}
		if (this.moveState == 3)
			{
			return;
			}
		Focus node = tiles.head;
		if (this.animated)
			{
			if (!hasHitBox())
				{
				return;
				}
			updateBox(true, true, true);
			this.lastDistX = abs(this.velX);
			this.lastDistY = abs(this.velY);
			while (node != null)
				{
				MovingObject lf = (MovingObject)(node.payload);
				node = node.head;
				if (lf.active && lf != this && lf.overlaps(this))
					{
					if (lf.sweepTo(this))
						{
						hitList.clearChildren();
						}
					hitList.addChild(lf, null);
					if (this.animated)
						{
						updateBox(true, true, true);
						continue;
						}
					updateBox(true, false, false);
					}
				}
			Focus hit;
			if ((hit = hitList.head) != null)
				{
				for (; hit != null; hit = hit.head)
					{
					MovingObject lf;
					if ((lf = (MovingObject)(hit.payload)).overlaps(this))
						{
						applyHit(lf);
						}
					}
				}
			return;
			}
		}

	/**
	 * Applies the effect of this object touching other, chosen by this object's moveState: shots
	 * hurt, pickups reward the hero, vehicles are boarded, props hurt or are collected, bosses
	 * charge and enemies attack.
	 */
	private void applyHit(MovingObject other)
		{
		if (this.moveState == 3)
			{
			// Spent shots, whose damage deactivate or remove set to 0, do nothing.
			if (this.damage == 0)
				{
				return;
				}
			// A homing shot (kind 15) and a shot it meets both end.
			if (other.moveState == 3 && this.typeIndex == 15)
				{
				other.deactivate();
				deactivate();
				}
			// Shots affect soldiers, enemies, bosses and, among props, only type 22.
			if (other.moveState == 1 || other.moveState == 5 ||
				other.moveState == 7 ||
				other.moveState == 12)
				{
				if (other.moveState == 7 && other.type != 22)
					{
					return;
					}
				if (other != this.owner && this.side != other.side)
					{
					// Counted once per shot, and only for hero shots.
					if (!this.hitCounted && this.ammoSlot != -1)
						{
						this.hitCounted = true;
						pointsByType[this.ammoSlot]++;
						score = score;
						}
					if (other.moveState != 5 && other.moveState != 12)
						{
						if (other.moveState == 1)
							{
							Soldier lc;
							// Soldiers are spared when they are team 3 on the hero's side outside
							// game mode 1, or in mode 2. A riding soldier passes the damage to its
							// vehicle without hit feedback. Kind 11 shots hurt only once
							// deactivate has set hasFired, and then spend all their damage.
							if (((lc = (Soldier)other).team != 3 ||
								GameEngine.gameMode == 1 ||
								other.side != level.hero.side) &&
								lc.mode != 2)
								{
								if (lc.riding)
									{
									lc.walkerSprite.takeDamage(-this.damage, false, this);
									}
								else if (this.typeIndex == 11)
									{
									if (this.hasFired)
										{
										other.takeDamage(-this.damage, true, this);
										this.damage = 0;
										}
									}
								else
									{
									other.takeDamage(-this.damage, true, this);
									}
								// A kill by a soldier's shot is credited to that soldier.
								if (((MovingObject)lc).health == 0 && this.owner != null &&
									this.owner.moveState == 1)
									{
									level.creditKill(this.owner);
									}
								}
							}
						else
							{
							other.takeDamage(-this.damage, true, this);
							}
						}
					else
						{
						// Kind 4 is flagged rescued instead of hurt.
						Soldier lc = (Soldier)other;
						MovingObject target = lc;
						if (lc.kind == 4)
							{
							target.rescuedFlag = true;
							}
						else
							{
							target.takeDamage(-this.damage, true, this);
							}
						}
					// Side the shot came from, later read by killWalker to set the dying object's
					// facing.
					other.hitSide = this.velX < 0 ? (byte)2 : (byte)5;
					// The owner's team earns 2 points per hit, 1 for reduced-score shots and none
					// for kind 2.
					if (this.owner != null && this.typeIndex != 2)
						{
						int points = 2;
						if (this.reducedScore)
							{
							points = 1;
							}
						if (this.owner.side == 0)
							{
							level.scoreA += points;
							}
						else if (this.owner.side == 1)
							{
							level.scoreB += points;
							}
						}
					}
				// Kind 4 shots pierce and lose 5 damage per hit: 20 damage hits for 20, 15, 10 and
				// 5, then reaches 0 and stops affecting targets. Other kinds end at the first
				// target they hurt.
				if (this.typeIndex != 4)
					{
					deactivate();
					return;
					}
				this.damage -= 5;
				return;
				}
			}
		else if (this.moveState == 10)
			{
			if (this.type == 3 && other.moveState == 1)
				{
				Soldier lc = (Soldier)other;
				if (this == null)
					{
					level.flagB = null;
					remove();
					if (lc.side == 0)
						{
						lc.bossTagged = true;
						spawnObject(level, (byte)2, this.worldX, this.worldY + this.height, 0, 1024, 0, 0, 255);
						}
					else
						{
						((MovingObject)null).health = -1;
						}
					}
				else
					{
					level.flagA = null;
					remove();
					if (lc.side != 1)
						{
						((MovingObject)null).health = -1;
						return;
						}
					lc.bossTagged = true;
					}
				}
			else if (this.type == 2)
				{
				if (this.health == -1 && other.moveState == 1)
					{
					Soldier lc = (Soldier)other;
					if (other.side == 0)
						{
						if (this == null)
							{
							this.health = -2;
							lc.bossTagged = true;
							for(int t = 0; t < 5; t++)
								{
								spawnObject(level, (byte)2, this.worldX, this.worldY +
									this.height, 0, 1024, 5, 5, 255);
								}
							return;
							}
						if (lc.bossTagged)
							{
							lc.bossTagged = false;
							level.capturesA++;
							level.lastWinner = lc.side;
							level.lastReward = GameEngine.totalTime;
							((MovingObject)null).health = -1;
							if (lc == level.hero)
								{
								score += 700L;
								return;
								}
							}
						}
					else
						{
						if (this == null)
							{
							this.health = -2;
							lc.bossTagged = true;
							for(int t = 0; t < 5; t++)
								{
								spawnObject(level, (byte)2, this.worldX, this.worldY +
									this.height, 0, 1024, 5, 5, 255);
								}
							return;
							}
						if (lc.bossTagged)
							{
							lc.bossTagged = false;
							level.capturesB++;
							level.lastWinner = lc.side;
							level.lastReward = GameEngine.totalTime;
							((MovingObject)null).health = -1;
							}
						}
					return;
					}
				}
			else if (this.type == 1 && other.moveState == 1)
				{
				this.lastTimeStamp = this.now;
				byte ds;
				if ((ds = ((byte[])null)[this.stepDelta]) == other.side && ds != -1)
					{
					if (ds == 0)
						{
						((short[])null)[0] = 0;
						((short[])null)[1] = 1000;
						return;
						}
					((short[])null)[0] = 1000;
					((short[])null)[1] = 0;
					}
				else
					{
					if (other.side != 0)
						{
						((short[])null)[1] -= 50;
						return;
						}
					((short[])null)[0] -= 50;
					if (((short[])null)[0] <= 0 && other == level.hero)
						{
						score += 200L;
						return;
						}
					}
				return;
				}
			}
		else if (this.moveState == 7)
			{
			Soldier lc;
			// The hero collects weapon items of types 12 to 15 lying on the ground by touching
			// them.
			if (this.onGround && this.type < 16 && this.type >= 12 && (lc = (Soldier)other) == level.hero)
				{
				byte key = this.ammo;
				lc.chaseTarget = null;
				System.out.println(key + "////////////////////*#############***//");
				remove();
				}
			// Vehicle (type 16): the hero boards by touching it with key bit 0x1000 pressed.
			// keyState is cleared so one press boards once, and the vehicle becomes a state 11
			// object on the background list.
			if (this.type == 16)
				{
				if (other == level.hero &&
					(GameCanvas.keyState & 0x1000) != 0)
					{
					GameCanvas.keyState = 0;
					Soldier rider;
					if ((rider = (Soldier)other).riding)
						{
						return;
						}
					lastScoreTick = this.now;
					rider.resetToWalker();
					rider.walkerSprite = this;
					rider.walkerSprite.moveState = (byte)11;
					rider.walkerSprite.yOffset = -10;
					this.list = level.backgroundList;
					this.list.addChild(this, null);
					this.isStatic = false;
					this.side = 1;
					}
				return;
				}
			// Type 17 hurts for a fifth of the victim's maxHealth, 51 for 255.
			if (this.type == 17)
				{
				this.damage = other.maxHealth / 5;
				}
			// A prop touched by a shot lets the shot apply the hit.
			if (other.moveState == 3)
				{
				other.applyHit(this);
				return;
				}
			// Soldiers that are not riding and not spared as in the shot branch take contact
			// damage.
			if (other.moveState == 1 && this.damage > 0)
				{
				Soldier lc1;
				if (((lc1 = (Soldier)other).team != 3 ||
					GameEngine.gameMode == 1 ||
					other.side != level.hero.side) &&
					lc1.mode != 2 && !lc1.riding)
					{
					if (lc1.riding)
						{
						lc1.walkerSprite.takeDamage(-this.damage, false, this);
						}
					else
						{
						other.takeDamage(-this.damage, true, this);
						}
					if (((MovingObject)lc1).health == 0 && this.owner != null &&
						this.owner.moveState == 1)
						{
						level.creditKill(this.owner);
						}
					}
				return;
				}
			}
		else
			{
			// Pickups reward only the hero, then are removed and marked with health -2.
			if (this.moveState == 8)
				{
				Soldier lc;
				if ((lc = (Soldier)other) == level.hero)
					{
					int key;
					// The amount is read unsigned: a stored -56 means 200.
					if ((key = this.ammo) < 0)
						{
						key += 256;
						}
					lc.chaseTarget = null;
					System.out.println(key + "////////////////////********************//");
					// Types below 12: 0 restores full health; 5 repairs a ridden vehicle, pays the
					// default score if the vehicle is full, and on foot acts as 7; 7 turns form 2
					// back to form 0 with a hop, otherwise pays. The default adds the rewardTable
					// score and shows a pop-up for 10 or more; 6 and 10 give grenades, 15 by
					// default.
					if (this.type < 12)
						{
						switch (this.type)
							{
							case 0:
								((MovingObject)lc).health = ((MovingObject)lc).maxHealth;
								Game.canvas.effects[4].start();
								break;
							case 5:
								if (lc.riding)
									{
									System.out.println("combat vehicle added");
									if (((MovingObject)lc.walkerSprite).health ==
										((MovingObject)lc.walkerSprite).maxHealth)
										{
										score += rewardTable[this.type];
										if (rewardTable[this.type] > 0)
											{
											spawnPickup(this.worldX + this.halfWidth, this.worldY + (this.height >> 1), rewardTable[this.type], -10);
											}
										break;
										}
									((MovingObject)lc.walkerSprite).health = ((MovingObject)lc.walkerSprite).maxHealth;
									break;
									}
								System.out.println("The  combat vehicles petrol scores of awards");
							case 7:
								System.out.println("medicine ........");
								if (lc.type == 2)
									{
									level.hero.setForm(0);
									level.hero.hop(2048);
									break;
									}
							default:
								score += rewardTable[this.type];
								if (rewardTable[this.type] >= 10)
									{
									spawnPickup(this.worldX + this.halfWidth, this.worldY + (this.height >> 1), rewardTable[this.type], -10);
									}
								break;
							case 6:
							case 10:
								if (key == 0)
									{
									key = 15;
									}
								System.out.println("Reward  grenade");
								grenades += key;
								Game.canvas.effects[5].start();
								break;
							}
						Game.canvas.effects[4].start();
						}
					else if (this.type < 16 && lc.type != 2)
						{
						// Weapons (types 12 to 15), refused in form 2: the weapon id comes from
						// rewardTable with 50 rounds by default; the same weapon adds rounds and
						// another replaces them. Holding weapon 2 with 30 rounds, a type 13 pickup
						// with amount 0 gives 80. Nothing changes while GameEngine.pendingArm is
						// set.
						if (key == 0)
							{
							key = 50;
							}
						byte weapon = (byte)rewardTable[this.type];
						if (GameEngine.pendingArm == -1)
							{
							Game.canvas.effects[weapon - 1].start();
							if (weaponId == weapon)
								{
								arms += key;
								}
							else
								{
								arms = key;
								}
							weaponId = weapon;
							System.out.println("////***Arms:" + weapon);
							// While riding, the weapon is stored in the level, and takeDamage
							// hands savedWeapon and ammoCount back when the vehicle dies.
							if (lc.riding)
								{
								GameEngine lo = level;
								weaponId = weapon;
								lo.savedWeapon = weapon;
								level.ammoCount = arms;
								level.weaponType = 1;
								System.out.println("***/////weapon:" + weapon);
								}
							else
								{
								lc.setWeapon(weapon, arms);
								}
							}
						}
					remove();
					this.health = -2;
					}
				return;
				}
			// Vehicle (state 11): the hero boards it by touching it while airborne, no more than
			// 7773 units above it, at least 2000 ms after lastTimeStamp.
			if (this.moveState == 11)
				{
				if (other == level.hero && !other.onGround)
					{
					if (other.worldY - this.worldY > 7773)
						{
						return;
						}
					if (other.moveState == 1 && !this.dying)
						{
						Soldier lc;
						if (!(lc = (Soldier)other).riding &&
							this.now - this.lastTimeStamp >= 2000L)
							{
							lastScoreTick = this.now;
							lc.resetToWalker();
							this.animated = false;
							lc.walkerSprite = this;
							lc.walkerSprite.yOffset = -10;
							return;
							}
						return;
						}
					}
				}
			else
				{
				if (this.moveState == 12)
					{
					Soldier lc;
					// Boss charge: with hitState 3, charges left and worldY above 10000 it uses up
					// its charges, deals 50 unless the soldier is in mode 2, throws a surviving
					// target at twice the boss speed with the vertical direction reversed, and
					// spawns three debris.
					if ((lc = (Soldier)this).hitState == 3 && lc.hitCharges > 0 &&
						this.worldY > 10000)
						{
						lc.hitCharges = 0;
						Soldier lc1;
						if ((lc1 = (Soldier)other).mode != 2)
							{
							lc1.takeDamage(-50, true, this);
							}
						if (((MovingObject)lc1).health > 0)
							{
							lc1.velX = 2 * this.velX;
							((MovingObject)lc1).velY = -2 * this.velY;
							lc1.deathStage = 3;
							((MovingObject)lc1).onGround = false;
							spawnObjectEx(level, (byte)0, this.worldX, this.worldY, 0, 0, 3, 3, 255, false);
							spawnObjectEx(level, (byte)0, this.worldX, this.worldY, 0, 0, 3, 3, 255, false);
							spawnObjectEx(level, (byte)0, this.worldX, this.worldY, 0, 0, 3, 3, 255, false);
							}
						}
					return;
					}
				// Enemy touching a soldier: a grounded soldier on another segment is ignored; an
				// airborne one on another segment can still land slot 19 melee but takes nothing.
				if (this.moveState == 5 && other.moveState == 1)
					{
					Soldier lc = (Soldier)this;
					Soldier lc1;
					if (((MovingObject)(lc1 = (Soldier)other)).onGround && lc.nodeRef.param != lc1.nodeRef.param)
						{
						return;
						}
					// A soldier meleeing with weapon slot 19 deals 150 to enemies other than kind
					// 4 and bosses.
					if (other.meleeActive && lc1.weaponSlot == 19 &&
						lc.kind != 4 && !lc.isBoss)
						{
						takeDamage(-150, true, other);
						}
					if (lc.nodeRef.param != lc1.nodeRef.param)
						{
						return;
						}
					if (this.meleeActive && lc1.mode != 2)
						{
						if (lc1.riding)
							{
							lc1.walkerSprite.takeDamage(-this.damage, false, this);
							}
						else
							{
							// Kind 3 attacks miss while key bit 4 is held or when the soldier is
							// behind the enemy's facing; otherwise they strip the weapon and
							// switch the soldier to form 2, while a soldier already in form 2
							// takes damage instead.
							if (lc.moveState == 5 && lc.kind == 3)
								{
								if ((GameCanvas.keyState & 4) != 0)
									{
									return;
									}
								if (this.facing == 2 && ((MovingObject)lc1).worldX > ((MovingObject)lc).worldX ||
									this.facing == 5 && ((MovingObject)lc1).worldX < ((MovingObject)lc).worldX)
									{
									return;
									}
								}
							if (lc.kind == 3 && lc1.type != 2)
								{
								lc1.prevType = lc1.type;
								lc1.setWeapon((byte)0, -1);
								lc1.setForm(2);
								lc1.hop(2048);
								}
							else
								{
								other.takeDamage(-this.damage, true, this);
								}
							}
						}
					((MovingObject)lc1).blockedFacing = -1;
					this.blockedFacing = -1;
					// A soldier facing into the enemy is pinned in that direction, so move cancels
					// its horizontal step.
					if (((MovingObject)lc1).worldX <= this.worldX && lc1.facing == 5 ||
						((MovingObject)lc1).worldX >= this.worldX && lc1.facing == 2)
						{
						((MovingObject)lc1).blockedFacing = lc1.facing;
						}
					switch (lc.kind)
						{
						// Kind 4 moves the soldier's pending bonus into rescued.
						case 4:
							this.rescuedFlag = true;
							if (lc1.bonusPending > 0)
								{
								rescued += lc1.bonusPending;
								lc1.bonusPending = 0;
								}
							System.out.println(rescued + "_____________playerRenzhi");
							return;
						// Kinds 6, 8 and 10 crush a grounded, unspared soldier standing fully
						// within their width for 1000 damage.
						case 6:
						case 8:
						case 10:
							if (!lc1.riding && lc1.mode != 2 &&
								other.worldX - other.halfWidth > ((MovingObject)lc).worldX - ((MovingObject)lc).halfWidth &&
								other.worldX + other.halfWidth < ((MovingObject)lc).worldX + ((MovingObject)lc).halfWidth &&
								other.onGround &&
								(lc1.team != 3 || GameEngine.gameMode == 1 || other.side != level.hero.side) &&
								lc1.mode != 2 && ((MovingObject)lc1).onGround)
								{
								other.takeDamage(-1000, true, this);
								return;
								}
							break;
						// Any other kind takes 1000 damage from a riding soldier while it is
						// grounded.
						default:
							if (lc1.riding && this.onGround)
								{
								takeDamage(-1000, true, lc1);
								}
							break;
						}
					}
				}
			}
		}

	/**
	 * Replays lf's last movement from prevX, prevY in steps of about one cell and reports whether
	 * this object is hit sooner than lf's recorded best distance. Moving 30000 units right across
	 * one cell boundary with 24576-unit cells gives 2 steps of 15000. lf's position is restored
	 * afterwards, but its box stays at the last sample.
	 */
	private boolean sweepTo(MovingObject lf)
		{
		int sx = lf.worldX;
		int sy = lf.worldY;
		int x1 = lf.prevX;
		int y1 = lf.prevY;
		int x2 = lf.worldX;
		int y2 = lf.worldY;
		int vx = x2 - x1;
		int vy = y2 - y1;
		if (vx > 0)
			{
			x1 += lf.width;
			x2 += lf.width;
			}
		int xSteps = (x1 / tileWidth) - (x2 / tileWidth);
		int ySteps = (y1 / tileHeight) - (y2 / tileHeight);
		xSteps = abs(xSteps) + 1;
		ySteps = abs(ySteps) + 1;
		int steps = xSteps > ySteps ? xSteps : ySteps;
		int xStep = (x2 - x1) / steps;
		int yStep = vy / steps;
		int cx = x1;
		int cy = y1;
		boolean hit = false;
		for(int j = 0; j <= steps && !hit; j++)
			{
			cx += xStep;
			cy += yStep;
			lf.worldX = cx;
			lf.worldY = cy;
			lf.updateBox(false, false, false);
			if (overlaps(lf))
				{
				hit = true;
				}
			}
		lf.worldX = sx;
		lf.worldY = sy;
		// Distance covered before the hitting step, compared with the best so far; the hit is
		// rejected when neither axis is shorter.
		xSteps = abs(cx - x1 - xStep);
		ySteps = abs(cy - y1 - yStep);
		if (xSteps >= lf.lastDistX &&
			ySteps >= lf.lastDistY)
			{
			return false;
			}
		lf.lastDistX = xSteps;
		lf.lastDistY = ySteps;
		return true;
		}

	/**
	 * Builds the collision box in fixed point. With useOriginAsBase the box spans both the
	 * previous and current positions, covering the whole path; otherwise it covers only the
	 * current one. Animated objects use the primary boxes (includeExtended) or alternate boxes,
	 * others width and height; prevX 10240, worldX 20480 and width 6144 give 10240 to 26624.
	 */
	private void updateBox(boolean useOriginAsBase, boolean useAnimation, boolean includeExtended)
		{
		int l = 0;
		int r = 0;
		int t = 0;
		int b = 0;
		if (useOriginAsBase)
			{
			if (useAnimation)
				{
				if (includeExtended)
					{
					l += (getBoxValue(0) << 10);
					r += (getBoxValue(2) << 10);
					t -= (getBoxValue(3) << 10);
					b -= (getBoxValue(1) << 10);
					}
				else
					{
					l += (getCValue(0) << 10);
					r += (getCValue(2) << 10);
					t -= (getCValue(3) << 10);
					b -= (getCValue(1) << 10);
					}
				}
			else
				{
				r = this.width;
				b = this.height;
				}
			if (this.prevX > this.worldX)
				{
				this.boxLeft = this.worldX + l;
				this.boxRight = this.prevX + r;
				}
			else
				{
				this.boxLeft = this.prevX + l;
				this.boxRight = this.worldX + r;
				}
			if (this.prevY > this.worldY)
				{
				this.boxTop = this.worldY + t;
				this.boxBottom = this.prevY + b;
				}
			else
				{
				this.boxTop = this.prevY + t;
				this.boxBottom = this.worldY + b;
				}
			}
		else
			{
			if (useAnimation)
				{
				l += (getCValue(0) << 10);
				r += (getCValue(2) << 10);
				t -= (getCValue(3) << 10);
				b -= (getCValue(1) << 10);
				}
			else
				{
				r = this.width;
				b = this.height;
				}
			this.boxLeft = this.worldX + l;
			this.boxRight = this.worldX + r;
			this.boxTop = this.worldY + t;
			this.boxBottom = this.worldY + b;
			}
		}

	/**
	 * Comparisons are strict, so boxes that only share an edge do not overlap, and an argument
	 * with zero width overlaps nothing.
	 */
	public boolean overlaps(MovingObject protagonist)
		{
		if (protagonist.boxLeft < this.boxRight &&
			protagonist.boxRight > this.boxLeft &&
			protagonist.boxTop < this.boxBottom &&
			protagonist.boxBottom > this.boxTop &&
			protagonist.boxLeft != protagonist.boxRight)
			{
			return true;
			}
		return false;
		}

	public static final int abs(int value)
		{
		if (value < 0)
			{
			return -value;
			}
		return value;
		}

	/**
	 * Ends a shot: plays the end animation (animTable entry 3 for facing 1 or 4, else entry 2)
	 * without looping, plays the hit sound once and stops it. hasFired then lets tick remove it
	 * when that animation finishes.
	 */
	private void deactivate()
		{
		int nextState = 2;
		if (this.facing == 1 ||
			this.facing == 4)
			{
			nextState = 3;
			}
		setAnimation(animTable[(this.typeIndex << 2) + nextState], this.facing, false, false);
		if (!this.hasFired && this.soundSlot >= 0)
			{
			bulletIndex %= 2;
			System.out.println("askToBullet---------------------------sadfasd");
			Game.canvas.sounds[this.soundSlot][bulletIndex].start();
			bulletIndex++;
			}
		// Lingering shots keep their damage; see resetDamage.
		if (this.resetDamage)
			{
			this.damage = 0;
			}
		this.verticalSpeed = 0;
		this.steerX = 0;
		this.velY = 0;
		this.velX = 0;
		this.hasFired = true;
		}

	/**
	 * Advances the object one frame by moveState; each branch moves it, runs its lifetime and
	 * removes it when done. Any exception logs the object's state and removes it.
	 */
	public void tick()
		{
		try
			{
			if (this.side == 0)
				{
				this.now = level.realTime;
				}
			else
				{
				this.now = level.slowedTime;
				}
			// Ends the 100 ms window during which takeDamage ignores further hits.
			if (this.recentlyHurt && this.now - this.hurtTime > 100L)
				{
				this.recentlyHurt = false;
				}
			if (this.moveState == 3)
				{
				if (this.side == 0)
					{
					this.now = level.realTime;
					}
				else
					{
					this.now = level.slowedTime;
					}
				if (this.owner != null)
					{
					this.owner.hasRider = true;
					}
				// beam shots stay attached to the shooter's aim point
				if (this.typeIndex == 2 ||
					this.typeIndex == 4)
					{
					// Beam shots follow the owner's aim point; steerX 1 keeps them almost still
					// while move runs their collisions.
					this.steerX = 1;
					int tx = ((Soldier)this.owner).aimX << 10;
					int ty = ((Soldier)this.owner).aimY << 10;
					if (this.animDone)
						{
						remove();
						}
					if (this.targetX != tx && this.targetY != ty && this.animDone)
						{
						this.targetX = tx;
						this.targetY = ty;
						if (this.facing == 2)
							{
							this.targetX = -this.targetX;
							}
						}
					this.worldX = this.targetX + this.owner.worldX;
					this.worldY = this.targetY + this.owner.worldY;
					}
				move(this.steerX, this.verticalSpeed);
				// healthDelta is the shot's ttlTable entry, so health counts down its life. The
				// shot dies when it leaves the camera or view, reaches the bottom, reaches the
				// left edge while flying level, or was clamped by move (outOfBounds).
				this.health += this.healthDelta;
				if (this.worldX <= 0 && this.verticalSpeed == 0 || this.worldY <= 0 ||
					this.worldX < level.cameraLeft || this.worldX > level.cameraRight ||
					this.worldX >= viewRight || this.outOfBounds)
					{
					this.health = 0;
					remove();
					}
				// Homing shot: tx and ty are pixel offsets to the hero, ty positive when the shot
				// is above. Within 48 pixels sideways it dives when more than 48 above, glides at
				// 3000 when 38 to 48 above and over 16 aside, and otherwise falls; farther out it
				// glides while health exceeds a quarter of maxHealth. 20 pixels left of and 60
				// above the hero, it dives at -4000.
				if (this.typeIndex == 15)
					{
					int tx = ((MovingObject)level.hero).worldX - this.worldX >> 10;
					int ty = -(level.hero.worldY - this.worldY) >> 10;
					this.facing = (byte)(tx > 0 ? 5 : 2);
					if (this.animState[1] != 0)
						{
						if (abs(tx) < 48)
							{
							if (ty > 48)
								{
								if (this.animState[1] != animTable[(this.typeIndex << 2) + 1])
									{
									setAnimation(animTable[(this.typeIndex << 2) + 1], this.facing, true, true);
									}
								this.steerX = 0;
								this.verticalSpeed = -4000;
								}
							else if (ty > 38 && abs(tx) > 16)
								{
								this.gravityOn = false;
								if (this.animState[1] != animTable[this.typeIndex << 2])
									{
									setAnimation(animTable[this.typeIndex << 2], this.facing, true, true);
									}
								this.steerX = 3000;
								this.verticalSpeed = 0;
								}
							else
								{
								this.gravityOn = true;
								if (this.animState[1] != animTable[(this.typeIndex << 2) + 1])
									{
									setAnimation(animTable[(this.typeIndex << 2) + 1], this.facing, true, true);
									}
								}
							}
						else if (this.health > this.maxHealth / 4)
							{
							this.gravityOn = false;
							if (this.animState[1] != animTable[this.typeIndex << 2])
								{
								setAnimation(animTable[this.typeIndex << 2], this.facing, true, true);
								}
							this.steerX = 3000;
							this.verticalSpeed = 0;
							}
						else
							{
							this.gravityOn = true;
							if (this.animState[1] != animTable[(this.typeIndex << 2) + 1])
								{
								setAnimation(animTable[(this.typeIndex << 2) + 1], this.facing, true, true);
								}
							}
						}
					// Turns the horizontal speed toward the hero.
					if (tx > 0)
						{
						this.steerX = abs(this.steerX);
						}
					else
						{
						this.steerX = -abs(this.steerX);
						}
					}
				// Chasing shots switch to their entry-1 animation with gravity when the hero is
				// within 35 pixels sideways and 50 vertically while the shot is over 40 pixels
				// from its owner, or, except kind 15, when the hero is over 120 pixels away.
				if (this.chaseReady && this.health > 0 && !this.hasFired &&
					this.animState[1] != animTable[(this.typeIndex << 2) + 1])
					{
					int tx = ((MovingObject)level.hero).worldX - this.worldX >> 10;
					int ty = level.hero.worldY - this.worldY >> 10;
					int ox = this.owner.worldX - this.worldX >> 10;
					if (Math.abs(tx) < 35 && abs(ox) > 40 && abs(ty) < 50 ||
						this.typeIndex != 15 && Math.abs(tx) > 120)
						{
						this.gravityOn = true;
						setAnimation(animTable[(this.typeIndex << 2) + 1], this.facing, true, true);
						}
					}
				else if (this.attackMode && this.health > 0 && !this.hasFired)
					{
					int tx;
					// Attack shots do the same once their grounded owner is over 80 pixels away.
					if (this.animState[1] != animTable[(this.typeIndex << 2) + 1] &&
						!this.owner.inAir &&
						Math.abs(tx = this.owner.worldX - this.worldX >> 10) > 80)
						{
						this.gravityOn = true;
						setAnimation(animTable[(this.typeIndex << 2) + 1], this.facing, true, true);
						}
					}
				if (this.animated && this.animDone && this.hasFired)
					{
					remove();
					}
				// A live shot clear of tiles ends on landing if stopOnGround is set, or when its
				// animation does not loop; an expired or wall-touching shot ends too, kind 4 being
				// removed without an end animation.
				if (this.health > 0 && !this.touchingTile)
					{
					if (this.onGround && this.stopOnGround)
						{
						deactivate();
						return;
						}
					if (this.animated && !this.loopMode)
						{
						deactivate();
						return;
						}
					return;
					}
				if (this.typeIndex != 4)
					{
					deactivate();
					return;
					}
				remove();
				return;
				}
			if (this.moveState == 8)
				{
				// In game mode 1 a pickup first moves as side 0 without gravity, so move checks it
				// against the item list, then as side 1 against the terrain list with its real
				// speed.
				if (GameEngine.gameMode == 1)
					{
					this.gravityOn = false;
					int vx = this.velX;
					int vy = this.velY;
					this.side = 0;
					move(0, 0);
					this.gravityOn = true;
					this.side = 1;
					move(vx, vy);
					}
				else
					{
					move(this.velX, this.velY);
					}
				// A grounded pickup stops sliding.
				if (this.onGround)
					{
					this.velX = 0;
					return;
					}
				return;
				}
			if (this.moveState == 10)
				{
				this.landed = true;
				// In game mode 1 these props stay still.
				if (GameEngine.gameMode == 1)
					{
					return;
					}
				move(this.velX, this.velY);
				if (this.onGround)
					{
					this.velX = 0;
					return;
					}
				return;
				}
			if (this.moveState == 7)
				{
				// Bosses repeat their sound each tick once hasFired is set.
				if (this.isBoss && this.hasFired)
					{
					bulletIndex %= 2;
					Game.canvas.sounds[this.soundSlot][bulletIndex].start();
					bulletIndex++;
					}
				if (this.type == 19)
					{
					// When animation 1 of unit 19 ends, the level is completed.
					if (this.animState[1] == 1 && this.animDone)
						{
						level.checkStage();
						GameEngine.levelComplete = true;
						}
					}
				// Type 4 reuses gravityAccel as a stage counter. While it is below 2 the object
				// steers toward the point 49152 units (48 pixels) above the hero's top, changing
				// speed by 150 sideways and 100 vertically, capped at 2048 and 200. Ticks spent up
				// to 1000 units above that point and within 26000 sideways raise the counter, and
				// at 2 the effect fires at its centre; from then on it accelerates right and up.
				if (this.type == 4)
					{
					int vx = 0;
					int vy = 0;
					int dy = 0;
					int dx = Integer.MAX_VALUE;
					MovingObject target;
					if ((target = level.hero) != null && this.gravityAccel < 2)
						{
						int top = target.worldY + target.height;
						dy = this.worldY - top;
						dx = this.worldX + this.halfWidth - (target.worldX + target.halfWidth);
						if (distanceBetween(this, target) > 10000 || dy != 49152)
							{
							if (dy < 49152)
								{
								vy = 100;
								}
							else if (dy > 49152)
								{
								vy = -100;
								}
							if (this.worldX < target.worldX)
								{
								vx = 150;
								}
							else
								{
								vx = -150;
								}
							}
						}
					if (this.gravityAccel >= 2)
						{
						vx = 150;
						vy = 100;
						}
					int next_vx = this.velX + vx;
					int next_vy = this.velY + vy;
					if (next_vx < -2048)
						{
						next_vx = -2048;
						}
					if (next_vx > 2048)
						{
						next_vx = 2048;
						}
					if (next_vy < -200)
						{
						next_vy = -200;
						}
					if (next_vy > 200)
						{
						next_vy = 200;
						}
					this.onGround = true;
					move(next_vx, next_vy);
					this.velX = next_vx;
					this.velY = next_vy;
					if (this.worldX >= level.cameraRight && this.gravityAccel > 6)
						{
						remove();
						}
					if (dy < 50152 && dy > 49152 && abs(dx) < 26000)
						{
						this.gravityAccel++;
						if (this.gravityAccel == 2 && this.effect != null)
							{
							this.effect.timer = 0;
							this.effect.duration = this.worldX + this.halfWidth;
							this.effect.timeLeft = this.worldY + this.height / 2;
							this.effect.sprite = null;
							this.effect.activate();
							this.effect = null;
							}
						}
					// rand(3) is 0 one tick in three, so an object moving right trails debris
					// behind it.
					if (this.velX > 0 && rand(3) == 0)
						{
						spawnObject(level, (byte)2, this.worldX - 6000, this.worldY + (this.height >> 1) + 9000, -1300, 1000, 0, 0, 255);
						}
					// Toggles blink every 50 ms.
					if (this.now - this.lastTimeStamp > 50L)
						{
						this.lastTimeStamp = this.now;
						this.blink = !this.blink;
						}
					return;
					}
				if (this.type != 23)
					{
					move(this.velX, this.velY);
					}
				// Type 3 sweeps ammo 1, 2, ..., 5, 4, ..., 0 and back, reversing stepDelta at each
				// end.
				if (this.type == 3)
					{
					this.ammo += this.stepDelta;
					if (this.ammo == 0)
						{
						this.stepDelta = 1;
						return;
						}
					if (this.ammo == 5)
						{
						this.stepDelta = -1;
						return;
						}
					return;
					}
				// Type 1 lights its fuse when it enters the camera span; from 3 to 5 seconds later
				// it flashes every twice cooldown ms (300 ms with the placing constructor's 150),
				// then is removed.
				if (this.type == 1 && !this.dying)
					{
					if (this.fuseLit)
						{
						if (this.now - this.fuseStart > 3000L)
							{
							if (this.now - this.lastFuseHit > this.cooldown << 1)
								{
								this.lastFuseHit = this.now;
								flagHit();
								}
							if (this.now - this.fuseStart > 5000L)
								{
								this.fuseLit = false;
								remove();
								return;
								}
							}
						return;
						}
					if (this.worldX > level.cameraLeft &&
						this.worldX < level.cameraRight)
						{
						this.fuseStart = this.now;
						this.fuseLit = true;
						return;
						}
					}
				return;
				}
			// Falling debris moves until grounded or stopped, then is removed; destroy replaces it
			// with a new piece.
			if (this.moveState == 6)
				{
				move(this.velX, this.velY);
				if (!this.onGround && (this.velX != 0 || this.velY != 0))
					{
					return;
					}
				remove();
				return;
				}
			if (this.moveState == 2)
				{
				// Particles fade by their colour deltas, lose healthDelta each tick and are
				// removed at zero; with spawnParticles' values health 255 falling by 30 goes below
				// zero on the 9th tick. They move at half speed.
				this.colorR += this.colorDeltaR;
				this.colorG += this.colorDeltaG;
				this.colorB += this.colorDeltaB;
				this.health += this.healthDelta;
				if (this.health <= 0)
					{
					this.health = 0;
					remove();
					}
				move(this.velX / 2, this.velY / 2);
				return;
				}
			// Muzzle flashes are handled by render, which draws them once and removes them.
			if (this.moveState == 14)
				{
				return;
				}
			if (this.moveState == 4)
				{
				// Debris moves in a straight line with no tile or collision checks; spawn mode 2
				// quarters its horizontal speed every tick, so only the first step is full.
				this.worldX += this.velX;
				this.worldY += this.velY;
				if (this.spawnMode == 2)
					{
					this.velX /= 4;
					}
				return;
				}
			if (this.moveState == 13 || this.moveState == 15)
				{
				// Pop-ups drift by velY and are removed when their health runs out.
				move(0, this.velY);
				this.health += this.healthDelta;
				if (this.health <= 0)
					{
					remove();
					return;
					}
				return;
				}
			if (this.moveState == 11)
				{
				// A wrecked vehicle falls until it lands, then holds still; with gravity off it
				// only runs move(0, 0) for its collisions. It is removed once its death animation
				// ends.
				if (this.health <= 0)
					{
					this.animated = true;
					this.gravityOn = true;
					}
				if (this.gravityOn)
					{
					move(this.velX, this.velY);
					if (this.onGround)
						{
						this.gravityOn = false;
						this.velY = 0;
						this.velX = 0;
						}
					}
				else
					{
					move(0, 0);
					}
				if (this.hasFired && this.animDone)
					{
					remove();
					}
				if (this.dying)
					{
					return;
					}
				return;
				}
			if (this.moveState != 9)
				{
				// Remaining states other than 9 still run move for gravity, tiles and collisions.
				move(0, 0);
				return;
				}
			// Wave objects with other spawn modes move under gravity and are removed on landing or
			// when their vertical speed stops.
			if (this.spawnMode != 0 && this.spawnMode != 1)
				{
				move(this.velX, this.velY);
				if (!this.onGround && this.velY != 0)
					{
					return;
					}
				remove();
				return;
				}
			// Modes 0 and 1 move straight without move and are removed when off the map columns,
			// at row 0 or below, left of the camera, or once velY is 0.
			this.worldX += this.velX;
			this.worldY += this.velY;
			int tx = this.worldX / tileWidth;
			int ty = this.worldY / tileHeight;
			if (tx < 0 || this.worldX <= 0 || tx >= level.mapCols - 1 ||
				ty <= 0 || this.velY == 0 || this.worldX < level.cameraLeft)
				{
				remove();
				return;
				}
			short tile;
			// Only platform tiles stop them, and only below the slopeTable surface; on the
			// column's ground row, or in mode 0, they snap to the surface and are removed.
			if (ty >= level.mapRows || (tile = tileMap[tx][ty]) <= 0 || !platformTiles[tile])
				{
				return;
				}
			byte shape = tileShapes[tile];
			int ox = this.worldX - tx * tileWidth >> 10;
			int oy;
			if ((oy = this.worldY - ty * tileHeight) >= slopeTable[shape][ox])
				{
				return;
				}
			if (groundRows[tx] == ty || this.spawnMode == 0)
				{
				this.worldY = slopeTable[shape][ox] + ty * tileHeight;
				remove();
				}
			return;
			}
		catch (Exception e)
			{
			// Logs the failing object's state and drops it, so the exception does not propagate
			// out of tick.
			System.out.println("Error in MO/tick : ");
			e.printStackTrace();
			System.out.println("mo_type=" + this.moveState);
			System.out.println("frame=" + this.type);
			System.out.println("type=" + this.typeIndex);
			remove();
			return;
			}
		}

	/**
	 * Moves the object by vx, vy in fixed point for one tick: handles falling out of the world,
	 * adds gravity, slows off-side objects, sweeps through tiles, keeps the hero inside the
	 * camera, updates facing, runs collisions and refreshes nodeRef.
	 */
	public final void move(int vx, int vy)
		{
		// Objects with no health can only fall.
		if (this.health <= 0)
			{
			vx = 0;
			}
		// Objects whose centre has dropped below the world bottom are removed. The player loses a
		// life instead, only once, while respawnPending is false.
		if (this.worldY + (this.height >> 1) >= 0 &&
			(this != level.hero ||
			this.worldY + (this.height >> 1) >= level.levelMap.minY << 10))
			{
			// While the hero stands and is not dropping its spot and facing are saved; once it is
			// above that spot, lastDir records which way it drifted.
			if (this == level.hero)
				{
				if (this.onGround && !level.hero.dropping)
					{
					this.lastX = this.worldX;
					this.lastY = this.worldY;
					this.lastDir = this.facing;
					}
				else if (this.worldY > this.lastY)
					{
					if (this.worldX > this.lastX)
						{
						this.lastDir = 5;
						}
					else if (this.worldX < this.lastX)
						{
						this.lastDir = 2;
						}
					}
				}
			}
		else if (this.moveState != 12)
			{
			// A hero with lives left loses its health and starts a respawn only while none is
			// pending, and a ridden vehicle is removed too. Other objects, and a hero with no
			// lives, are removed; bosses in state 12 are left alone.
			if (this == level.hero && level.hero.lives != 0)
				{
				if (!level.respawnPending)
					{
					this.health = 0;
					level.respawnPending = true;
					level.respawnTime = this.now;
					if (level.hero.riding)
						{
						level.hero.walkerSprite.remove();
						level.hero.riding = false;
						return;
						}
					}
				}
			else
				{
				remove();
				}
			return;
			}
		if (this.gravityOn)
			{
			// Gravity per move is a quarter of gravityAccel for pickups and for shots whose owner
			// is airborne. Falling speed is capped at -15360, 15 pixels per tick; with 3000 from
			// rest it reaches the cap on the 6th tick, -18000 being clipped.
			if (this.owner != null && this.owner.inAir || this.moveState == 8)
				{
				if ((vy -= this.gravityAccel >> 2) < -15360)
					{
					vy = -15360;
					}
				}
			else if ((vy -= this.gravityAccel) < -15360)
				{
				vy = -15360;
				}
			}
		Focus targetList;
		// Side 1 objects test against the terrain list and others against the item list; type 22
		// props on side 1 use the bullet list.
		if (this.side == 1)
			{
			targetList = level.terrainList;
			}
		else
			{
			targetList = level.itemList;
			}
		if (this.side == 1 && this.moveState == 7 && this.type == 22)
			{
			targetList = level.bulletList;
			}
		if (this.side == 1 && this.moveState == 12 && ((Soldier)this).kind == 24)
			{
			targetList = level.terrainList;
			}
		// Whether the object started grounded without moving up, for the landed test at the end.
		boolean started = vy > 0 ? false : this.onGround;
		Focus tiles = targetList;
		int vertical = vy;
		int horizontal = vx;
		// While a full-speed side is set, every object on the other side moves at one third of its
		// speed.
		if (level.fullSpeedSide != -1 && this.side != level.fullSpeedSide)
			{
			horizontal /= 3;
			vertical /= 3;
			}
		this.prevX = this.worldX;
		this.prevY = this.worldY;
		this.velX = horizontal;
		this.velY = vertical;
		// A falling shot keeps its accumulated speed for the next tick through verticalSpeed.
		if (this.gravityOn && this.moveState == 3)
			{
			this.verticalSpeed = this.velY;
			}
		this.worldX += this.velX;
		this.worldY += this.velY;
		if (!this.ignoresTiles)
			{
			int startX = this.prevX;
			int startY = this.prevY;
			int nextX = this.worldX;
			int dx = this.velX;
			int dy = this.velY;
			int left = 0;
			int right = viewRight;
			// The player soldier is held between leftLimit and rightLimit and anything else
			// between 0 and viewRight; clamping sets outOfBounds. nextX -2048 with left 0 moves
			// nextX to 0 and adds 2048 to dx; at the right edge only dx is trimmed.
			if (this.side == 0 && this.moveState == 1)
				{
				left = leftLimit;
				right = rightLimit;
				}
			int overflow;
			if ((overflow = nextX - left) < 0)
				{
				nextX -= overflow;
				dx -= overflow;
				this.outOfBounds = true;
				}
			if ((overflow = right - nextX) < 0)
				{
				dx += overflow;
				this.outOfBounds = true;
				}
			// Moving up ends ground contact; a grounded object probes twice as far down, so a
			// surface that drops away beneath it is still found.
			if (dy > 0)
				{
				this.onGround = false;
				}
			else if (this.onGround)
				{
				dy <<= 1;
				}
			int sx = startX;
			int sy = startY;
			int fy = floorY;
			// Step size is half a world cell. Example: tileWidth 24576 gives a divisor of 12288,
			// so dx of 30000 or -30000 makes 30000/12288 + 2 = 4 steps.
			int divisor = tileWidth / 2;
			int xSteps = abs(dx) / divisor + 2;
			int ySteps = abs(dy) / divisor + 2;
			int steps = xSteps;
			if (ySteps > steps)
				{
				steps = ySteps;
				}
			int sdx = dx / steps;
			int sdy = dy / steps;
			this.touchingTile = false;
			// If the first horizontal step enters a solid tile, or a column outside the map,
			// horizontal motion is dropped for the whole sweep.
			if (sdx != 0)
				{
				int gx = (sx + sdx) / tileWidth;
				int gy;
				if ((gy = sy / tileHeight) >= 0 && gx < tileMap.length && gx >= 0)
					{
					short tile;
					if (sy < fy && (tile = tileMap[gx][gy]) != -1 && solidTiles[tile])
						{
						sdx = 0;
						this.touchingTile = true;
						}
					}
				else
					{
					sdx = 0;
					this.touchingTile = true;
					}
				}
			// The cast fails for plain objects and the exception is ignored; a kind 4 soldier in
			// animation 1 whose sideways move is blocked is removed.
			try
				{
				Soldier lc;
				if ((lc = (Soldier)this).kind == 4 && horizontal != 0 && sdx == 0)
					{
					if (this.animState[1] == 1)
						{
						remove();
						System.out.println("111111move--------\u4eba\u8d28\u6b7b\u4ea1");
						}
					}
				}
			catch (Exception e)
				{
				}
			int slope = 0;
			int startSy = startY;
			boolean collided = false;
			// beam shots stop at the first tile they touch
			boolean stopOnHit = false;
			if (this.moveState == 3 &&
				(this.typeIndex == 2 ||
				this.typeIndex == 4))
				{
				stopOnHit = true;
				}
			// Level or downward sweep, one step at a time. On the ground row a tile lands the
			// object from any height once the step reaches the slope surface; other platform tiles
			// land it only if the move started on or above the surface, so they can be passed from
			// below. A solid tile undoes the step, stops horizontal motion and shortens the sweep
			// by one step, and beam shots end the sweep at the first contact.
			if (dy <= 0)
				{
				for(int i = 0; i < steps && !collided; i++)
					{
					sx += sdx;
					sy += sdy;
					int gx = sx / tileWidth;
					int gy = sy / tileHeight;
					int tilePixelX = gx * tileWidth;
					int tilePixelY = gy * tileHeight;
					int ox = sx - tilePixelX >> 10;
					int oy = sy - tilePixelY;
					// Tile tests run only from row 1 up to below floorY and inside the map
					// columns.
					if (sy < fy && sy >= tileHeight && gx < tileMap.length && gx >= 0)
						{
						short tile = tileMap[gx][gy];
						if (gy == groundRows[gx] && tile != -1)
							{
							byte shape;
							if ((shape = tileShapes[tile]) != -1)
								{
								slope = slopeTable[shape][ox];
								}
							if (oy <= slope && dy <= 0)
								{
								sy = slope + tilePixelY;
								this.onGround = true;
								if (stopOnHit)
									{
									collided = true;
									}
								}
							}
						else if (tile != -1)
							{
							if (platformTiles[tile] && dy <= 0)
								{
								byte shape;
								if ((shape = tileShapes[tile]) != -1)
									{
									slope = slopeTable[shape][ox] - 1;
									}
								if (oy <= slope && dy <= 0 && startSy >= tilePixelY + slope)
									{
									sy = slope + tilePixelY;
									this.onGround = true;
									if (stopOnHit)
										{
										collided = true;
										}
									}
								}
							else
								{
								this.onGround = false;
								}
							if (solidTiles[tile])
								{
								sx -= sdx;
								sy -= sdy;
								sdx = 0;
								this.touchingTile = true;
								if (stopOnHit)
									{
									collided = true;
									}
								else
									{
									sdx = 0;
									steps--;
									}
								}
							}
						else
							{
							this.onGround = false;
							}
						}
					}
				}
			else
				{
				// Upward sweep: only solid tiles block, so platforms are passed.
				for(int i = 0; i < steps && !collided; i++)
					{
					sx += sdx;
					sy += sdy;
					int gx = sx / tileWidth;
					int gy = sy / tileHeight;
					short tile;
					if (sy < fy && gx < tileMap.length &&
						gy < tileMap[gx].length &&
						(tile = tileMap[gx][gy]) != -1 && solidTiles[tile])
						{
						sx -= sdx;
						sy -= sdy;
						sdx = 0;
						this.touchingTile = true;
						if (stopOnHit)
							{
							collided = true;
							}
						else
							{
							sdx = 0;
							steps--;
							}
						}
					}
				}
			if (this.moveState == 3 &&
				(this.gravityOn || this.verticalSpeed != 0) && this.owner != level.hero)
				{
				// An enemy lobbed shot falling 16 units or more above the player's last grounded
				// height ignores the sweep result and keeps falling.
				if (this.worldY - level.hero.lastY >= 16384)
					{
					this.onGround = false;
					}
				else
					{
					dx = sx - startX;
					dy = sy - startY;
					}
				}
			else if (this == level.hero && level.hero.dropping &&
				this.worldY - this.lastY > 24576)
				{
				// A dropping hero more than 24576 units above its last grounded y ignores the
				// sweep and keeps its full move.
				this.onGround = false;
				}
			else
				{
				// Otherwise the sweep result becomes the move, and the hero stops dropping.
				if (this == level.hero)
					{
					level.hero.dropping = false;
					}
				dx = sx - startX;
				dy = sy - startY;
				}
			this.velX = dx;
			this.velY = dy;
			// Holding key bit 4 keeps the hero from moving sideways, while velX still records the
			// swept speed.
			if (this == level.hero && (GameCanvas.keyState & 4) != 0)
				{
				dx = 0;
				}
			this.worldX = this.prevX + dx;
			// Unless freeRoam is set, a hero step that would cross the camera edge in its
			// direction of travel, or pass the map width, is undone; riding uses half the
			// half-width, so 8192 becomes 4096.
			if (this == level.hero && !level.hero.freeRoam)
				{
				int half = this.halfWidth;
				if (level.hero.riding)
					{
					half = this.halfWidth >> 1;
					}
				if (dx < 0 && this.worldX - half < level.cameraLeft ||
					this.worldX + half > level.cameraRight && dx > 0 ||
					this.worldX + half >> 10 >= level.levelMap.mapWidth)
					{
					this.worldX = this.prevX;
					}
				}
			if (this.velX > 0)
				{
				this.facing = 5;
				}
			else if (this.velX < 0)
				{
				this.facing = 2;
				}
			// Facing equal to blockedFacing means applyHit pinned this object against another, so
			// horizontal movement is cancelled.
			if (this.facing == this.blockedFacing)
				{
				this.worldX = this.prevX;
				this.wallSnap = true;
				}
			else
				{
				this.wallSnap = false;
				}
			this.worldY = this.prevY + dy;
			// A hero that did not move vertically while airborne is lifted by twice scrollBase,
			// with prevY moved along.
			if (this == level.hero &&
				this.worldY == this.prevY &&
				!this.onGround)
				{
				this.prevY = (this.worldY += scrollBase << 1);
				}
			int col;
			// Collisions run only for active objects overlapping the camera and the map's scroll
			// window; enemy homing shots are also checked against the bullet list so they can meet
			// other shots.
			if (this.active && this.worldX + this.width > level.cameraLeft &&
				this.worldX - this.width < level.cameraRight &&
				(col = this.worldX >> 10) + (this.width >> 10) > level.levelMap.scrollX &&
				col - (this.width >> 10) < level.levelMap.scrollX + level.levelMap.viewWidth)
				{
				if (this.moveState == 3 &&
					this.side == 1 &&
					this.typeIndex == 15)
					{
					updateCollisions(level.bulletList);
					}
				updateCollisions(tiles);
				resolveOverlaps(tiles);
				}
			}
		int col;
		// Kind 24 bosses in view are checked here as well, including when they skip tiles.
		if (this.moveState == 12 && this.active && ((Soldier)this).kind == 24 &&
			this.worldX + this.width > level.cameraLeft &&
			this.worldX - this.width < level.cameraRight &&
			(col = this.worldX >> 10) + (this.width >> 10) > level.levelMap.scrollX &&
			col - (this.width >> 10) < level.levelMap.scrollX + level.levelMap.viewWidth)
			{
			updateCollisions(tiles);
			resolveOverlaps(tiles);
			}
		// landed holds only on the move that turns a start that was not grounded into ground
		// contact.
		this.landed = !started && this.onGround;
		if (this.worldX - this.prevX > 0)
			{
			this.facing = 5;
			}
		else if (this.prevX - this.worldX > 0)
			{
			this.facing = 2;
			}
		// Objects that track segments refresh nodeRef after landing or when they have none.
		if (this.tracksNode)
			{
			if (this.nodeRef == null)
				{
				this.landed = true;
				}
			if (this.landed)
				{
				this.landed = false;
				this.nodeRef = level.segmentAt(this.worldX, this.worldY);
				}
			}
		}

	/**
	 * Draws the object with its left edge at screen x offsetX plus worldX in pixels, and screen y
	 * measured from the bottom because world y grows upward; animated objects also advance their
	 * animation by one call.
	 */
	public final void render(Graphics g, int offsetX, int offsetY)
		{
		int pixelHeight = this.height >> 10;
		int pixelWidth = this.width >> 10;
		int cx = this.worldX >> 10;
		int cy = this.worldY >> 10;
		int screenX;
		// Only wave objects (state 9) that are off screen, other than type 19, are skipped.
		if ((screenX = offsetX + cx) <= level.screenWidth && screenX + pixelWidth >= 0 ||
			this.moveState == 1 || this.moveState == 12 ||
			this.moveState != 9 || this.type == 19)
			{
			if (this.moveState == 2)
				{
				// Particles draw as rectangles; each channel uses the high byte of its 8.8 value,
				// so colorR 36480 gives red 142.
				g.setColor(0xff000000 | (this.colorR & 0xff00) << 8 |
					this.colorG & 0xff00 | this.colorB >> 8 & 0xff);
				g.fillRect(screenX, offsetY + GameCanvas.screenHeight - cy - pixelHeight, pixelWidth, pixelHeight);
				}
			if (this.moveState == 14)
				{
				// The muzzle flash frame depends on facing, with left mirrored and vertical using
				// its own frame; it is drawn once and removed.
				Frame draw = Frame.frameGrid[37][0];
				if (this.facing == 2)
					{
					draw = Frame.frameGrid[37][1];
					cx -= draw.width;
					}
				else if (this.facing == 1)
					{
					draw = Frame.frameGrid[38][0];
					cx -= draw.width >> 1;
					cy += 3;
					}
				int drawY = cy + (draw.height >> 1);
				draw.draw(g, offsetX + cx, offsetY + GameCanvas.screenHeight - drawY - pixelHeight);
				remove();
				return;
				}
			if (this.moveState == 13)
				{
				// Pop-ups show cooldown as text.
				Frame.drawText(g, "" + this.cooldown, screenX - 7, offsetY + GameCanvas.screenHeight - cy, 3, 6, 0, false);
				return;
				}
			if (this.moveState == 15)
				{
				Frame.frameGrid[17][0].draw(g, screenX - 7 - 30, offsetY + GameCanvas.screenHeight - cy + 2);
				Frame.frameGrid[4][0].draw(g, screenX - 7 - 3, offsetY + GameCanvas.screenHeight - cy);
				Frame.drawText(g, "" + this.cooldown, screenX - 7 + 10, offsetY + GameCanvas.screenHeight - cy, 1, 2, 2, false);
				return;
				}
			int drawY = offsetY + GameCanvas.screenHeight - cy - pixelHeight;
			byte renderFrame;
			// With a remap table, frameIndex chooses the drawn frame; otherwise baseFrame does.
			if (!this.ignoresTiles && this.frameRemap != null)
				{
				renderFrame = this.frameRemap[this.frameIndex];
				}
			else
				{
				renderFrame = this.baseFrame;
				}
			// paintExtra draws before the sprite and paintOverlay after it; both are empty here.
			paintExtra(g, screenX, offsetY + GameCanvas.screenHeight - cy);
			draw:
				{
				if (!this.animated)
					{
					// An invalid frame index falls back to frame 0, and drawing errors are
					// dropped.
					try
						{
						this.frames[renderFrame].draw(g, screenX, drawY + this.yOffset);
						}
					catch (Exception err2)
						{
						try
							{
							this.frames[0].draw(g, screenX, drawY + this.yOffset);
							}
						catch (Exception err1)
							{
							}
						}
					}
				else
					{
					int baseY = drawY + pixelHeight + this.yOffset;
					boolean flipH = this.facing == 2;
					// the invincible player skips every third frame to blink
					if (this == level.hero &&
						(level.hero.mode == 2 || Game.timeBonus > 0))
						{
						this.blinkCounter++;
						if (this.blinkCounter >= 3)
							{
							this.blinkCounter = 0;
							break draw;
							}
						}
					// Each call counts one tick on the current step; sequences hold image and
					// duration pairs, so step s lasts sequences[id][2s+1] calls. Past the last
					// step a looping animation goes back to forcedFrame or 0 and a non-looping one
					// holds its last step, and animDone is true for that call; 3 steps of 2 calls
					// each finish on the 6th call.
					int animIdx = this.frameOverride != -1 ? this.frameOverride : this.animState[0];
					drawSprite(this.anim.imageIds, g, screenX, baseY, animIdx, flipH, false);
					boolean animLooped = false;
					boolean done;
					this.animState[3]++;
					if (this.animState[3] < this.anim.sequences[this.animState[1]][(this.animState[2] << 1) + 1])
						{
						done = false;
						}
					else
						{
						this.animState[2]++;
						if (this.animState[2] > this.anim.sequenceLengths[this.animState[1]] - 1)
							{
							if (this.loopMode)
								{
								this.animState[2] = this.forcedFrame != -1 ? this.forcedFrame : 0;
								}
							else
								{
								this.animState[2]--;
								}
							animLooped = true;
							}
						this.animState[0] = frameIndex(this.anim, this.animState[1], this.animState[2]);
						this.animState[3] = 0;
						done = animLooped;
						}
					this.animDone = done;
					}
				}
			// While riding, a vehicle health bar is drawn above the hero: the fill frame is
			// clipped to health over maxHealth, with health clamped to 0 to 1000, so a 40-pixel
			// bar at 175 of 350 shows 20 pixels.
			if (this == level.hero && level.hero.riding)
				{
				int healthValue = ((MovingObject)level.hero.walkerSprite).health;
				Frame bar;
				int totalWidth = (bar = Frame.frameGrid[15][0]).width;
				if (healthValue < 0)
					{
					healthValue = 0;
					}
				if (healthValue > 1000)
					{
					healthValue = 1000;
					}
				int barWidth = totalWidth * healthValue / ((MovingObject)level.hero.walkerSprite).maxHealth;
				int barX = screenX - ((((MovingObject)level.hero).width >> 11) + 5);
				int barY = drawY + this.yOffset - (((MovingObject)level.hero).height >> 10) - 10;
				Frame.frameGrid[14][0].draw(g, barX, barY);
				g.setClip(barX, barY, barWidth, GameCanvas.screenHeight);
				Frame.frameGrid[15][0].draw(g, barX, barY);
				// Restores a full-screen clip for later drawing.
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			paintOverlay(g, screenX, offsetY + GameCanvas.screenHeight - cy);
			return;
			}
		}

	public void paintExtra(Graphics g, int x, int y)
		{
		}

	public void paintOverlay(Graphics g, int x, int y)
		{
		}

	/**
	 * Marks a hit at the current time.
	 */
	private void flagHit()
		{
		this.wasHit = true;
		this.lastHitTime = this.now;
		}

	/**
	 * Adds one white 2-by-2-pixel particle at the fixed-point position, away from the map edges.
	 * It flies up with a random sideways speed and fades, blue more slowly: after 4 ticks red and
	 * green are at 142 and blue at 191.
	 */
	private static void spawnParticles(GameEngine lo, int x, int y, int spreadX, int spreadY, int red, int green, int blue, int fadeRed, int fadeGreen, int fadeBlue, int life)
		{
		int tx = x >> 10;
		int ty = y >> 10;
		if (particleCount != 0)
			{
			if (tx <= 0 || ty <= 0 || tx + 2 >= lo.levelMap.mapWidth ||
				ty + 2 >= lo.levelMap.mapHeight)
				{
				return;
				}
			particleCount++;
			MovingObject lf = new MovingObject();
			lf.setBounds((byte)2, tx, ty, 2, 2, false);
			lf.colorR = 65280;
			lf.colorG = 65280;
			lf.colorB = 65280;
			lf.colorDeltaR = -7200;
			lf.colorDeltaG = -7200;
			lf.colorDeltaB = -4064;
			lf.healthDelta = -30;
			lf.velX = rand(20) << 10;
			lf.velY = rand(30) << 10;
			lf.velY = abs(lf.velY);
			lf.list = lo.backgroundList;
			lf.list.addChild(lf, null);
			lf.moveState = (byte)2;
			lf.active = false;
			lf.ignoresTiles = true;
			}
		}

	/**
	 * Queues the object on the level's effect list rather than unlinking it, which destroy does;
	 * its damage is zeroed so it hurts nothing meanwhile, and its owner loses hasRider.
	 */
	public final void remove()
		{
		level.effectList.addChild(this, null);
		this.damage = 0;
		if (this.owner != null)
			{
			this.owner.hasRider = false;
			}
		}

	/**
	 * Unlinks the object from its list and runs cleanup chosen by moveState.
	 */
	public final void destroy()
		{
		if (this.list != null)
			{
			this.list.removeChild(this.list.findChild(this));
			}
		this.list = null;
		switch (this.moveState)
			{
			case 1:
			case 5:
				{
				System.out.println("del ------------------------");
				Soldier lc;
				// A soldier breaks its partner link on both sides and releases the partner.
				if ((lc = (Soldier)this).partner != null)
					{
					lc.partner.released = true;
					lc.partner.partner = null;
					lc.partner = null;
					}
				// Team 2 enemies other than kind 4 hand their centre to rightNeighbor, or else to
				// leftNeighbor, and trigger each neighbour effect they have; kind 7 lowers the
				// level's target count while targets are tracked.
				if (lc.team == 2 && lc.kind != 4)
					{
					if (lc.kind == 7 && level.trackTargets)
						{
						level.targetsLeft--;
						}
					if (lc.rightNeighbor != null)
						{
						lc.rightNeighbor.duration = this.worldX + this.halfWidth;
						lc.rightNeighbor.timeLeft = this.worldY + this.height / 2;
						lc.rightNeighbor.timer--;
						lc.rightNeighbor.activate();
						lc.rightNeighbor = null;
						}
					else if (lc.leftNeighbor != null)
						{
						lc.leftNeighbor.duration = this.worldX + this.halfWidth;
						lc.leftNeighbor.timeLeft = this.worldY + this.height / 2;
						}
					if (lc.leftNeighbor != null)
						{
						lc.leftNeighbor.timer--;
						lc.leftNeighbor.activate();
						lc.leftNeighbor = null;
						}
					}
				else if (lc.team == 0)
					{
					// Team 0: the hero's loss goes to playerDied, an ally's to checkStage.
					if (lc == level.hero)
						{
						level.playerDied();
						}
					else
						{
						level.checkStage();
						}
					}
				// Kinds above 12 count down bossIndex, and the stage is checked when none remain.
				if (lc.kind > 12)
					{
					Soldier.bossIndex--;
					System.out.println(Soldier.bossIndex + "  <<<a.bossIndex");
					if (Soldier.bossIndex <= 0)
						{
						level.checkStage();
						Soldier.bossIndex = 0;
						}
					}
				break;
				}
			case 2:
				particleCount--;
				return;
			// Shots with health 0 or more need nothing more.
			case 3:
				if (this.health >= 0)
					{
					return;
					}
				break;
			case 4:
				spawnCount--;
				return;
			// Falling debris leaves a straight-moving piece going half as fast sideways.
			case 6:
				spawnCount--;
				spawnObject(level, (byte)2, this.worldX + 4096, this.worldY, this.velX >> 1, 2048, 0, 0, 255);
				return;
			// A prop fires its effect at its centre; a pickup steps its effect's timer back and
			// triggers it.
			case 7:
				if (this.effect != null)
					{
					this.effect.timer = 0;
					this.effect.duration = this.worldX + this.halfWidth;
					this.effect.timeLeft = this.worldY + this.height / 2;
					this.effect.sprite = null;
					this.effect.activate();
					this.effect = null;
					return;
					}
				break;
			case 8:
				if (this.effect != null)
					{
					this.effect.timer--;
					this.effect.activate();
					this.effect = null;
					return;
					}
				break;
			// Wave objects renew themselves: mode 0 spawns another mode 0 object, plus three
			// particles when on screen, and any other mode spawns a mode 1.
			case 9:
				if (this.spawnMode == 0)
					{
					spawnWave(level, 0);
					if (this.worldX >= level.cameraLeft && this.worldX <= level.cameraRight)
						{
						spawnParticles(level, this.worldX, this.worldY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
						spawnParticles(level, this.worldX, this.worldY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
						spawnParticles(level, this.worldX, this.worldY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
						return;
						}
					break;
					}
				spawnWave(level, 1);
				return;
			// Removing a vehicle while the hero rides ends the ride through killWalker.
			case 11:
				if (level.hero.riding)
					{
					killWalker(level.hero);
					}
				return;
			// A boss resets hitState and triggers a stage check.
			case 12:
				{
				this.health = -2;
				Soldier lc;
				(lc = (Soldier)this).hitState = -1;
				if (this == null)
					{
					this.width <<= 1;
					this.height <<= 1;
					this.halfWidth <<= 1;
					}
				level.checkStage();
				return;
				}
			default:
				break;
			}
		}

	/**
	 * Unforced debris spawn.
	 */
	public static final MovingObject spawnObject(GameEngine lo, byte id, int x, int y, int vx, int vy, int w, int h, int alpha)
		{
		return spawnObjectEx(lo, id, x, y, vx, vy, w, h, alpha, false);
		}

	/**
	 * Creates a debris object (state 4) on the background list near fixed-point position x, y,
	 * unless 10 are live and force is false. It is inactive, so collisions skip it, and has no
	 * gravity. w or h of 0 become 2; the offset is rand(w) pixels, so w of 3 places it up to 2
	 * pixels either side, most often 0.
	 */
	public static final MovingObject spawnObjectEx(GameEngine lo, byte id, int x, int y, int vx, int vy, int w, int h, int alpha, boolean force)
		{
		if (spawnCount == 10 && !force)
			{
			return null;
			}
		spawnCount++;
		MovingObject lf = new MovingObject();
		int tx = x >> 10;
		int ty = y >> 10;
		if (w == 0)
			{
			w = 2;
			}
		if (h == 0)
			{
			h = 2;
			}
		int px = tx + rand(w);
		int py = ty + rand(h);
		lf.gravityOn = false;
		lf.active = false;
		lf.spawnMode = id;
		lf.isStatic = true;
		lf.velX = vx;
		lf.velY = vy;
		if (alpha > 255)
			{
			alpha = 255;
			}
		if (alpha < 0)
			{
			alpha = 0;
			}
		// Alpha picks a frame: 255 gives frame 0, and lower alpha picks later frames of a remap
		// table; a new object has none, so it keeps frame 0.
		lf.frameIndex = lf.frameRemap == null ? 0 : (byte)((255 - alpha) * lf.frameRemap.length >> 8);
		lf.setBounds((byte)4, px, py, 0, 0, false);
		lf.list = lo.backgroundList;
		lf.list.addChild(lf, null);
		return lf;
		}

	/**
	 * Adds a wave object with spawn mode waveType to the enemy list. The loop draws a random x
	 * within the camera span, repeating while its pixel column is negative or not below viewRight.
	 */
	public static final void spawnWave(GameEngine lo, int waveType)
		{
		MovingObject lf;
		int centerX;
		int posX;
		int col;
		do
			{
			lf = new MovingObject();
			}
		while ((col = (posX = (centerX = lo.cameraRight + lo.cameraLeft >> 1) + rand(lo.cameraRight - lo.cameraLeft >> 1)) >> 10) < 0 || col >= viewRight);
		rand(5);
		lf.list = lo.enemyList;
		lf.list.addChild(lf, null);
		lf.spawnMode = (byte)waveType;
		}

	/**
	 * Makes a bare object on the player list, ties it to the segment at its position and sets
	 * health -1 so takeDamage leaves its health unchanged.
	 */
	public static final MovingObject spawnAt(GameEngine lo, int id)
		{
		MovingObject lf = new MovingObject();
		lf.isStatic = false;
		lf.list = lo.playerList;
		lf.list.addChild(lf, null);
		lf.tracksNode = true;
		lf.type = 0;
		lf.initTarget();
		lf.health = -1;
		return lf;
		}

	/**
	 * Changes health by delta, negative for damage and positive for healing, with statistics,
	 * death handling and rewards.
	 */
	public final void takeDamage(int delta, boolean allowFeedback, MovingObject attacker)
		{
		// No damage within 100 ms of the last hit.
		if (this.recentlyHurt && delta < 0)
			{
			return;
			}
		if (this.moveState == 1)
			{
			// An invincible hero (mode 2 or time bonus) ignores hits below 10000; hits of 10000
			// and more still land.
			if (this == level.hero &&
				(level.hero.mode == 2 ||
				Game.timeBonus > 0) &&
				delta < 0 && -delta < 10000)
				{
				System.out.println("invincible status");
				return;
				}
			Soldier lc = (Soldier)this;
			// Soldiers track damage taken, and a soldier whose shot hit adds to its damageDealt.
			if (delta < 0)
				{
				lc.damageTaken -= delta;
				}
			if (attacker != null && attacker.moveState == 3 && attacker.owner != null &&
				attacker.owner.moveState == 1)
				{
				((Soldier)attacker.owner).damageDealt -= delta;
				}
			}
		if (delta < 0)
			{
			try
				{
				this.hurtTime = this.now;
				this.recentlyHurt = true;
				}
			catch (Exception err)
				{
				}
			}
		// Objects with -1 still start the 100 ms window but never lose health.
		if (this.health == -1)
			{
			return;
			}
		int newHealth;
		// Clamped to 0 through maxHealth: 100 with -130 gives 0, and 250 of 255 with +20 gives
		// 255.
		if ((newHealth = this.health + delta) < 0)
			{
			newHealth = 0;
			}
		else if (newHealth > this.maxHealth)
			{
			newHealth = this.maxHealth;
			}
		if (delta < 0 && allowFeedback)
			{
			flagHit();
			}
		if (newHealth != this.health)
			{
			this.health = newHealth;
			if (this.health == 0)
				{
				// Killing an enemy or boss pays hitScoreTable for its kind, or 2000 for kinds 12
				// and 13 and 800 for 14, when there is an attacker and more than 10 points; a
				// pop-up shows the amount 30 pixels up. Kinds 12 and 13 also trigger their left
				// neighbour's effect.
				if (this.moveState == 5 ||
					this.moveState == 12)
					{
					Soldier lc = (Soldier)this;
					// Kinds past the end of the table (the later bosses, such as 24) score nothing here.
					int score_hit = lc.kind < hitScoreTable.length ? hitScoreTable[lc.kind] : 0;
					switch (lc.kind)
						{
						case 12:
						case 13:
							score_hit = 2000;
							if (lc.leftNeighbor != null)
								{
								lc.leftNeighbor.timer--;
								lc.leftNeighbor.activate();
								lc.leftNeighbor = null;
								}
							break;
						case 14:
							score_hit = 800;
							break;
						default:
							break;
						}
					if (attacker != null && score_hit > 10)
						{
						score += score_hit;
						spawnPickup(this.worldX + this.halfWidth, this.worldY + 30720, score_hit, -10);
						}
					// Drops the stored weapon pickup carrying 50 rounds, once.
					if (this.dropWeapon != -1)
						{
						System.out.println("new MovingObject>>todoBossDropWeapon:" + this.dropWeapon);
						new MovingObject(this.worldX >> 10, this.worldY >> 10, 0, 0, this.dropWeapon, (byte)50);
						this.dropWeapon = -1;
						}
					}
				// A dying vehicle plays animation 17 once, returns the hero's saved weapon and
				// falls; tick removes it after the animation.
				if (this.moveState == 11)
					{
					this.yOffset = 0;
					this.animated = true;
					setAnimation(17, this.facing, false, false);
					level.hero.setWeapon(level.savedWeapon, level.ammoCount);
					this.dying = true;
					this.gravityOn = true;
					this.lastTimeStamp = this.now;
					this.hasFired = true;
					return;
					}
				// Team 3 enemies go through killWalker; others play their sound unless they are
				// bosses and, if not animated, are removed.
				if (this.moveState == 5)
					{
					Soldier lc;
					if ((lc = (Soldier)this).team == 3)
						{
						killWalker(lc);
						return;
						}
					if (this.soundSlot != -1 && !this.isBoss)
						{
						bulletIndex %= 2;
						Game.canvas.sounds[this.soundSlot][bulletIndex].start();
						bulletIndex++;
						}
					if (!this.animated)
						{
						remove();
						}
					return;
					}
				// The soldier death sound plays, and the death and kill counts update.
				if (this.moveState == 1)
					{
					Game.canvas.sounds[9][0].start();
					Soldier lc = (Soldier)this;
					killWalker(lc);
					lc.deaths++;
					if (attacker != null && attacker.moveState == 3 &&
						attacker.owner != null &&
						attacker.owner.moveState == 1)
						{
						((Soldier)attacker.owner).kills++;
						}
					return;
					}
				// Props are removed; animated bosses play animation 2 once and others are removed.
				if (this.moveState != 7)
					{
					if (this.moveState != 12)
						{
						return;
						}
					if (this.animated)
						{
						setAnimation(2, this.facing, true, false);
						return;
						}
					}
				remove();
				}
			}
		}

	/**
	 * Puts soldier lc into its first death stage once: frees its walker, resets its frame, makes
	 * it inactive with 0 health, counts the kill and sets this object's facing from hitSide (2
	 * gives 5, otherwise 2). When this is the hero and level.spawnCount is positive, a reward
	 * pickup may appear 10 pixels to the right.
	 */
	public final void killWalker(Soldier lc)
		{
		if (lc.deathStage != 1)
			{
			System.out.println("killBOT >> walker_free");
			lc.freeWalker();
			lc.deathStage = 1;
			byte lastHitSide = this.hitSide;
			lc.frameRemap = null;
			this.facing = this.hitSide == 2 ? (byte)5 : (byte)2;
			lc.baseFrame = 0;
			((MovingObject)lc).isStatic = false;
			lc.frameIndex = 0;
			lc.active = false;
			((MovingObject)lc).health = 0;
			level.countKill();
			lc.reloadCount = 0;
			// Zeroes level.spawnCount, which the drop below requires to be positive.
			if (this == level.bossUnit)
				{
				level.spawnCount = 0;
				}
			if (this == level.hero && level.spawnCount > 0)
				{
				byte reward;
				// A roll of 14 becomes 13, and rolls above 15 give no drop. So 13 is twice as
				// likely, and 5 of the 8 rolls give nothing.
				if ((reward = (byte)randomBetween(13, 20)) == 14)
					{
					reward = 13;
					}
				if (reward <= 15)
					{
					new MovingObject((this.worldX >> 10) + 10, this.worldY >> 10, 0, 0, reward, (byte)50);
					}
				}
			}
		}

	/**
	 * Approximate distance between the two positions, in the same fixed-point units.
	 */
	public static int distanceBetween(MovingObject first, MovingObject second)
		{
		return approxDistance(first.worldX - second.worldX, first.worldY - second.worldY);
		}

	/**
	 * Octagonal estimate: 1007/1024 of the larger axis plus 441/1024 of the smaller, less 40/1024
	 * of the larger when the smaller exceeds a sixteenth of it, rounded. 3072 and 4096 give 5191
	 * against a true 5120.
	 */
	public static int approxDistance(int dx, int dy)
		{
		if (dx < 0)
			{
			dx = -dx;
			}
		if (dy < 0)
			{
			dy = -dy;
			}
		int a = dx < dy ? dx : dy;
		int b = dx < dy ? dy : dx;
		int dist = b * 1007 + a * 441;
		if (b < a << 4)
			{
			dist -= b * 40;
			}
		return dist + 512 >> 10;
		}

	// Cosines of 0 to 90 degrees in 1/1024 units, 1024 at 0 and 0 at 90; sinDegrees reads
	// sin(t) as cos(90 - t) or cos(t - 90).
	private static int[] cosTable = new int[91];

	static
		{
		for(int t = 0; t <= 90; t++)
			{
			// Rounded to nearest, so cosTable[0] is 1024 and cosTable[60] is 512.
			cosTable[t] = (int)(Math.cos(Math.toRadians(t)) * 1024.0 + 0.5);
			}
		}

	/**
	 * Expects deg of 0 or more; 30 reads cosTable[60] = 512, and 210 gives -512.
	 */
	public static int sinDegrees(int deg)
		{
		int t;
		if ((t = deg % 360) < 180)
			{
			if (t > 90)
				{
				return cosTable[t - 90];
				}
			return cosTable[90 - t];
			}
		t -= 180;
		if (t > 90)
			{
			return -cosTable[t - 90];
			}
		return -cosTable[90 - t];
		}

	/**
	 * Looks nodeRef up only if none is set.
	 */
	public final void initTarget()
		{
		if (this.nodeRef == null)
			{
			this.nodeRef = level.segmentAt(this.worldX, this.worldY);
			}
		}

	/**
	 * Reads the level data stream in a fixed order, each block's count a signed byte: stats; per
	 * level type a byte and five rows of 3 bytes, 5 shorts and 2 bytes; a count, 9 header bytes
	 * and the B maps; the A maps; the per-kind shot tables; and frame pairs.
	 */
	public static final void loadLevelData(DataInputStream in) throws IOException
		{
		byte num_1 = in.readByte();
		stats = new short[num_1 * 4];
		for(int t = 0; t < num_1 << 2; t++)
			{
			stats[t] = in.readShort();
			}
		byte num_2;
		levelTypes = new byte[num_2 = in.readByte()];
		tileCells = new byte[num_2][5][5];
		tileShorts = new short[num_2][5][5];
		for (int t = 0; t < num_2; t++)
			{
			levelTypes[t] = in.readByte();
			for(int i = 0; i < 5; i++)
				{
				tileCells[t][i][0] = in.readByte();
				tileCells[t][i][1] = in.readByte();
				tileCells[t][i][2] = in.readByte();
				tileShorts[t][i][0] = in.readShort();
				tileShorts[t][i][1] = in.readShort();
				tileShorts[t][i][2] = in.readShort();
				tileShorts[t][i][3] = in.readShort();
				tileShorts[t][i][4] = in.readShort();
				tileCells[t][i][3] = in.readByte();
				tileCells[t][i][4] = in.readByte();
				}
			}
		byte num_5 = in.readByte();
		for(int t = 0; t < 9; t++)
			{
			headerBytes[t] = in.readByte();
			}
		mapCellsB = new byte[num_5][][];
		mapShortsB = new short[num_5][][];
		for(int t = 0; t < num_5; t++)
			{
			byte num_7 = in.readByte();
			mapCellsB[t] = new byte[num_7][];
			mapShortsB[t] = new short[num_7][5];
			for(int i = 0; i < num_7; i++)
				{
				mapCellsB[t][i] = Focus.readBytes(in);
				for(int j = 0; j < 5; j++)
					{
					mapShortsB[t][i][j] = in.readShort();
					// Negative shorts are taken as unsigned bytes: -1 becomes 255.
					if (mapShortsB[t][i][j] < 0)
						{
						mapShortsB[t][i][j] += 256;
						}
					}
				}
			}
		byte num_3;
		mapCellsA = new byte[num_3 = in.readByte()][][];
		mapShortsA = new short[num_3][][];
		for(int t = 0; t < num_3; t++)
			{
			byte num_4 = in.readByte();
			mapCellsA[t] = new byte[num_4][];
			mapShortsA[t] = new short[num_4][4];
			for(int i = 0; i < num_4; i++)
				{
				mapCellsA[t][i] = Focus.readBytes(in);
				for (int j = 0; j < 4; j++)
					{
					mapShortsA[t][i][j] = in.readShort();
					if (mapShortsA[t][i][j] < 0)
						{
						mapShortsA[t][i][j] += 256;
						}
					}
				}
			}
		// A count, a skipped byte, then for each kind a skipped byte, fire delay and damage
		// shorts, speed and lifetime bytes, a flag byte where 1 means true, and four animation
		// ids.
		byte num_kinds = in.readByte();
		in.readByte();
		fireDelayTable = new short[num_kinds];
		damageTable = new short[num_kinds];
		speedTable = new byte[num_kinds];
		ttlTable = new byte[num_kinds];
		flagTable = new boolean[num_kinds];
		animTable = new byte[num_kinds << 2];
		for (int t = 0; t < num_kinds; t++)
			{
			in.readByte();
			fireDelayTable[t] = in.readShort();
			damageTable[t] = in.readShort();
			speedTable[t] = in.readByte();
			ttlTable[t] = in.readByte();
			flagTable[t] = in.readByte() == 1;
			animTable[t << 2] = in.readByte();
			animTable[(t << 2) + 1] = in.readByte();
			animTable[(t << 2) + 2] = in.readByte();
			animTable[(t << 2) + 3] = in.readByte();
			}
		byte num_6;
		frameTable = new byte[(num_6 = in.readByte()) << 1];
		for(int t = 0; t < num_6; t++)
			{
			frameTable[t << 1] = in.readByte();
			frameTable[(t << 1) + 1] = in.readByte();
			}
		}

	/**
	 * Closes a level: adds its score to totalScore and its time to bankedScore, and clears both
	 * and bossIndex.
	 */
	public static final void resetLevelStats()
		{
		System.out.println(totalScore + "____resetLevelStatistics>>>>>>>>>>>>>>>playerScore" + score);
		totalScore += score;
		score = 0L;
		bankedScore += GameEngine.totalTime;
		GameEngine.totalTime = 0L;
		Soldier.bossIndex = 0;
		}

	/**
	 * Starts a new game: scores cleared, no weapon (arms -1), 15 grenades, nothing rescued and no
	 * vehicle.
	 */
	public static final void resetAllStats()
		{
		totalScore = 0L;
		bankedScore = 0L;
		score = 0L;
		weaponId = 0;
		arms = -1;
		grenades = 15;
		rescued = 0;
		playerWeapon = 0;
		playerRiding = false;
		playerVehicle = null;
		System.out.println("MovingObject>>resetAllStatistics()");
		}

	/**
	 * Saves the hero's weapon, health and vehicle into the static fields, taking the level's
	 * weapon type while riding.
	 */
	public static final void updatePlayerInfo()
		{
		if (level.hero.riding)
			{
			playerWeapon = level.weaponType;
			}
		else
			{
			playerWeapon = level.hero.type;
			}
		playerHealth = ((MovingObject)level.hero).health;
		playerMaxHealth = ((MovingObject)level.hero).maxHealth;
		playerRiding = level.hero.riding;
		playerVehicle = level.hero.walkerSprite;
		lastScoreTick = 0L;
		System.out.println("MovingObject>>updateSmallLevelPlayerInfo()");
		}

	/**
	 * Resets the carried player state; health comes from stats[0] adjusted for difficulty, so
	 * loadLevelData must have run.
	 */
	public static final void resetPlayerInfo()
		{
		weaponId = 0;
		arms = -1;
		grenades = 15;
		playerWeapon = 0;
		playerMaxHealth = playerHealth = Game.adjustForDifficulty(stats[0]);
		playerRiding = false;
		playerVehicle = null;
		lastScoreTick = 0L;
		System.out.println("MovingObject>>resetSmallLevelPlayerInfo()");
		}

	/**
	 * Clears the weapon state on lc and the shared weapon fields.
	 */
	public static void resetPlayerState(Soldier lc)
		{
		weaponId = 0;
		lc.weaponSlot = 0;
		lc.stance = 0;
		lc.prevWeapon = 0;
		arms = -1;
		lc.weaponShot = -1;
		lc.weaponLimit = -1;
		lc.prevAmmo = -1;
		playerWeapon = 0;
		playerRiding = false;
		playerVehicle = null;
		}

	/**
	 * Fires a shot of childType from owner at pixel x, y, with facingX 1 firing left. Damage,
	 * speed, lifetime and delay come from the per-kind tables, and the shot's list depends on the
	 * owner's list. A kind without an animation makes no shot; the owner's damage takes its value
	 * instead.
	 */
	public static final void spawnChild(MovingObject owner, GameEngine lo, byte childType, int x, int y, int facingX)
		{
		if (childType == -1)
			{
			return;
			}
		MovingObject lf = new MovingObject();
		lf.owner = owner;
		lf.isStatic = true;
		if (owner != null)
			{
			lf.side = owner.side;
			}
		else
			{
			lf.side = 0;
			}
		// Hero shots record the weapon slot for hit counting.
		if (owner != null && owner == lo.hero)
			{
			lf.ammoSlot = ((Soldier)owner).weaponSlot;
			}
		lf.typeIndex = childType;
		lf.gravityOn = false;
		lf.damage = damageTable[childType];
		// Hero damage is adjusted for difficulty, except kind 6, which gains 30.
		if (lf.owner == lo.hero)
			{
			if (childType != 6)
				{
				lf.damage = Game.adjustForDifficulty(lf.damage);
				}
			else
				{
				lf.damage += 30;
				}
			}
		// speedTable holds pixels per tick, shifted into fixed point.
		lf.steerX = speedTable[childType] << 10;
		lf.verticalSpeed = 0;
		int w = 6;
		int h = 6;
		boolean isBullet = false;
		switch (childType)
			{
			// Kinds 0, 1 and 3 are bullets that get a muzzle flash.
			case 0:
				lf.animSlot = 0;
				isBullet = true;
				break;
			case 1:
				lf.animSlot = 1;
				isBullet = true;
				break;
			// Kind 2 falls through to kind 4: both are beams held at the owner's aim point,
			// mirrored when facing left, and start 7 pixels back and 5 up while the owner walks.
			case 2:
				lf.reducedScore = true;
				lf.stopOnGround = false;
				lf.animSlot = 2;
			case 4:
				lf.targetX = ((Soldier)owner).aimX << 10;
				lf.targetY = ((Soldier)owner).aimY << 10;
				if (owner.facing == 2)
					{
					lf.targetX = -lf.targetX;
					}
				lf.resetDamage = false;
				if (lf.animSlot != 2)
					{
					lf.animSlot = 4;
					}
				lf.gravityOn = false;
				if (owner.velX != 0 && owner.velY == 0)
					{
					y += 5;
					if (owner.facing == 2)
						{
						x += 7;
						}
					else
						{
						x -= 7;
						}
					}
				break;
			case 3:
				lf.animSlot = 3;
				isBullet = true;
				break;
			// Kinds 5, 6 and 14 are lobbed with gravity and upward speed 17408; 5 and 6 also get
			// sound slot 5 and keep their damage after ending.
			case 5:
			case 6:
				lf.soundSlot = 5;
				lf.resetDamage = false;
			case 14:
				{
				lf.gravityOn = true;
				Soldier shooter = (Soldier)lf.owner;
				lf.verticalSpeed = 17408;
				// An enemy aiming at less than half its range throws 3072 slower.
				if (lf.side == 1 && shooter.aimDistance < shooter.aimRange >> 1)
					{
					lf.steerX -= 3072;
					}
				int rise = shooter.worldY - shooter.baseY;
				// enemy throws are aimed so they land at the target distance
				if (lf.side == 1 && rise > 0)
					{
					// Flight time is the distance over the horizontal speed, and the launch speed
					// covers the rise in that time against gravity, less 3072. Distance 61440,
					// speed 6144, rise 10240 and gravity 3000 give time 10, speed 13976 and
					// verticalSpeed 10904. If time is 0 the division fails and 6144 is used.
					int time = shooter.aimDistance / abs(lf.steerX);
					int speed;
					try
						{
						speed = -rise / time - (-shooter.gravityAccel * time >> 1);
						}
					catch (Exception e)
						{
						speed = 6144;
						}
					lf.verticalSpeed = speed - 3072;
					}
				break;
				}
			// Kind 10 chases, 11 attacks and arcs when its owner is airborne, and 15 homes; each
			// keeps its damage after ending and gets a sound slot.
			case 10:
				lf.chaseReady = true;
				lf.soundSlot = 14;
				lf.resetDamage = false;
				break;
			case 11:
				lf.attackMode = true;
				lf.soundSlot = 14;
				if (lf.owner.inAir)
					{
					lf.gravityOn = true;
					lf.steerX = 4096;
					lf.verticalSpeed = 10240;
					}
				lf.resetDamage = false;
				break;
			case 15:
				lf.velY = lf.velX;
				lf.chaseReady = true;
				lf.soundSlot = 5;
				lf.resetDamage = false;
				break;
			case 17:
			case 18:
				lf.animSlot = 7;
				break;
			case 19:
				lf.animSlot = 8;
				break;
			default:
				break;
			}
		try
			{
			// Errors looking up the animation are logged and leave anim null.
			lf.anim = Frame.findAnim(Frame.animNames[childType]);
			}
		catch (Exception e)
			{
			System.out.println("errr-------------------ani : " + Frame.animNames[childType]);
			}
		if (lf.anim != null)
			{
			lf.animated = true;
			if (childType == 15)
				{
				lf.setAnimation(animTable[childType << 2], owner.facing, true, true);
				}
			else
				{
				lf.facing = owner.facing;
				// If the owner is moving vertically, the shot (other than kind 5) flies vertically
				// using owner.facingDir and animTable entry 1, its speed taking the sign of the
				// owner's vertical motion.
				if (owner.verticalSpeed != 0 && childType != 5)
					{
					lf.facing = owner.facingDir;
					lf.setAnimation(animTable[(childType << 2) + 1], lf.facing, true, true);
					if (owner.verticalSpeed < 0)
						{
						lf.verticalSpeed = -lf.steerX;
						}
					else
						{
						lf.verticalSpeed = lf.steerX;
						}
					lf.steerX = 0;
					}
				else if (lf.owner.inAir && lf.verticalSpeed > 0)
					{
					// A lobbed shot from an airborne owner plays animation 3 and starts 15 pixels
					// back and 20 up.
					lf.setAnimation(3, lf.facing, true, true);
					if (lf.facing == 5)
						{
						x -= 15;
						}
					else
						{
						x += 15;
						}
					y += 20;
					}
				else
					{
					lf.setAnimation(animTable[childType << 2], lf.facing, true, true);
					}
				}
			if (owner == lo.hero && lf.animSlot >= 0)
				{
				bulletIndex %= 2;
				Game.canvas.sounds[lf.animSlot][bulletIndex].start();
				bulletIndex++;
				}
			// healthDelta is the per-tick lifetime step and cooldown the kind's fire delay.
			lf.healthDelta = ttlTable[childType];
			lf.cooldown = fireDelayTable[childType];
			// Every shot of a charging boss spends a charge.
			if (owner != null && owner.moveState == 12)
				{
				((Soldier)owner).hitCharges--;
				}
			// Animated shots take their size from the primary box of their first image.
			if (lf.animated)
				{
				w = lf.getBoxValue(2) - lf.getBoxValue(0);
				h = lf.getBoxValue(3) - lf.getBoxValue(1);
				}
			// Firing left reverses the speed and faces 2; unanimated shots also shift left by
			// their width and down by half their height.
			if (facingX == 1)
				{
				if (!lf.animated)
					{
					x -= w;
					y -= h / 2;
					}
				lf.steerX = -lf.steerX;
				lf.facing = 2;
				}
			lf.setBounds((byte)3, x, y, w, h, false);
			if (owner != null)
				{
				// Shots from terrain-list owners go on the bullet list, others on the particle
				// list, and ownerless ones on the bullet list.
				lf.list = owner.list == lo.terrainList ? lo.bulletList : lo.particleList;
				}
			else
				{
				lf.list = lo.bulletList;
				}
			lf.list.addChild(lf, null);
			// Soldiers in mode 1 deal four times the damage, so 25 becomes 100.
			if (owner != null && owner.moveState == 1 &&
				((Soldier)owner).mode == 1)
				{
				lf.damage <<= 2;
				}
			// Vertical shots face 1, so deactivate picks the vertical end animation.
			if (lf.verticalSpeed != 0)
				{
				lf.facing = 1;
				}
			// muzzle flash
			if (isBullet && lo.hero != null && !lo.hero.riding)
				{
				byte fa = lf.facing;
				MovingObject lfB = new MovingObject();
				// The flash shares the shot's start point and facing; render draws it once and
				// removes it.
				lfB.setBounds((byte)14, x, y, 0, 0, false);
				lfB.list = lo.backgroundList;
				lfB.list.addChild(lfB, null);
				lfB.moveState = (byte)14;
				lfB.healthDelta = -100;
				lfB.facing = fa;
				}
			return;
			}
		owner.damage = lf.damage;
		if (owner == lo.hero && lf.animSlot >= 0)
			{
			bulletIndex %= 2;
			Game.canvas.sounds[lf.animSlot][bulletIndex].start();
			bulletIndex++;
			}
		}

	public final int getAnimState()
		{
		return this.animState[1];
		}

	/**
	 * Primary box value for the image now shown.
	 */
	private int getBoxValue(int col)
		{
		return this.hitBoxes[this.animState[0]][col];
		}

	/**
	 * True when the current image's primary box has positive width.
	 */
	private boolean hasHitBox()
		{
		if (this.hitBoxes[this.animState[0]][2] -
			this.hitBoxes[this.animState[0]][0] > 0)
			{
			return true;
			}
		return false;
		}

	/**
	 * Alternate box value for the image now shown.
	 */
	public final int getCValue(int col)
		{
		return this.hitBoxesAlt[this.animState[0]][col];
		}

	/**
	 * Switches to animation animId from its first step and sets looping and the box set for dir;
	 * negative ids are ignored.
	 */
	public final void setAnimation(int animId, int dir, boolean restart, boolean loop)
		{
		if (animId >= 0)
			{
			// Without restart, a call restarts only when the animation changes, so repeating the
			// same id keeps the current frame.
			if (restart | animId != this.animState[1])
				{
				this.animState[1] = animId;
				this.animState[2] = 0;
				this.animState[3] = 0;
				this.animState[0] = frameIndex(this.anim, this.animState[1], this.animState[2]);
				this.animDone = false;
				this.loopMode = loop;
				this.frameOverride = -1;
				// forcedFrame ends at -1, so a looping animation wraps to step 0.
				this.forcedFrame = this.animState[1];
				setFrameSet(dir);
				this.forcedFrame = -1;
				}
			}
		}

	/**
	 * Facing 2 selects the left boxes and any other facing the right ones; without anim nothing
	 * changes.
	 */
	public final void setFrameSet(int dir)
		{
		if (this.anim != null)
			{
			if (dir == 2)
				{
				this.hitBoxes = this.anim.boxesLeft;
				this.hitBoxesAlt = this.anim.altBoxesLeft;
				return;
				}
			this.hitBoxes = this.anim.boxesRight;
			this.hitBoxesAlt = this.anim.altBoxesRight;
			}
		}

	/**
	 * Image index stored at the even positions of a sequence row, read as an unsigned byte.
	 */
	private static int frameIndex(MapBuffer file, int row, int col)
		{
		return file.sequences[row][col << 1] & 0xFF;
		}

	/**
	 * Draws image dataIdx of the animation from its parts. frameParts holds four shorts per part
	 * (part index, flip flags, x and y offset) and partData five per part (sheet slot through
	 * tiles, source x, y, width, height). Flipping the whole sprite mirrors each offset about
	 * screenX or screenY and toggles the part's own flip bits.
	 */
	private void drawSprite(byte[] tiles, Graphics g, int screenX, int screenY, int dataIdx, boolean flipH, boolean flipV)
		{
		short[] indices = this.anim.frameParts[dataIdx];
		short[] data = this.anim.partData;
		int len = indices.length;
		for (int i = 0; i < len; i += 4)
			{
			int offset = (indices[i] & 0xFFFF) * 5;
			int flags = indices[i + 1] & 0xFF;
			byte sheetIndex = tiles[data[offset]];
			short srcX = data[offset + 1];
			short srcY = data[offset + 2];
			short w = data[offset + 3];
			short h = data[offset + 4];
			boolean finalFlipH = flipH ^ (flags & 1) != 0;
			boolean finalFlipV = flipV ^ (flags & 2) != 0;
			int x;
			if (flipH)
				{
				x = screenX - indices[i + 2];
				}
			else
				{
				x = screenX + indices[i + 2];
				}
			int y;
			if (flipV)
				{
				y = screenY - indices[i + 3];
				}
			else
				{
				y = screenY + indices[i + 3];
				}
			// A flipped part is shifted by its size so its mirrored image lands on the mirrored
			// spot: at screenX 100, an offset of 10 and width 16 covers 74 to 90 instead of 110 to
			// 126.
			int adjX = x - (finalFlipH ? w : (short)0);
			int adjY = y - (finalFlipV ? h : (short)0);
			int transform;
			if (!finalFlipH && !finalFlipV)
				{
				transform = 0;
				}
			else if (finalFlipH && !finalFlipV)
				{
				transform = 1;
				}
			else if (!finalFlipH && finalFlipV)
				{
				transform = 2;
				}
			else
				{
				transform = 3;
				}
			Image img = Frame.sheets[sheetIndex].image;
			// Unflipped parts are drawn by clipping to the part and drawing the whole sheet
			// shifted so the part's source area lands in the clip.
			if (transform == 0)
				{
				int anchor = 0;
				int offsetX = 0;
				int offsetY = 0;
				switch (anchor)
					{
					case 3:
						offsetX = w >> 1;
						offsetY = h >> 1;
						break;
					case 6:
						offsetY = h >> 1;
						break;
					case 10:
						offsetX = w;
						offsetY = h >> 1;
						break;
					case 17:
						offsetX = w >> 1;
						break;
					case 24:
						offsetX = w;
						break;
					case 33:
						offsetX = w >> 1;
						offsetY = h;
						break;
					case 36:
						offsetY = h;
						break;
					case 40:
						offsetX = w;
						offsetY = h;
						break;
					default:
						break;
					}
				int[] dirOff = new int[]
					{
					-offsetX, -offsetY
					};
				g.setClip(adjX + dirOff[0], adjY + dirOff[1], w, h);
				g.drawImage(img, adjX - srcX + dirOff[0], adjY - srcY + dirOff[1], 0);
				// Resets the clip to a region 20 pixels beyond the screen.
				g.setClip(0, 0, GameCanvas.screenWidth + 20, GameCanvas.screenHeight + 20);
				}
			else
				{
				// Maps the flips to MIDP Sprite transforms: horizontal becomes TRANS_MIRROR (2),
				// vertical TRANS_MIRROR_ROT180 (1) and both TRANS_ROT180 (3); drawing errors are
				// dropped.
				int rotate = transform;
				if (rotate == 2)
					{
					rotate = 1;
					}
				else if (rotate == 1)
					{
					rotate = 2;
					}
				try
					{
					g.drawRegion(img, srcX, srcY, w, h, rotate, adjX, adjY, 0);
					}
				catch (Exception err)
					{
					}
				}
			}
		}
	}
