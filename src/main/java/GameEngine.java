/*
 * Runs one level of a side-scrolling shooter drawn on a MIDP Graphics canvas. The constructor
 * loads the level stream through loadLevel, which also cuts the tile map into passable runs and
 * per-column ground bounds, and then files each map object as deferred or position-triggered. Each
 * tick advances the scaled and real clocks, executes the deferred and queued events, fires area
 * events the hero has reached, and updates the actor lists in a fixed order, while paintState
 * draws the same lists in layers. The byte state steers both methods: 2 fades in, 1 is play, 0 is
 * an open menu, 4 and 5 run the win path, and 3 and 6 wait for a key. Leaving a level goes through
 * leaveLevel, whose static flags outlive the cleared instance until the next tick installs a new
 * screen.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameEngine
extends Game {
    /**
     * Static so it survives leaveLevel; paintState sets it when a level without a chapter cutscene
     * ends, and tick clears it after choosing the next screen.
     */
    public static boolean exitRequested = false;
    /**
     * Static so the next tick still sees it after instance is cleared; tick resets it once the new
     * screen is installed.
     */
    private static boolean transition = false;
    /**
     * When no exit was requested, a set flag makes tick reset the level stats and record the score
     * after the swap.
     */
    private static boolean restart = false;
    public String[] storyLines;
    public GameMap levelMap;
    public boolean respawnPending;
    /**
     * Measured on realTime, which keeps full speed in slow motion, so the respawn delay is not
     * stretched.
     */
    public long respawnTime;
    public boolean ready;
    public boolean showHud = false;
    /**
     * In state 1 this marks the intro pause: while set, the level clock and idle count stop and
     * tick runs the dialog handling. The hero's first landing and winLevel raise it.
     */
    public boolean playerReady = false;
    /**
     * Cleared once the hero is first found on the ground in state 1.
     */
    public boolean firstFrame = true;
    private boolean hudVisible;
    private boolean blinkToggle;
    /**
     * While set, the scaled clocks gain a third of each interval and enemyList is not updated.
     */
    public boolean slowMotion = false;
    public boolean flashing;
    /**
     * Level music is started at the end of the first tick that gets that far, then this is
     * cleared.
     */
    private boolean musicPending = true;
    /**
     * Shared by both menu toggles; while set, tick forwards input to handleInput and does nothing
     * else.
     */
    private boolean menuOpen;
    private boolean dialogTextHidden = true;
    /**
     * 2 fade-in, 1 play, 0 menu open, 3 failed, 4 won, 5 cutscene, 6 the other end message; tick
     * and paintState both branch on it.
     */
    public byte state = 2;
    /**
     * -1 when no combo runs; tick resets it once 3000 ms of totalTime pass after lastShotTime.
     */
    public byte comboIndex = -1;
    /**
     * Delayed event index queued when the current dialog ends; -1 afterwards.
     */
    public byte pendingEvent;
    public byte fullSpeedSide = -1;
    /**
     * State to restore when either menu closes.
     */
    private byte savedState;
    public byte lives = 0;
    public byte weaponType;
    /**
     * Side length of the connections table, 0 when the stream has none.
     */
    private byte mapSize = 0;
    /**
     * Capped at 255 each tick and drained 5 per 50 ms pulse while slow motion runs.
     */
    public short slowMotionEnergy;
    public short armor = 0;
    public short ammo = 0;
    public int screenWidth;
    public int screenHeight;
    public int mapCols;
    public int mapRows;
    public int tileSize;
    public int tileHeight;
    /**
     * Camera edges in the same 10-bit fixed point as object positions, refreshed by resetCamera at
     * the start of each tick.
     */
    public int cameraLeft;
    public int cameraRight;
    public int ammoCount;
    /**
     * Remaining blink pulses, one per 150 ms of timeMs.
     */
    public int shakeTicks = 0;
    public int frameCounter = 0;
    public int scoreTicks = 0;
    /**
     * Step used for trigger countdowns this tick; it is 0 unless continueFlag is set or the state
     * is 3.
     */
    private int deltaTime = 0;
    /**
     * Difficulty-2 pools reduced per kill by creditKill; -1 switches the deduction off, and mode 1
     * sets both to -1.
     */
    private int bonusA;
    private int bonusB;
    /**
     * dialogPages counts the pages of the current part, pageIndex is the page shown, and
     * linesPerPage comes from the dialog frame height; advanceDialog sets all three.
     */
    private int dialogPages;
    private int linesPerPage;
    private int pageIndex;
    /**
     * energyValue over maxEnergy sets the energy bar fill; the bar is hidden while maxEnergy is 0
     * or less.
     */
    public int maxEnergy;
    public int energyValue;
    /**
     * Frames of active play counted toward command 65.
     */
    private int idleTicks = 0;
    private int lastEvent = -1;
    private int pressCount;
    private int killCount;
    private int missCount;
    /**
     * Scaled clock: full frame steps normally, a third in slow motion; it drives the 50 ms tick
     * pulse and the blink timing.
     */
    private long timeMs;
    /**
     * realTime always gains the full interval, while slowedTime follows timeMs.
     */
    public long realTime = 0L;
    public long slowedTime = 0L;
    private long lastPulseTime;
    public static int selectedLevel = -1;
    public static byte gameMode;
    public static byte difficulty;
    /**
     * Shared level clock in ms, grown by tick only during active play; drawHud turns it into the
     * countdown and resets it when time runs out on foot.
     */
    public static long totalTime;
    /**
     * -1 means unused; otherwise it counts down during active play and stops at 0.
     */
    private long powerTimer = -1L;
    public long lastShotTime;
    /**
     * Sum of frame intervals from the point where tick passes its carryOver and mode checks; it
     * times the cutscene delay.
     */
    private long sceneTime;
    private long lastTickTime;
    /**
     * sceneTime when state 4 was last seen by tick.
     */
    private long cutsceneStart;
    /**
     * Remaining '$'-separated dialog text, consumed one part per advanceDialog call.
     */
    public String dialogText;
    /**
     * Actor and event lists are Focus chains: each node's payload is the element and head is the
     * next node. tick updates the actor lists and paintState draws them, each in a fixed order.
     */
    public Focus playerList = new Focus();
    public Focus effectList = new Focus();
    public Focus bulletList = new Focus();
    public Focus particleList = new Focus();
    public Focus backgroundList = new Focus();
    private Focus decorList = new Focus();
    public Focus foregroundList = new Focus();
    public Focus enemyList = new Focus();
    /**
     * terrainList and itemList must hold Soldier payloads, since activateAi casts them.
     */
    public Focus terrainList = new Focus();
    public Focus itemList = new Focus();
    /**
     * Position-triggered events, kept sorted by minX so tick can stop its walk early.
     */
    private Focus activeSet = new Focus();
    /**
     * Fired area events waiting for the hero to leave their box before their chained event is
     * queued.
     */
    private Focus pendingRemoval = new Focus();
    /**
     * Objects to execute at the start of the next tick.
     */
    private Focus deferredAdds = new Focus();
    /**
     * Delayed events whose countdown finished, executed on the next tick.
     */
    private Focus timedEvents = new Focus();
    public Focus hazardList = new Focus();
    /**
     * Door entries for each side, filled by placeHero in mode 1; getEventList picks one at random.
     */
    private Focus leftDoorList = new Focus();
    private Focus rightDoorList = new Focus();
    /**
     * Entries whose payload Focus carries a duration countdown and startOps bonus choices.
     */
    public Focus triggerList = new Focus();
    public Focus scrollList = new Focus();
    /**
     * Row 0 run spanning the whole map width; segmentAt returns it for any miss.
     */
    private Focus emptyNode;
    public MovingObject playerActor;
    public MovingObject helperActor;
    public Soldier hero = null;
    public Soldier sideUnit;
    public Soldier bossUnit;
    public int spawnCount;
    /**
     * Parallel arrays indexed by bonus index; null when the level lists no bonuses.
     */
    private byte[] bonusTypes;
    private byte[] bonusParams;
    public static GameEngine instance = null;
    /**
     * [column][row] tile indexes copied from the map, -1 for an empty cell.
     */
    public short[][] tileGrid;
    public byte[] tileFlags;
    /**
     * Per-column bounds of the ground stretch around each column, built at the end of loadLevel.
     */
    public short[] leftEdge;
    public short[] rightEdge;
    public boolean[] passable;
    public boolean[] solid;
    private String[] dialogLines;
    /**
     * Indexed by event index; each timer counts queueEvent calls until the event runs.
     */
    private Focus[] delayedEvents;
    /**
     * Indexed by spawnType in spawnEnemies; each template's action is its unit count.
     */
    private Focus[] spawnTemplates;
    /**
     * Map objects in stream order; the constructor routes them by the low four bits of kind.
     */
    public Focus[] objects;
    /**
     * All passable runs with emptyNode first; each run's param equals its index here.
     */
    public Focus[] segments;
    public Soldier[] enemies;
    /**
     * Indexed by row, not column: each row's runs from left to right.
     */
    private Focus[][] columnSegments;
    /**
     * [from][to][2] bytes read from the stream; the diagonal stays 0.
     */
    public byte[][][] connections;
    /**
     * Whether the level after this one is a chapter level, decided when tick sees state 4.
     */
    private boolean cutsceneReady = false;
    public boolean inDialog;
    /**
     * hero.now when warningText was last triggered; -1 keeps it hidden.
     */
    public long lastWarnTime = -1L;
    public String warningText = "Lack of grenades";
    public static long lastSceneTime;
    public static byte pendingArm = -1;
    public static boolean levelComplete;
    /**
     * Bottom reference of the dialog box; it slides down from -60 and goes back there when a
     * dialog ends.
     */
    private int dialogY = -60;
    public byte savedWeapon;
    public boolean trackTargets;
    public byte lastWinner;
    public long lastReward;
    public int scoreA, scoreB, capturesA, capturesB, targetsLeft;
    public MovingObject flagA, flagB;
    public boolean cutsceneActive, levelClear;
    public int finishDelay;

    /**
     * Loads everything the level needs: shared enemy data on first use, the level stream and the
     * sprite sequences, then leaves the engine in state 2. Exceptions thrown while reading are
     * printed and construction carries on.
     */
    public GameEngine(DataInputStream dataInputStream, byte isNewGame, byte progress, boolean randomSeed, byte firstLaunch) {
        super((byte)-3, (byte)0);
        MovingObject.resetLevelStats();
        super.inLevel = true;
        Game.overlayScreen = null;
        // Text is centred vertically in a row: with lineHeight 18 and a 12-pixel font it starts at
        // 3.
        super.textY = Game.lineHeight - Game.smallFont.getHeight() >> 1;
        super.topMargin = 10;
        MovingObject.current = null;
        gameMode = isNewGame;
        difficulty = progress;
        // The mode 1 option tables are lost, so mode 1 runs without a time limit or team pools.
        if (isNewGame == 1) {
            this.powerTimer = -1L;
            this.bonusA = this.bonusB = -1;
        }
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        int n = 0;
        try {
            Game.loadProgress = 0;
            // Enemies.dat is read only while tileCells is still null, so it is skipped whenever
            // tileCells is already set; reading it adds 2 to loadProgress.
            if (MovingObject.tileCells == null) {
                DataInputStream enemyStream;
                MovingObject.loadLevelData(enemyStream = new DataInputStream(this.getClass().getResourceAsStream("/Enemies.dat")));
                enemyStream.close();
                Game.loadProgress += 2;
            }
            // These static back-references are set before loadLevel runs and cleared again by
            // leaveLevel.
            Focus.game = this;
            EmulatorCheck.game = this;
            Frame.prepare();
            this.loadLevel(dataInputStream);
        }
        catch (Exception exception) {
            Exception exception2 = exception;
            exception.printStackTrace();
        }
        MovingObject.init(this);
        for (int i = 0; i < this.objects.length; ++i) {
            // The low four bits of kind pick the route: 0 waits in deferredAdds for the first
            // tick, 1 and 2 enter activeSet for position checks, and any other value is not filed
            // here.
            if ((n = (byte)(this.objects[i].kind & 0xF)) == 0) {
                this.deferSpawn(i);
                continue;
            }
            if (n != 2 && n != 1) continue;
            int n2 = this.objects[i].minX;
            // keep the active set sorted by left edge
            Focus focus = this.activeSet.head;
            // The scan stops at the first entry whose minX is not smaller, and that node, or null
            // at the end, is handed to addChild; with entries at 100 and 300, a new minX of 200
            // stops at 300.
            while (focus != null && ((Focus)focus.payload).minX < n2) {
                focus = focus.head;
            }
            this.activeSet.addChild(this.objects[i], focus);
        }
        // instance is published only after the objects are filed; leaveLevel sets it back to null.
        instance = this;
        Game.loadLoadingImages();
        Frame.buildSequence(MovingObject.loopOrder, Frame.frames);
        Frame.buildSequence(MovingObject.playerOrder, Frame.frameSet);
        // When the player rides, the turret frames and frameSet entry 5 are preloaded, the same
        // two that spawnBonusAt preloads.
        if (MovingObject.playerRiding) {
            Frame.preload(Frame.frames[MovingObject.turretType]);
            Frame.preload(Frame.frameSet[5]);
        }
        // The shop images and texts are loaded once and reused while mainSprites is set. The nine
        // entries are shop0..shop8 and shopstr0..shopstr8, one per text.
        if (!EmulatorCheck.skipChecks && super.mainSprites == null) {
            super.mainSprites = new Frame[4];
            super.mainSprites[0] = new Frame("sd.png");
            super.mainSprites[1] = new Frame("shop.png");
            super.mainSprites[2] = new Frame("weapon.png");
            super.mainSprites[3] = new Frame("shopbg.png");
            super.weaponSprites = new Frame[9];
            super.cardSprites = new Frame[9];
            super.descriptions = new String[]{"The hegemony of the most powerful in the game tanks, priced 2 Yuan",
                "Using shot cards can be replaced any weapon you want, one can purchase 3 tickets for $ 2",
                "Grenades, armored nemesis, tap to buy 30 for $ 2",
                "It does not worry about because after the death of starting, and are free to choose to unlock checkpoints, priced 2 Yuan",
                "Initial life permanently +1, priced 2 Yuan",
                "High-tech products, after use can withstand any attack of the enemy within 1 minute, priced 2 Yuan",
                "200 rounds of bullets, click OK to switch consumes a weapon switch card",
                "200 rounds of bullets, click OK to switch consumes a weapon switch card",
                "200 rounds of bullets, click OK to switch consumes a weapon switch card"};
            for (int i = 0; i < 9; ++i) {
                super.weaponSprites[i] = new Frame(new StringBuffer().append("shop").append(i).append(".png").toString());
                super.cardSprites[i] = new Frame(new StringBuffer().append("shopstr").append(i).append(".png").toString());
            }
        }
        // Loading ends in state 2, which paintState's fade moves to 1; keyState is cleared so keys
        // pressed during loading do not act on the first frame.
        this.state = 2;
        System.gc();
        GameCanvas.keyState = 0;
    }

    /**
     * Called when the hero is destroyed. With lives left it respawns 1500 ms later; with none
     * left the revive (66) is offered once (lives drop to -1, a paid revive sets them again), and
     * handlePurchase either revives the hero or removes it again, which ends the game here.
     */
    public final void playerDied() {
        if (Game.lives > 0) {
            this.respawnPending = true;
            this.respawnTime = this.realTime;
        } else if (Game.lives-- == 0 && gameMode == 0 && !EmulatorCheck.skipChecks) {
            Game.pendingCommand = 66;
            Game.pendingCommandSlot = 66;
            Game.busy = true;
        } else {
            this.failLevel();
        }
    }

    /**
     * Called when a boss or a side-0 unit dies; with no boss left alive the stage is won.
     */
    public final void checkStage() {
        // Only state 1 counts, so a death during the fade-in or after winLevel does not win again;
        // a bossIndex of 0 or below means no boss remains.
        if (Soldier.bossIndex <= 0 && this.state == 1) {
            this.winLevel();
        }
    }

    /**
     * Same counter that creditKill raises for side 0 killers.
     */
    public final void countKill() {
        ++this.killCount;
    }

    /**
     * Takes a queued delayed event off the queue before it runs.
     */
    public final void stopChain(int eventIndex) {
        if (eventIndex >= 0) {
            // findChild locates the node holding this event in timedEvents; a negative index does
            // nothing.
            this.timedEvents.removeChild(this.timedEvents.findChild(this.delayedEvents[eventIndex]));
        }
    }

    /**
     * The object executes at the start of the next tick, in the batch tick reads from
     * deferredAdds.
     */
    public final void deferSpawn(int objectIndex) {
        this.deferredAdds.addChild(this.objects[objectIndex], null);
    }

    /**
     * Each delayed event is a countdown: every call lowers its timer, and it joins timedEvents
     * only once the timer reaches 0 or less, so a timer of 3 runs on the third call and any later
     * call queues it again. A negative index is ignored.
     */
    public final void queueEvent(int eventIndex) {
        if (eventIndex < 0) {
            return;
        }
        System.out.println(new StringBuffer().append("queueEvent index:").append(eventIndex).toString());
        if (--this.delayedEvents[eventIndex].timer <= 0) {
            this.timedEvents.addChild(this.delayedEvents[eventIndex], null);
        }
    }

    /**
     * gameMode 1 plays no music. State 4 hands over to the boss-level check in tick.
     */
    public final void winLevel() {
        if (gameMode != 1) {
            Game.canvas.bgm.load(new StringBuffer().append("bg/").append(MusicPlayer.jingleNames[0]).toString(), "midi", (byte)1, true, (byte)0);
        }
        // Raising playerReady stops the level clock and the idle count, and zeroing energyValue
        // empties the energy bar.
        this.playerReady = true;
        this.state = 4;
        this.energyValue = 0;
    }

    /**
     * Picks a random door entry for one side: starting at the first node it steps forward
     * randomPositive(param) times, so a result of 2 returns the third entry's payload. The list
     * needs at least one node, since head is read without a check.
     */
    public final Focus getEventList(boolean left) {
        Focus scrollFocus = this.leftDoorList;
        if (!left) {
            scrollFocus = this.rightDoorList;
        }
        Focus focus = scrollFocus.head;
        Focus scrollEntry = (Focus)focus.payload;
        int rnd = MovingObject.randomPositive(scrollFocus.param);
        int i = 0;
        while (i < rnd) {
            scrollEntry = (Focus)(focus = focus.head).payload;
            ++i;
        }
        return scrollEntry;
    }

    /**
     * In mode 1 the entry only joins the door list for its side, plus spawn slot 0 for a new game.
     * Otherwise only side 0 with isVertical 0 acts: it builds the hero at the entry's position
     * shifted down by 10 bits, links it back through sprite, copies the shared lives, makes the
     * map follow it and refreshes the camera.
     */
    public final void placeHero(byte side, byte isVertical, Focus scrollEntry, boolean isNewGame) {
        if (gameMode == 1) {
            if (side == 0) {
                this.leftDoorList.addChild(scrollEntry, null);
            } else {
                this.rightDoorList.addChild(scrollEntry, null);
            }
            if (isNewGame) {
                MovingObject.spawnAt(this, 0);
            }
            return;
        }
        if (side == 0 && isVertical == 0) {
            this.hero = new Soldier((byte)0, scrollEntry.posX >> 10, scrollEntry.posY >> 10, this.terrainList, (byte)MovingObject.playerWeapon);
            scrollEntry.sprite = this.hero;
            this.hero.lives = Game.lives;
            this.levelMap.target = this.hero;
            this.resetCamera();
        }
    }

    /**
     * Sprites are loaded before the lookup so the animation can be found. If the name is missing
     * (index -1), the object keeps the 44x40 size given to setBounds.
     */
    public final void spawnBonusAt(int posX, int posY) {
        Frame.preload(Frame.frameSet[5]);
        Frame.preload(Frame.frames[MovingObject.turretType]);
        MovingObject lf = new MovingObject();
        lf.setBounds((byte)11, posX >> 10, posY >> 10, 44, 40, false);
        // Health starts from 250 scaled by difficulty; spawnMapObject builds the same object with
        // a fixed 600.
        lf.health = lf.maxHealth = Game.adjustForDifficulty(250);
        int n = Scroller.findIndex(Frame.spriteNames[16], Frame.altNames);
        if (n != -1) {
            lf.anim = Frame.anims[n];
            lf.animated = true;
            lf.facing = 5;
            lf.setFrameSet(lf.facing);
            // Size comes from the first right-facing alt box, right minus left and bottom minus
            // top: a box {4, 2, 40, 38} gives 36 by 36.
            lf.width = lf.anim.altBoxesRight[0][2] - lf.anim.altBoxesRight[0][0];
            lf.height = lf.anim.altBoxesRight[0][3] - lf.anim.altBoxesRight[0][1];
        }
        lf.setAnimation(5, 5, true, true);
        lf.baseFrame = 2;
        // The object joins playerList on side 1, so tick updates it and paintState draws it with
        // the player layer.
        lf.list = this.playerList;
        lf.list.addChild(lf, null);
        lf.isStatic = false;
        lf.side = 1;
    }

    /**
     * A null array spawns nothing. Each entry indexes the bonusTypes and bonusParams pairs read by
     * loadLevel, and type 17 goes through spawnBonusAt instead. When scatter is false, both
     * random arguments are replaced by 0.
     */
    public final void spawnBonuses(byte[] bonusIndexes, int posX, int posY, boolean scatter, Focus parentEvent) {
        if (bonusIndexes == null) {
            return;
        }
        for (int i = bonusIndexes.length - 1; i >= 0; --i) {
            int value = bonusIndexes[i];
            byte bonusType = this.bonusTypes[value];
            byte bonusParams = this.bonusParams[value];
            switch (bonusType) {
                case 17: {
                    this.spawnBonusAt(posX, posY);
                    break;
                }
                default: {
                    if (scatter) {
                        MovingObject lf = new MovingObject(posX >> 10, posY >> 10, MovingObject.randomPositive(4), 5 + MovingObject.rand(3), bonusType, bonusParams);
                        // effect links each pickup back to the event that dropped it.
                        lf.effect = parentEvent;
                        break;
                    }
                    MovingObject lf = new MovingObject(posX >> 10, posY >> 10, 0, 0, bonusType, bonusParams);
                    lf.effect = parentEvent;
                }
            }
        }
    }

    /**
     * Type 16 repeats spawnBonusAt's build with a fixed 600 health, without its preloads, and
     * leaves sourceEvent.sprite untouched; every other type is constructed from the event and
     * stored back in its sprite.
     */
    public final void spawnMapObject(Focus sourceEvent, byte type, short direction) {
        MovingObject lf;
        if (type == 16) {
            lf = new MovingObject();
            lf.setBounds((byte)11, sourceEvent.posX >> 10, sourceEvent.posY >> 10, 44, 40, false);
            lf.maxHealth = 600;
            lf.health = 600;
            int n = Scroller.findIndex(Frame.spriteNames[16], Frame.altNames);
            if (n != -1) {
                lf.anim = Frame.anims[n];
                lf.animated = true;
                lf.facing = 5;
                lf.setFrameSet(lf.facing);
                lf.width = lf.anim.altBoxesRight[0][2] - lf.anim.altBoxesRight[0][0];
                lf.height = lf.anim.altBoxesRight[0][3] - lf.anim.altBoxesRight[0][1];
            }
            lf.setAnimation(5, 5, true, true);
            lf.baseFrame = 2;
            lf.list = this.playerList;
            lf.list.addChild(lf, null);
            lf.isStatic = false;
            lf.side = 1;
            return;
        }
        lf = new MovingObject(sourceEvent, type, direction);
        sourceEvent.sprite = lf;
    }

    /**
     * Spawns template.action units and bumps sourceEvent.timer once per unit. Only the last unit is
     * kept in sourceEvent.sprite, and a count of 0 leaves it null.
     */
    public final void spawnEnemies(Focus sourceEvent, byte spawnType, boolean atSource) {
        Focus template = this.spawnTemplates[spawnType];
        int posX = sourceEvent.posX;
        int posY = sourceEvent.posY;
        Soldier unit = null;
        for (int i = 0; i < template.action; ++i) {
            ++sourceEvent.timer;
            int x = posX;
            int y = posY;
            if (!atSource) {
                // Equal edges, as before the first resetCamera when both are 0, are refreshed
                // before use.
                if (this.cameraLeft == this.cameraRight) {
                    this.resetCamera();
                }
                // The template's low four bits choose the entry side: 0 enters at the left camera
                // edge, any other value at the right, and 2 is first replaced by a random pick.
                int n = template.kind & 0xF;
                if (n == 2) {
                    n = MovingObject.rand(2);
                }
                // rand may yield a negative value, so it is folded to its magnitude to keep
                // the 0/1 choice.
                if (n < 0) {
                    n = -n;
                }
                int edgeX = 0;
                int step = 0;
                if (n == 0) {
                    edgeX = this.cameraLeft;
                    step = -1;
                } else {
                    edgeX = this.cameraRight;
                    step = 1;
                }
                // spawn one column outside the camera edge, kept inside the map
                int cell = edgeX / MovingObject.tileWidth + step;
                // The cell is kept within 1 to mapCols - 3; with mapCols 50, a cell of 49 becomes
                // 47 and a cell of 0 becomes 1.
                if (cell <= 0) {
                    cell = 1;
                }
                if (cell >= this.mapCols - 2) {
                    cell = this.mapCols - 2 - 1;
                }
                // y sits one row below the column's ground row, offset by scrollBase, and x adds a
                // random offset from rand(2048) to the cell start.
                int tileY = MovingObject.groundRows[cell] + 1;
                x = (cell *= MovingObject.tileWidth) + MovingObject.rand(2048);
                y = tileY * MovingObject.tileHeight + MovingObject.scrollBase;
            }
            // Both paths keep x at least 24576 inside the left edge and inside viewRight.
            if (x < 24576) {
                x = 24576;
            }
            if (x + 24576 >= MovingObject.viewRight) {
                x = MovingObject.viewRight - 1 - 24576;
            }
            // An index of 5 or more builds a template soldier in itemList when isSpecial is set or
            // terrainList otherwise; index 2 becomes bossUnit facing 2; any other value builds
            // sideUnit with the player's weapon.
            if (template.index >= 5) {
                unit = new Soldier(sourceEvent, template, template.index, (byte)template.param, x, y, template.isSpecial ? this.itemList : this.terrainList);
            } else if (template.index == 2) {
                unit = new Soldier(x >> 10, y >> 10, (byte)3, !template.isSpecial);
                this.bossUnit = unit;
                this.bossUnit.facing = 2;
            } else {
                unit = new Soldier(x >> 10, y >> 10, (byte)MovingObject.playerWeapon, !template.isSpecial);
                this.sideUnit = unit;
            }
            unit.side = template.isSpecial ? (byte)1 : (byte)0;
        }
        sourceEvent.sprite = unit;
    }

    /**
     * Clears hudVisible and fullSpeedSide along with slow motion; tick calls it when
     * slowMotionEnergy runs out.
     */
    public final void endSlowMotion() {
        this.hudVisible = false;
        this.slowMotion = false;
        this.fullSpeedSide = -1;
    }

    /**
     * Tears the level down. transition makes the next tick swap in a new Game, and makes
     * paintState delegate to the base class meanwhile. The forced synchronous repaint happens
     * before the static references are cleared.
     */
    public final void leaveLevel(boolean restartImmediately) {
        Game.loadProgress = 0;
        super.targetScore = 1L;
        // restart is static, so tick still reads it after instance is cleared.
        restart = restartImmediately;
        instance = null;
        Game.releaseImages();
        Game.canvas.screen.mode = 1;
        transition = true;
        Game.canvas.repaint();
        Game.canvas.serviceRepaints();
        MovingObject.level = null;
        EmulatorCheck.game = null;
        Focus.game = null;
        Focus.instance = null;
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Puts this level's scene clock into lastSceneTime and resumes play in state 1.
     */
    public final void resumeLevel() {
        // tick calls this right after hero.respawn; the keyState reset drops any press made during
        // the respawn delay.
        this.state = 2;
        GameCanvas.keyState = 0;
        lastSceneTime = this.sceneTime;
        this.state = 1;
    }

    /**
     * State 3 shows the fail text in paintState and waits in tick for any key, which leaves
     * without a restart; mode 1 plays no jingle.
     */
    public final void failLevel() {
        if (gameMode != 1) {
            Game.canvas.bgm.load(new StringBuffer().append("bg/").append(MusicPlayer.jingleNames[1]).toString(), "midi", (byte)1, true, (byte)0);
        }
        this.state = 3;
        GameCanvas.keyState = 0;
    }

    /**
     * Opening saves the state and enters state 0 with menu 32; closing restores it. The two
     * toggles share menuOpen and savedState, so either one closes a menu opened by the other.
     */
    public final void togglePauseMenu() {
        GameCanvas.keyState = 0;
        if (this.menuOpen) {
            this.state = this.savedState;
        } else {
            this.savedState = this.state;
            this.state = 0;
            this.initMenu((byte)32, false);
        }
        this.menuOpen = !this.menuOpen;
    }

    /**
     * Works like togglePauseMenu but opens menu 0.
     */
    public final void toggleMainMenu() {
        GameCanvas.keyState = 0;
        if (this.menuOpen) {
            this.state = this.savedState;
        } else {
            this.savedState = this.state;
            this.state = 0;
            System.out.println("//////////////////\u83dc\u5355");
            this.initMenu((byte)0, false);
        }
        this.menuOpen = !this.menuOpen;
    }

    public final void tick() {
        // The camera is refreshed first on every call, even during a transition or before loading
        // finishes.
        this.resetCamera();
        // On exit, gameMode 1 restarts, and any other mode moves to the next currentLevel. Without
        // exit, a plain Game(2) follows, plus a reset when restart is set.
        if (transition) {
            GameCanvas.keyState = 0;
            if (exitRequested) {
                if (gameMode == 1) {
                    Game lq = new Game((byte)2, (byte)0);
                    Game.canvas.screen = lq;
                    Game.recordScore(true);
                } else {
                    ++Game.currentLevel;
                    Game.canvas.screen = new Game((byte)1, (byte)0);
                }
                exitRequested = false;
            } else {
                Game.canvas.screen = new Game((byte)2, (byte)0);
                if (restart) {
                    MovingObject.resetLevelStats();
                    Game.recordScore(gameMode == 1);
                }
            }
            transition = false;
            return;
        }
        Game.updateFlashTimers();
        // carryOver blanks the screen in paintState until any key is seen; that key is consumed
        // and nothing else runs this frame.
        if (super.carryOver) {
            if (GameCanvas.keyState != 0) {
                GameCanvas.keyState = 0;
                super.carryOver = false;
            }
            return;
        }
        if (super.mode == 0) {
            return;
        }
        // s is the frame interval; n, a third of it, is what the scaled clocks gain per frame in
        // slow motion, so s 60 gives 20.
        short s = GameCanvas.frameInterval;
        int n = s / 3;
        this.sceneTime += s;
        boolean continueFlag = false;
        // continueFlag marks active play, state 1 with playerReady clear, and is forced on in
        // state 5; it skips the any-key exit check and lets triggers count down.
        if (!this.playerReady && this.state == 1) {
            continueFlag = true;
        }
        // While an overlay screen is shown, only the overlay is repainted and the level does not
        // advance.
        if (super.overlayShown) {
            Game.overlayScreen.repaint();
            return;
        }
        if (this.menuOpen) {
            this.handleInput();
            return;
        }
        // When none of the skipChecks, tampered or purchased flags hold and gameMode is 0, active
        // frames are counted; past 500, command 65 is raised on every later tick, since idleTicks
        // is not reset in this method.
        if (!EmulatorCheck.skipChecks && !EmulatorCheck.tampered && !Game.menuScreen.purchased && gameMode == 0) {
            if (this.state == 1 && !this.playerReady) {
                ++this.idleTicks;
            }
            if (this.idleTicks > 500) {
                Game.overlayScreen = Game.menuScreen;
                Game.pendingCommand = 65;
                Game.pendingCommandSlot = 65;
                Game.busy = true;
            }
        }
        // In state 4 the cutscene clock restarts on every tick. If the next level is a chapter
        // level, state 5 starts at once with menu 16; otherwise the state stays 4 with
        // cutsceneReady false until paintState's fade moves it to 5.
        if (this.state == 4) {
            this.cutsceneStart = this.sceneTime;
            this.cutsceneReady = Game.isChapterLevel((byte)(Game.currentLevel + 1));
            if (this.cutsceneReady) {
                this.state = 5;
                this.initMenu((byte)16, false);
            }
        }
        // For the first 2500 ms of state 5 keys are discarded; after that handleInput drives the
        // menu and the rest of tick is skipped.
        if (this.state == 5) {
            continueFlag = true;
            if (this.sceneTime - this.cutsceneStart > 2500L) {
                this.handleInput();
                return;
            }
            GameCanvas.keyState = 0;
        }
        // Bit 0x80 toggles the pause menu outside states 2 and 3, and bit 0x40 toggles the main
        // menu in states 1 and 2. A toggle clears keyState, so only one of them acts per frame.
        if (this.state != 3 && this.state != 2 && (GameCanvas.keyState & 0x80) != 0 && !EmulatorCheck.skipChecks) {
            this.togglePauseMenu();
        }
        if ((this.state == 2 || this.state == 1) && (GameCanvas.keyState & 0x40) != 0) {
            this.toggleMainMenu();
        }
        // In states 3 and 6, any positive keyState leaves the level without a restart.
        if (!continueFlag) {
            int n2 = GameCanvas.keyState;
            switch (this.state) {
                case 3: 
                case 6: {
                    if (n2 <= 0) break;
                    this.leaveLevel(false);
                }
            }
        }
        // Nothing below runs until loadProgress reaches 116; paintState shows the loading screen
        // under the same threshold.
        if (Game.loadProgress < 116) {
            return;
        }
        int n2 = 0;
        // This tick is raised at most once per 50 ms of timeMs. In slow motion, with a 60 ms
        // delay, that is every third frame, and each tick drains 5 energy.
        if (this.timeMs - this.lastTickTime > 50L) {
            n2 = 1;
            this.lastTickTime = this.timeMs;
        }
        // Both meters are capped at 255 before this tick uses them.
        if (this.slowMotionEnergy > 255) {
            this.slowMotionEnergy = 255;
        }
        if (this.armor > 255) {
            this.armor = 255;
        }
        // In slow motion timeMs and slowedTime gain a third of the interval while realTime gains
        // all of it, so the respawn delay keeps real pace and blink pulses stretch.
        if (this.slowMotion) {
            this.timeMs += n;
            this.realTime += s;
            this.slowedTime += n;
            if (n2 != 0) {
                this.slowMotionEnergy = (short)(this.slowMotionEnergy - 5);
                if (this.slowMotionEnergy <= 0) {
                    this.slowMotionEnergy = 0;
                    // Running out of energy ends slow motion.
                    this.endSlowMotion();
                }
            }
        } else {
            this.timeMs += s;
            this.realTime += s;
            this.slowedTime += s;
        }
        // The combo expires 3000 ms of totalTime after the last shot; tick grows totalTime only
        // during active play.
        if (this.comboIndex != -1 && totalTime - this.lastShotTime > 3000L) {
            this.comboIndex = -1;
        }
        // Triggers count down by deltaTime, which is the frame interval only with continueFlag set
        // or in state 3, and 0 otherwise.
        this.deltaTime = 0;
        if (continueFlag || this.state == 3) {
            this.deltaTime = s;
        }
        // Both queues are read into arrays and cleared before any entry executes, so events queued
        // while executing wait for the next tick; each batch runs from its last child to its
        // first.
        Focus[] deferred = this.deferredAdds.getChildren();
        this.deferredAdds.clearChildren();
        Focus[] timed = this.timedEvents.getChildren();
        this.timedEvents.clearChildren();
        if (deferred != null) {
            for (int i = deferred.length - 1; i >= 0; --i) {
                deferred[i].execute();
            }
        }
        if (timed != null) {
            for (int i = timed.length - 1; i >= 0; --i) {
                timed[i].execute();
            }
        }
        Focus triggerNode = this.triggerList.head;
        while (triggerNode != null) {
            Focus trigger;
            // A trigger with positive duration counts down; at 0 or less, one random startOps
            // entry goes into the shared one-byte buffer, a scattered bonus drops at the trigger
            // and timer becomes 1. Duration then stays at or below 0, so it fires once: with
            // duration 1000 and 50 ms steps it fires on the twentieth counted frame.
            if ((trigger = (Focus)triggerNode.payload).duration > 0) {
                trigger.duration -= this.deltaTime;
                if (trigger.duration <= 0) {
                    Focus.oneByteBuffer[0] = trigger.startOps[MovingObject.randomPositive(trigger.startOps.length)];
                    this.spawnBonuses(Focus.oneByteBuffer, trigger.posX, trigger.posY, true, trigger);
                    trigger.timer = 1;
                }
            }
            triggerNode = triggerNode.head;
        }
        if (this.hero != null) {
            // The hero respawns 1500 ms after respawnPending is set. This costs a life of the
            // hero and of the game, except when currentLevel is 27.
            if (this.respawnPending && this.realTime - this.respawnTime > 1500L) {
                this.respawnPending = false;
                // A riding hero's walker sprite is removed before the respawn.
                if (this.hero.riding) {
                    this.hero.walkerSprite.remove();
                }
                if (Game.currentLevel != 27) {
                    --this.hero.lives;
                    --Game.lives;
                }
                this.hero.respawn();
                this.resumeLevel();
            }
            // The hero's horizontal centre and worldY are what the event boxes are tested against.
            int n3 = this.hero.worldX + this.hero.halfWidth;
            int n4 = this.hero.worldY;
            // fire events whose area the hero has reached; the set is sorted by left edge
            Focus activeEntry = this.activeSet.head;
            while (activeEntry != null) {
                Focus lf = (Focus)activeEntry.payload;
                // The next node is read before any removal so the walk continues past a removed
                // entry.
                Focus next = activeEntry.head;
                // Only entries whose minX lies left of the hero centre are considered. Kind 1
                // entries fire when the centre is inside their box, and those with action 2, or
                // action 0 with index -2, then wait in pendingRemoval; other kinds fire once the
                // centre passes minX. Since the set is sorted, the first non-kind-1 entry at or
                // right of the centre ends the walk.
                if (lf.minX < n3) {
                    if ((lf.kind & 0xF) == 1) {
                        if (n3 <= lf.maxX && n4 >= lf.minY && n4 <= lf.maxY) {
                            this.activeSet.removeChild(activeEntry);
                            lf.execute();
                            if (lf.action == 0 && lf.index == -2 || lf.action == 2) {
                                this.pendingRemoval.addChild(lf, null);
                            }
                        }
                    } else {
                        this.activeSet.removeChild(activeEntry);
                        lf.execute();
                    }
                } else if ((lf.kind & 0xF) != 1) break;
                activeEntry = next;
            }
            // events left behind once the hero exits their area
            activeEntry = this.pendingRemoval.head;
            while (activeEntry != null) {
                Focus lf = (Focus)activeEntry.payload;
                Focus nextIn = activeEntry.head;
                // Leaving the box queues the entry's chained event and removes the entry from
                // pendingRemoval, and chainId is then cleared to -1.
                if (n3 < lf.minX || n3 > lf.maxX || n4 < lf.minY || n4 > lf.maxY) {
                    this.pendingRemoval.removeChild(activeEntry);
                    if (lf.chainId >= 0) {
                        this.queueEvent(lf.chainId);
                    }
                    lf.chainId = -1;
                }
                activeEntry = nextIn;
            }
        }
        if (this.state == 1) {
            // The first time the hero stands on the ground, play pauses for the intro: playerReady
            // is raised, the hero's velocity and timestamp are zeroed and firstFrame is cleared.
            if (this.firstFrame) {
                if (this.hero != null && this.hero.onGround) {
                    this.playerReady = true;
                    this.firstFrame = false;
                    this.dialogTextHidden = true;
                    this.hero.blocked = false;
                    MovingObject heroActor = this.hero;
                    this.hero.velY = 0;
                    heroActor.velX = 0;
                    this.hero.lastTimeStamp = 0L;
                }
            } else {
                if (this.playerReady) {
                    boolean continueAfterDialog = false;
                    this.updateIntro(true);
                    // The dialog box slides in 30 per frame. With screenHeight 320, it goes from -60
                    // to 240 in 10 frames.
                    if (this.dialogY < (super.screenHeight >> 1) + 60) {
                        this.dialogY += 30;
                    }
                    // Dialog keys act only once introStep is 6.
                    if (this.inDialog) {
                        if (super.introStep == 6) {
                            this.dialogTextHidden = false;
                            // Bit 0x2000 skips the rest of the dialog and bit 0x20 turns the page;
                            // after the last page advanceDialog loads the next '$' part and
                            // reports true only when no text is left.
                            if ((GameCanvas.keyState & 0x2000) != 0) {
                                continueAfterDialog = true;
                                GameCanvas.keyState = 0;
                                this.dialogPages = 0;
                            }
                            if ((GameCanvas.keyState & 0x20) != 0) {
                                GameCanvas.keyState = 0;
                                if (++this.pageIndex == this.dialogPages) {
                                    continueAfterDialog = this.advanceDialog();
                                }
                            }
                            // When the dialog ends, the held event is queued. Resetting dialogY
                            // to -60 makes the next dialog slide in again.
                            if (continueAfterDialog) {
                                this.dialogPages = 0;
                                this.inDialog = false;
                                Frame.drawNone(Frame.app);
                                this.queueEvent(this.pendingEvent);
                                this.pendingEvent = -1;
                                this.dialogY = -60;
                            }
                        } else if ((GameCanvas.keyState & 0x2000) != 0) {
                            GameCanvas.keyState = 0;
                        }
                    }
                }
                // Outside the intro pause the dialog text stays hidden, and a bit 0x2000 press
                // before step 6 also resets pressCount.
                if (!this.playerReady && this.inDialog) {
                    if (super.introStep != 6 && (GameCanvas.keyState & 0x2000) != 0) {
                        GameCanvas.keyState = 0;
                        this.pressCount = 0;
                    }
                    this.dialogTextHidden = true;
                }
            }
        }
        // The level clock and the power timer advance only during active play; powerTimer stays -1
        // when unused and otherwise stops at 0.
        if (!this.playerReady && !this.firstFrame && this.state == 1) {
            totalTime += s;
            if (this.powerTimer != -1L) {
                this.powerTimer -= s;
                if (this.powerTimer <= 0L) {
                    this.powerTimer = 0L;
                }
            }
        }
        // Each remaining shake tick flips blinkToggle once per 150 ms of timeMs, and the last one
        // forces it false; shakeTicks 4 flips it four times over about 600 ms.
        if (this.shakeTicks > 0 && this.timeMs - this.lastPulseTime > 150L) {
            this.lastPulseTime = this.timeMs;
            this.blinkToggle = !this.blinkToggle;
            --this.shakeTicks;
            if (this.shakeTicks == 0) {
                this.blinkToggle = false;
            }
        }
        // In states 3 to 6 only terrainList is updated, and AI activation, effect cleanup and the
        // music start are skipped.
        if (this.state > 2) {
            GameEngine.updateActors(this.terrainList);
            return;
        }
        // Lists update in this fixed order; enemyList is frozen while slow motion is on.
        GameEngine.updateActors(this.terrainList);
        GameEngine.updateActors(this.itemList);
        GameEngine.updateActors(this.playerList);
        GameEngine.updateActors(this.backgroundList);
        GameEngine.updateActors(this.decorList);
        GameEngine.updateActors(this.foregroundList);
        GameEngine.updateActors(this.bulletList);
        GameEngine.updateActors(this.particleList);
        if (!this.slowMotion) {
            GameEngine.updateActors(this.enemyList);
        }
        // terrainList and itemList payloads get aiActive raised on every tick that reaches this
        // point.
        GameEngine.activateAi(this.terrainList);
        GameEngine.activateAi(this.itemList);
        // Each effect is destroyed and the list emptied, so no effect survives past the end of the
        // tick that reaches here.
        Focus effect = this.effectList.head;
        while (effect != null) {
            ((MovingObject)effect.payload).destroy();
            effect = effect.head;
        }
        this.effectList.clearChildren();
        String string = null;
        // Music is chosen once per level from currentLevel + 1. Boss levels get a boss track, and
        // the last entry of chapterLevels gets its own track.
        if (this.musicPending) {
            byte levelNumber = (byte)(1 + Game.currentLevel);
            if (Game.isChapterLevel(levelNumber)) {
                string = Game.chapterLevels[Game.chapterLevels.length - 1] == levelNumber ? "bg/lastBoss" : "bg/Boss";
            } else {
                string = new StringBuffer().append("bg/level").append(Game.chapterForLevel(levelNumber)).toString();
            }
            Game.canvas.bgm.load(string, "midi", (byte)-1, true, (byte)0);
            this.musicPending = false;
        }
    }

    /**
     * Ticks every actor of a list in order; the next node is read after each tick returns.
     */
    private static void updateActors(Focus list) {
        Focus node = list.head;
        while (node != null) {
            ((MovingObject)node.payload).tick();
            node = node.head;
        }
    }

    /**
     * Raises aiActive on each Soldier in the list; the next node is taken before the flag is set.
     */
    private static void activateAi(Focus list) {
        Focus node = list.head;
        while (node != null) {
            Soldier unit = (Soldier)node.payload;
            node = node.head;
            unit.aiActive = true;
        }
    }

    /**
     * Takes the next part off dialogText and splits it into pages. Each part is '$', one character
     * that is read and ignored, then text up to the next '$': for "$Ahello$Bbye" the first call
     * keeps "hello" and leaves "$Bbye", the second keeps "bye" and leaves "", and the third clears
     * the paging and returns true.
     */
    public final boolean advanceDialog() {
        if (this.dialogText == null || this.dialogText.length() == 0) {
            this.dialogPages = 0;
            this.pageIndex = 0;
            this.dialogLines = null;
            return true;
        }
        int n = this.dialogText.length();
        String string = this.dialogText;
        // the next part runs up to the following '$'
        if ((n = string.indexOf("$", 1)) == -1) {
            n = string.length();
        }
        string.charAt(1);
        String string2 = string.substring(2, n);
        this.dialogText = this.dialogText.substring(n, this.dialogText.length());
        // Lines wrap 120 pixels short of the screen width; lines per page are the dialog frame
        // height less 20 divided by the font height, and pages round up, so 7 lines at 3 per page
        // make 3 pages.
        this.dialogLines = Focus.wrapText(string2, super.screenWidth - 120, Game.smallFont);
        int n2 = Game.smallFont.getHeight();
        this.linesPerPage = (Frame.frameGrid[20][0].height - 20) / n2;
        this.dialogPages = this.dialogLines.length / this.linesPerPage;
        if (this.dialogLines.length % this.linesPerPage != 0) {
            ++this.dialogPages;
        }
        this.pageIndex = 0;
        return false;
    }

    /**
     * Draws the frame in layers chosen by state: map, background list, then the state's screen or
     * the play layers, map foreground, fades, energy bar, dialog box and HUD. Nothing is drawn
     * while mode is 0 or before the hero exists.
     */
    public final void paintState(Graphics g) {
        if (transition) {
            super.paintState(g);
            return;
        }
        if (super.carryOver) {
            g.setColor(0);
            g.fillRect(0, 0, super.screenWidth, super.screenHeight);
            return;
        }
        if (Game.loadProgress < 116) {
            Game.paintLoading(g);
            return;
        }
        if (super.mode == 0) {
            return;
        }
        if (this.hero == null) {
            return;
        }
        // The map is not drawn in state 0.
        if (this.state != 0 && this.levelMap != null) {
            this.levelMap.paint(g);
        }
        this.drawList(g, this.backgroundList);
        if (super.overlayShown) {
            Game.overlayScreen.paint(g);
            return;
        }
        switch (this.state) {
            case 0: 
            case 5: {
                // Within the cutscene delay, 2500 ms with a chapter cutscene and 10 ms without,
                // state 5 breaks out and draws like play below. After it, a level without a
                // cutscene ends with exitRequested and a restarting leaveLevel; otherwise terrain,
                // HUD and menu items are drawn, with the background skipped in state 5.
                if (this.state != 0 && this.sceneTime - this.cutsceneStart <= (this.cutsceneReady ? 2500 : 10)) {
                    break;
                }
                this.drawList(g, this.terrainList);
                if (this.cutsceneReady) {
                    this.drawHud(g);
                }
                if (!this.cutsceneReady && this.state != 0) {
                    GameEngine.exitRequested = true;
                    GameEngine.instance.leaveLevel(true);
                    return;
                }
                if (!this.cutsceneReady || this.state != 5) {
                    this.paintBackground(g);
                }
                this.paintItems(g);
                return;
            }
            case 3: 
            case 6: {
                this.paintBackground(g);
                // States 3 and 6 show a fixed message over the background; state 3 gets the
                // failure text.
                g.setColor(0x00FFFFFF);
                String message = "Gaming fail";
                if (this.state != 3) {
                    message = "Congratulations to smooth customs clearance";
                }
                g.drawString(message, super.screenWidth >> 1, (super.screenHeight >> 1) - 40, 17);
                g.drawString("Press any key", super.screenWidth >> 1, (super.screenHeight >> 1) + 30, 17);
                return;
            }
        }
        // Play layers: foreground, items, terrain, then bullets, particles and the player list;
        // states 4 and 5 keep only foreground and terrain.
        this.drawList(g, this.foregroundList);
        if (this.state != 5 && this.state != 4) {
            this.drawList(g, this.itemList);
        }
        this.drawList(g, this.terrainList);
        if (this.state != 5 && this.state != 4) {
            this.drawList(g, this.bulletList);
            this.drawList(g, this.particleList);
            this.drawList(g, this.playerList);
        }
        if (this.state != 0 && this.levelMap != null) {
            this.levelMap.paintForeground(g);
        }
        switch (this.state) {
            case 2: {
                // The state 2 fade switches to play once fadeTransition reports completion; in
                // state 4 without a chapter cutscene, the fade out moves to state 5 and opens menu
                // 16.
                if (SplashScreen.fadeTransition(g, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 5, 3000, 300)) {
                    this.state = 1;
                }
                g.setColor(-1);
                break;
            }
            case 4: {
                if (!this.cutsceneReady && SplashScreen.fadeTransition(g, 2, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 5, 3000, 300)) {
                    this.state = 5;
                    this.initMenu((byte)16, false);
                }
            }
        }
        if (this.state != 0 && this.levelMap != null && this.maxEnergy > 0) {
            // The fill scales the space from x 53 to the right margin by energyValue over
            // maxEnergy in 8-bit fixed point: on a 240-wide screen with 50 of 100 energy, 185
            // becomes 92.
            int n3 = this.screenHeight - 4 - 4;
            int n4 = this.screenWidth - 2 - 52;
            int[] barSlices = new int[]{0, 10, 20};
            Frame.drawStretched(g, Frame.frameGrid[14][0], barSlices, 1, 51, n3, super.screenWidth);
            --n4;
            n4 = (n4 * this.energyValue << 8) / this.maxEnergy >> 8;
            g.setColor(204, 34, 153);
            g.fillRect(53, n3 + 2, n4, 4);
        }
        if (this.inDialog && this.state != 2) {
            Frame dialogFrame = Frame.frameGrid[20][0];
            int n2 = super.screenWidth;
            int[] dialogSlices = new int[]{0, 110, 135};
            Frame.drawStretched(g, dialogFrame, dialogSlices, 1, GameCanvas.screenWidth - n2 >> 1, this.dialogY - 30 - dialogFrame.height, n2);
            // Only the current page is printed: lines linesPerPage * pageIndex up to the next page
            // start, clipped to the line count, beginning 12 below the box top and 100 right of
            // its left edge.
            if (!this.dialogTextHidden && this.dialogPages > 0) {
                g.setColor(-1);
                g.setFont(Game.smallFont);
                int n5 = Game.smallFont.getHeight();
                int n6 = this.linesPerPage * this.pageIndex;
                int n7 = n6 + this.linesPerPage;
                if (n7 > this.dialogLines.length) {
                    n7 = this.dialogLines.length;
                }
                int n8 = this.dialogY - 30 - dialogFrame.height + 12;
                int n9 = 100 + (GameCanvas.screenWidth - n2 >> 1);
                for (int i = n6; i < n7; ++i) {
                    g.drawString(this.dialogLines[i], n9, n8, 20);
                    n8 += n5;
                }
                g.setColor(0);
                String skipText = "Press 5 to continue, 0 key skip";
                g.setColor(-1);
                int n11 = 0;
                // The skip hint sits above the bottom by one font height, plus the shop sprite
                // height when that sprite is shown.
                if (!EmulatorCheck.skipChecks) {
                    n11 = super.mainSprites[0].height;
                }
                this.drawOutlinedText(g, -1, skipText, super.screenWidth, super.screenHeight - Game.smallFont.getHeight() - n11, 40);
            }
        }
        if (this.blinkToggle) {
            ((Frame)null).draw(g, this.screenWidth - ((Frame)null).width - 5, this.screenHeight - ((Frame)null).height >> 1);
        }
        // HUD and buttons appear only in state 1; the shop button uses the loaded sprite when
        // present and otherwise a text soft key.
        if (this.state == 1) {
            this.drawHud(g);
            this.paintButtons(g, Game.menuButton, null, true, false);
            if (!EmulatorCheck.skipChecks) {
                if (super.mainSprites != null) {
                    ((Game)this).paintButtons(g, null, super.mainSprites[0], false, true);
                } else {
                    ((Game)this).paintSoftKeys(g, null, "On line shop", false, true);
                }
            }
        }
    }

    /**
     * Draws health, lives, score, time left, ammo and grenades, and the short warning text. The
     * ammo figure is the engine's ammoCount while riding and prevAmmo for weapon slots 19 and 6;
     * an ammo or grenade value of -1 draws frameGrid[19][0] instead of a number.
     */
    private void drawHud(Graphics g) {
        int n2 = this.hero.health;
        int n3 = this.hero.ammoCount;
        int n4 = MovingObject.grenades;
        if (this.hero.riding) {
            n3 = this.ammoCount;
        }
        if (this.hero.weaponSlot == 19 || this.hero.weaponSlot == 6) {
            n3 = this.hero.prevAmmo;
        }
        Frame ammoImg = Frame.frameGrid[18][0];
        ammoImg.draw(g, 5, 10);
        int n6 = (ammoImg = Frame.frameGrid[15][0]).width;
        if (n2 < 0) {
            n2 = 0;
        }
        if (n2 > 1000) {
            n2 = 1000;
        }
        // Health, clamped to 0..1000, sets the clip width over the full bar: a 60-pixel bar at 250
        // of 500 health shows 30 pixels.
        n6 = n6 * n2 / this.hero.maxHealth;
        Frame.frameGrid[14][0].draw(g, 30, 22);
        g.setClip(30, 22, n6, GameCanvas.screenHeight);
        Frame.frameGrid[15][0].draw(g, 30, 22);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Frame.frameGrid[17][0].draw(g, 30, 30);
        Frame.frameGrid[12][0].draw(g, 56, 34);
        Frame.drawText(g, new StringBuffer().append("").append(this.hero.lives).toString(), 64, 33, 2, 5, 1, false);
        Frame.drawText(g, new StringBuffer().append("").append(MovingObject.totalScore + MovingObject.score).toString(), 32, 13, 7, 7, 0, true);
        // remaining time in seconds; running out kills the hero
        n6 = (byte)((99L - GameEngine.totalTime / 3000L));
        // totalTime 150000 shows 49. From 297000 on, the value is 0 and the hero takes lethal
        // damage. The non-riding path also resets totalTime.
        if (n6 <= 0) {
            n6 = 0;
            if (this.hero.riding) {
                this.hero.walkerSprite.takeDamage(-100000, true, this.hero);
            } else {
                GameEngine.totalTime = 0L;
                this.hero.takeDamage(-100000, true, this.hero);
            }
        }
        Frame.drawText(g, new StringBuffer().append("").append(n6).toString(), (GameCanvas.screenWidth >> 1) - 10, 20, 2, 3, 2, true);
        Frame heart = Frame.frameGrid[16][0];
        heart.draw(g, GameCanvas.screenWidth - heart.width - 5, 18);
        if (n3 == -1) {
            Frame.frameGrid[19][0].draw(g, GameCanvas.screenWidth - heart.width + 3, 33);
        } else {
            Frame.drawText(g, new StringBuffer().append("").append(n3).toString(), GameCanvas.screenWidth - heart.width + 3, 33, 2, 3, 1, false);
        }
        if (n4 == -1) {
            Frame.frameGrid[19][0].draw(g, GameCanvas.screenWidth - 30, 33);
        } else {
            Frame.drawText(g, new StringBuffer().append("").append(n4).toString(), GameCanvas.screenWidth - 30, 33, 2, 3, 1, false);
        }
        // The warning shows for 1000 ms of hero time after lastWarnTime, outlined by four black
        // copies offset by one pixel.
        if (this.lastWarnTime != -1L && this.hero.now - this.lastWarnTime < 1000L) {
            g.setColor(0);
            g.drawString(this.warningText, (super.screenWidth >> 1) - 1, super.screenHeight >> 1, 33);
            g.drawString(this.warningText, (super.screenWidth >> 1) + 1, super.screenHeight >> 1, 33);
            g.drawString(this.warningText, super.screenWidth >> 1, (super.screenHeight >> 1) + 1, 33);
            g.drawString(this.warningText, super.screenWidth >> 1, (super.screenHeight >> 1) - 1, 33);
            g.setColor(0xFF9900);
            g.drawString(this.warningText, super.screenWidth >> 1, super.screenHeight >> 1, 33);
        }
    }

    /**
     * Renders each actor of the list with the map scroll passed as -scrollX and scrollY.
     */
    private void drawList(Graphics g, Focus list) {
        Focus node = list.head;
        while (node != null) {
            ((MovingObject)node.payload).render(g, -this.levelMap.scrollX, this.levelMap.scrollY);
            node = node.head;
        }
    }

    /**
     * Reads the level stream in a fixed order: object count and objects, bonus type and parameter
     * pairs, spawn templates, delayed events, story lines, then an optional square connection
     * table. Each count is one signed byte, and with no bonuses or no templates the matching
     * arrays stay null.
     */
    private void loadLevel(DataInputStream dataInputStream) throws IOException {
        int n;
        this.levelMap = new GameMap(Game.levelTitle);
        this.passable = GameMap.passable;
        this.tileFlags = GameMap.tileShapes;
        this.solid = GameMap.solidTiles;
        this.mapCols = this.levelMap.colCount;
        this.mapRows = this.levelMap.rowCount;
        this.tileSize = this.levelMap.tileW;
        this.tileHeight = this.levelMap.tileH;
        this.tileGrid = new short[this.mapCols][this.mapRows];
        for (n = 0; n < this.mapCols; ++n) {
            for (int i = 0; i < this.mapRows; ++i) {
                this.tileGrid[n][i] = this.levelMap.tileAt(n, i);
            }
        }
        int n2 = dataInputStream.readByte();
        System.out.println(new StringBuffer().append("amountOfObject=====").append(n2).toString());
        this.objects = new Focus[n2];
        for (n = 0; n < n2; ++n) {
            this.objects[n] = new Focus(dataInputStream, (byte)0);
        }
        n2 = dataInputStream.readByte();
        if (n2 > 0) {
            this.bonusParams = new byte[n2];
            this.bonusTypes = new byte[n2];
            System.out.println(new StringBuffer().append("amountOfBonus ========================= ").append(n2).toString());
            for (n = 0; n < n2; ++n) {
                this.bonusTypes[n] = dataInputStream.readByte();
                this.bonusParams[n] = dataInputStream.readByte();
                // A bonus type t of 1 or more loads sprite name t - 1 up front.
                if (this.bonusTypes[n] - 1 >= 0) {
                    byte index = (byte)(this.bonusTypes[n] - 1);
                    Frame.ensureLoaded(Frame.spriteNames[index]);
                }
            }
        }
        n = dataInputStream.readByte();
        if (n > 0) {
            this.spawnTemplates = new Focus[n];
            for (int i = 0; i < n; ++i) {
                this.spawnTemplates[i] = new Focus(dataInputStream, (byte)1);
            }
        }
        n = dataInputStream.readByte();
        this.delayedEvents = new Focus[n];
        for (int i = 0; i < n; ++i) {
            this.delayedEvents[i] = new Focus(dataInputStream, (byte)2);
        }
        n = dataInputStream.readByte();
        System.out.println(new StringBuffer().append("amountOfStory======").append(n).toString());
        this.storyLines = new String[n];
        for (int i = 0; i < n; ++i) {
            this.storyLines[i] = dataInputStream.readUTF();
            System.out.println(this.storyLines[i]);
        }
        int n3 = dataInputStream.readByte();
        if (n3 != 0) {
            this.mapSize = dataInputStream.readByte();
            this.connections = new byte[this.mapSize][this.mapSize][2];
            for (int i = 0; i < this.mapSize; ++i) {
                for (int j = 0; j < this.mapSize; ++j) {
                    if (i == j) continue;
                    // The diagonal is skipped, and the second byte of a pair is present in the
                    // stream only when the first is non-zero.
                    byte b2 = this.connections[i][j][0] = dataInputStream.readByte();
                    if (b2 == 0) continue;
                    this.connections[i][j][1] = dataInputStream.readByte();
                }
            }
        }
        // The caller's stream is closed here.
        dataInputStream.close();
        // collect horizontal runs of passable tiles as segments, per row and for the whole map
        Focus[] stripRows = new Focus[this.mapRows];
        for (int i = 0; i < this.mapRows; ++i) {
            stripRows[i] = new Focus();
        }
        // Every column flag starts true, so a passable tile on row 0 only updates its column's
        // flag and never starts a run.
        boolean[] columnVisited = new boolean[this.mapCols];
        for (int i = 0; i < this.mapCols; ++i) {
            columnVisited[i] = true;
        }
        Focus root = new Focus();
        // emptyNode spans the whole map on row 0 and is the first child of root, so it ends up as
        // segments[0].
        this.emptyNode = new Focus(0, 0, this.mapCols);
        root.addChild(this.emptyNode, null);
        MovingObject.groundRows = new byte[this.mapCols];
        int prevTile;
        int prevIndex;
        // Rows are scanned top to bottom, skipping the last. A passable tile in a column whose
        // flag is clear starts a run of consecutive passable tiles to the right, stored in root
        // and in the row's list. Otherwise the flag becomes whether the tile below is passable;
        // when it is not, the row becomes the column's groundRows entry if the tile above is
        // non-empty, or, while that entry is still 0, starts a run the same way.
        for (prevTile = 0; prevTile < this.mapRows - 1; ++prevTile) {
            for (prevIndex = 0; prevIndex < this.mapCols; ++prevIndex) {
                n = this.tileGrid[prevIndex][prevTile];
                if (n == -1 || !this.passable[n]) continue;
                if (!columnVisited[prevIndex]) {
                    int start = prevIndex;
                    do {
                        if (++prevIndex < this.mapCols && (n = this.tileGrid[prevIndex][prevTile]) != -1 && this.passable[n]) continue;
                        break;
                    } while (true);
                    Focus segment = new Focus(start, prevTile, prevIndex - start);
                    root.addChild(segment, null);
                    stripRows[prevTile].addChild(segment, null);
                    // Stepping back one column lets the loop's increment land on the first tile
                    // after the run, so columns inside a run are not visited again on this row.
                    --prevIndex;
                    continue;
                }
                n = this.tileGrid[prevIndex][prevTile + 1];
                columnVisited[prevIndex] = n != -1 && this.passable[n];
                if (columnVisited[prevIndex]) continue;
                if (prevTile - 1 >= 0 && this.tileGrid[prevIndex][prevTile - 1] != -1) {
                    MovingObject.groundRows[prevIndex] = (byte)prevTile;
                    continue;
                }
                if (MovingObject.groundRows[prevIndex] != 0 || prevTile - 1 < 0) continue;
                int start = prevIndex;
                do {
                    if (++prevIndex < this.mapCols && (n = this.tileGrid[prevIndex][prevTile]) != -1 && this.passable[n]) continue;
                    break;
                } while (true);
                Focus segment = new Focus(start, prevTile, prevIndex - start);
                root.addChild(segment, null);
                stripRows[prevTile].addChild(segment, null);
                --prevIndex;
            }
        }
        // Each row's runs stay in left-to-right order, which segmentAt relies on to stop early.
        this.columnSegments = new Focus[this.mapRows][];
        for (prevTile = 0; prevTile < this.mapRows; ++prevTile) {
            this.columnSegments[prevTile] = stripRows[prevTile].getChildren();
            stripRows[prevTile].clearChildren();
            stripRows[prevTile] = null;
        }
        this.segments = root.getChildren();
        prevTile = this.segments.length;
        root.clearChildren();
        // Each segment's param becomes its index in segments.
        for (int i = 0; i < prevTile; ++i) {
            this.segments[i].param = i;
        }
        // per-column bounds of the continuous ground around each column
        this.leftEdge = new short[this.mapCols];
        this.rightEdge = new short[this.mapCols];
        int selectedEdge = 0;
        int borderTile = MovingObject.groundRows[0];
        int lastChecked;
        // A column starts a new stretch when its top is more than one row above its neighbour's,
        // or when its top tile is empty. For groundRows 5, 5, 3, 3 the left edges come out as 0, 1,
        // 3, 3.
        for (prevTile = 1; prevTile < this.mapCols; ++prevTile) {
            lastChecked = MovingObject.groundRows[prevTile];
            if (lastChecked < borderTile - 1 || this.tileGrid[prevTile][lastChecked] == -1) {
                selectedEdge = prevTile;
            }
            borderTile = lastChecked;
            this.leftEdge[prevTile] = (short)(selectedEdge + 1);
        }
        // The right pass mirrors the left one from the last column: for groundRows 5, 5, 3, 3 with
        // non-empty top tiles, the right edges come out as 2, 2, 2, 3, while leftEdge[0] keeps its
        // default 0.
        selectedEdge = this.mapCols - 1;
        borderTile = MovingObject.groundRows[selectedEdge];
        this.rightEdge[selectedEdge] = (short)selectedEdge;
        for (prevTile = this.mapCols - 2; prevTile >= 0; --prevTile) {
            lastChecked = MovingObject.groundRows[prevTile];
            if (lastChecked < borderTile - 1 || this.tileGrid[prevTile][lastChecked] == -1) {
                selectedEdge = prevTile;
            }
            borderTile = lastChecked;
            this.rightEdge[prevTile] = (short)(selectedEdge - 1);
        }
    }

    /**
     * Maps a position to a cell and row using the MovingObject tile size and returns the run on
     * that row covering the cell, or emptyNode outside the map or between runs. A run covers cells
     * posX to posX + timer - 1, so one at 4 with timer 3 matches cells 4 to 6; the first run
     * starting right of the cell ends the search.
     */
    public final Focus segmentAt(int posX, int posY) {
        int cell = posX / MovingObject.tileWidth;
        int baseY = posY / MovingObject.tileHeight;
        if (baseY < 0 || baseY >= this.mapRows || cell < 0 || cell >= this.mapCols) {
            return this.emptyNode;
        }
        Focus[] array = this.columnSegments[baseY];
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                Focus tile = array[i];
                if (tile.posX > cell) {
                    return this.emptyNode;
                }
                if (cell < tile.posX + tile.timer) {
                    return tile;
                }
            }
            return this.emptyNode;
        }
        return this.emptyNode;
    }

    /**
     * Side 0 killers raise killCount and the hero also earns 500 score; a killer of any other side
     * raises missCount.
     */
    public final void creditKill(MovingObject killer) {
        if (killer.side == 0) {
            ++this.killCount;
            if (killer == this.hero) {
                MovingObject.score += 500L;
            }
        } else {
            ++this.missCount;
        }
        // In difficulty 2, each kill takes 100000 from bonusA for side 0 or from bonusB for
        // side 1, never going below 0. A bonusA of -1 turns this off.
        if (difficulty == 2) {
            int n = 100000;
            byte b = killer.side;
            if (this.bonusA != -1) {
                if (b == 0) {
                    this.bonusA -= n;
                } else if (b == 1) {
                    this.bonusB -= n;
                }
                if (this.bonusA < 0) {
                    this.bonusA = 0;
                }
                if (this.bonusB < 0) {
                    this.bonusB = 0;
                }
            }
        }
    }

    /**
     * levelMap.update runs first so the edges use the current scroll. The shift applies to the
     * sum, so scrollX 100 and viewWidth 240 give 102400 and 348160.
     */
    private void resetCamera() {
        this.levelMap.update();
        // The left and right view edges, converted to fixed-point; this is the inverse of the >> 10
        // used elsewhere.
        this.cameraLeft = this.levelMap.scrollX << 10;
        this.cameraRight = this.levelMap.scrollX + this.levelMap.viewWidth << 10;
    }

    public final void shakeCamera(int i) {
        ((int[])null)[0] = ((MovingObject)null).worldX + 34816;
        ((int[])null)[1] = ((MovingObject)null).worldY + ((MovingObject)null).height - 6144;
        ((int[])null)[0] = ((MovingObject)null).worldX + 11264;
        ((int[])null)[1] = ((MovingObject)null).worldY + ((MovingObject)null).height - 1024;
        ((MovingObject)null).worldX = ((int[])null)[18] - ((MovingObject)null).halfWidth;
        ((MovingObject)null).worldY = ((int[])null)[19] - (((MovingObject)null).height >> 1);
        ((MovingObject)null).worldX = ((int[])null)[18] - ((MovingObject)null).halfWidth;
        ((MovingObject)null).worldY = ((int[])null)[19] - (((MovingObject)null).height >> 1);
        int n = 2;
        int n2 = 1;
        while (n2 < 9) {
            int n3 = ((int[])null)[n2 - 1 << 1] - ((int[])null)[n];
            int n4 = ((int[])null)[(n2 - 1 << 1) + 1] - ((int[])null)[n + 1];
            int n5 = ((int[])null)[n2 + 1 << 1] - ((int[])null)[n2 << 1];
            int n6 = ((int[])null)[(n2 + 1 << 1) + 1] - ((int[])null)[n + 1];
            int n7 = MovingObject.approxDistance(n3, n4);
            int n8 = MovingObject.approxDistance(n5, n6);
            n3 = n3 * n7 >> 18;
            n4 = n4 * n7 >> 18;
            n5 = n5 * n8 >> 18;
            n6 = n6 * n8 >> 18;
            ((int[])null)[n] += 51 * (n3 + n5);
            ((int[])null)[n + 1] += 51 * (n4 + n6);
            ((int[])null)[n] = ((int[])null)[n] * 962 >> 10;
            ((int[])null)[n + 1] = ((int[])null)[n + 1] * 962 >> 10;
            if (((int[])null)[n] > 1200) {
                ((int[])null)[n] = 1200;
            }
            if (((int[])null)[n] < -1200) {
                ((int[])null)[n] = -1200;
            }
            if (((int[])null)[n + 1] > 1200) {
                ((int[])null)[n + 1] = 1200;
            }
            if (((int[])null)[n + 1] < -1200) {
                ((int[])null)[n + 1] = -1200;
            }
            ((int[])null)[n] += ((int[])null)[n];
            ((int[])null)[n + 1] += ((int[])null)[n + 1];
            ++n2;
            n += 2;
        }
    }
}
