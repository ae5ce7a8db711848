/*
 * Reads level records from a DataInputStream in three encodings chosen by the constructor's kind
 * argument (0, 1 or 2), and runs them against the shared static game. The encoding sits in the
 * high nibble of kind and a subtype from the stream in the low bits. execute dispatches on that
 * high nibble; activate runs the completion step once timer is no longer positive, and can end by
 * passing startOps, duration, timeLeft and scatterBonuses to spawnBonuses. The same class also
 * serves as a doubly linked list: an owner Focus keeps its first node in head, its last in tail
 * and its node count in param, while each node links forward through head, backward through tail
 * and holds its value in payload. Static helpers load a string table, look strings up, replace a
 * first match and wrap text to a pixel width. game must be set before kind 0 records with action 4
 * are read, and before execute or activate run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Focus {
    /**
     * Static engine shared by every record; the kind 0 constructor, execute and activate all call
     * into it.
     */
    public static GameEngine game;
    public static byte[] oneByteBuffer = new byte[1];
    /**
     * The high nibble holds the encoding passed to the constructor (0 to 2), and the low bits hold
     * a subtype read from the stream; execute and activate switch on kind >> 4.
     */
    public byte kind;
    public byte action;
    /**
     * Event that execute queues first for kind 0 records; a negative value means none.
     */
    private byte startEventId;
    /**
     * Event queued when a kind 0 record finishes; a negative value means none.
     */
    public byte chainId;
    public byte index;
    /**
     * activate returns at once while this is positive and sets it to 0 otherwise; -1 is the
     * default.
     */
    public short timer = -1;
    /**
     * For a list owner this is the node count, kept by addChild, removeChild and clearChildren;
     * for a record it is a value read from the stream.
     */
    public int param;
    /**
     * With the three fields below, the bounds read for kind 0 subtype 1 and 2 records, in the same
     * scaled units as posX and posY.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int posX;
    public int posY;
    public int duration;
    public int timeLeft;
    /**
     * Passed to spawnBonuses by activate; only a kind 0 action 0 record with a timer of exactly 0
     * clears it.
     */
    private boolean scatterBonuses = true;
    public boolean isSpecial;
    /**
     * List of ids handed to spawnBonuses by activate; a kind 2 execute instead stops each as a
     * chain and then drops the list.
     */
    public byte[] startOps;
    /**
     * Event ids queued by execute for kind 2 records and by activate for kind 1 records.
     */
    private byte[] endOps;
    /**
     * For kind 0 action 1 these are groups of enemy ids, used one group per activate; for kind 2
     * each entry is a command type followed by its arguments.
     */
    private byte[][] commands;
    public MovingObject sprite;
    /**
     * In the list role, the first node when held by an owner and the next node when held by a
     * node.
     */
    public Focus head;
    /**
     * In the list role, the last node when held by an owner and the previous node when held by a
     * node.
     */
    private Focus tail;
    public Object payload;

    /**
     * Builds a bare marker at a position; the timer is narrowed to a short, so values outside its
     * range wrap.
     */
    public Focus(int posX, int posY, int timer) {
        this.posX = posX;
        this.posY = posY;
        this.timer = (short) timer;
    }

    public Focus(DataInputStream data_input_stream, byte kind) throws IOException {
        // Moves the encoding into the high nibble, so kind 1 becomes 16 here; the subtype read
        // later is ORed into the low bits.
        this.kind = (byte) (kind << 4);
        if (kind == 0) {
            byte b2;
            // Positions are stored multiplied by 1024 (shift by 10), so a stored 3 becomes 3072.
            this.posX = data_input_stream.readInt() << 10;
            this.posY = data_input_stream.readInt() << 10;
            b2 = data_input_stream.readByte();
            // The packed byte's high nibble becomes the subtype and its low nibble the action; for
            // example 0x21 gives subtype 2 and action 1.
            this.kind = (byte) ((b2 >> 4) & 15 | this.kind);
            this.action = (byte) (b2 & 15);
            this.startEventId = data_input_stream.readByte();
            this.chainId = data_input_stream.readByte();
            switch (this.kind & 15) {
                case 1:
                    // Width is shifted by 9, not 10, because the box spans width on each side of
                    // posX; a stored 4 gives 2048, so minX to maxX covers 4096, which is 4 << 10.
                    int width = data_input_stream.readInt() << 9;
                    int height = data_input_stream.readInt() << 10;
                    this.minX = this.posX - width;
                    this.maxX = this.posX + width;
                    this.minY = this.posY;
                    this.maxY = this.posY + height;
                    break;
                case 2:
                    // Subtype 2 reads a single x bound and puts it in both minX and maxX; the y
                    // bounds keep their defaults.
                    this.minX = data_input_stream.readInt() << 10;
                    this.maxX = this.minX;
                    break;
            }
            // The action picks which further fields follow in the stream, so the read order here
            // must match the data exactly.
            switch (this.action) {
                case 0:
                    this.index = data_input_stream.readByte();
                    System.out.println(new StringBuffer().append(this.index).append("----------------static frame").toString());
                    // Only values above -2 carry a timer and start ops; only a real frame index is
                    // preloaded.
                    if (this.index > -2) {
                        this.timer = data_input_stream.readShort();
                        this.startOps = readBytes(data_input_stream);
                        // Copies the scaled position into duration and timeLeft, the two values
                        // activate later passes to spawnBonuses.
                        this.duration = this.posX;
                        this.timeLeft = this.posY;
                        // A zero timer drops this frame's bonuses in place; any other value
                        // scatters them.
                        this.scatterBonuses = this.timer != 0;
                    }
                    if (this.index >= 0) {
                        // Preloads the frame set so it is ready before execute calls
                        // spawnMapObject; -1 reads a timer and start ops but skips this.
                        Frame.preload(Frame.frameSets[this.index]);
                    }
                    return;
                case 1:
                    // A flag byte of 1 marks a special record with just one more byte; execute
                    // later splits it, for example 0x35 into column 3 and row 5.
                    if (this.isSpecial = data_input_stream.readByte() == 1) {
                        this.index = data_input_stream.readByte();
                        return;
                    }
                    byte commands_count;
                    // Each group is a length-prefixed byte list; a count of zero or less leaves
                    // commands null, so execute queues chainId instead of calling activate.
                    if ((commands_count = data_input_stream.readByte()) > 0) {
                        this.commands = new byte[commands_count][];
                        // The kind parameter is reused as the loop counter here; the field was
                        // already set above.
                        for (kind = 0; kind < commands_count; kind++) {
                            this.commands[kind] = readBytes(data_input_stream);
                        }
                    }
                    return;
                case 2:
                    // Action 2 only skips a short in the stream.
                    data_input_stream.readShort();
                    return;
                case 3:
                    // param is the group that execute passes to spawnEnemies; the next byte is
                    // skipped.
                    this.param = data_input_stream.readByte();
                    data_input_stream.readByte();
                    int action = data_input_stream.readByte();
                    if (action == 4) {
                        return;
                    }
                    break;
                case 4:
                    this.param = data_input_stream.readByte();
                    // param chooses which of the game's lists this record joins, with no further
                    // data for lists 0 and 2.
                    switch (this.param) {
                        case 0:
                            game.hazardList.addChild(this, null);
                            return;
                        case 1:
                            // Both bytes are always read to keep the stream aligned, but only a
                            // first byte of 0 places a hero.
                            byte ch = data_input_stream.readByte();
                            byte id = data_input_stream.readByte();
                            if (ch == 0) {
                                game.placeHero(id, (byte) 0, this, false);
                                return;
                            }
                            if (id != 0) {
                                return;
                            }
                            return;
                        case 2:
                            game.scrollList.addChild(this, null);
                            return;
                        case 3:
                            game.triggerList.addChild(this, null);
                            // The byte gives whole seconds, converted here to milliseconds, and
                            // the result is then randomised through randomPositive.
                            this.duration = data_input_stream.readByte() * 1000;
                            this.duration = MovingObject.randomPositive(this.duration);
                            // activate reloads duration and timeLeft from this byte times 1000
                            // while timeLeft is 0, so a stored 5 gives 5000.
                            this.index = data_input_stream.readByte();
                            this.startOps = readBytes(data_input_stream);
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
        if (kind == 1) {
            // The short packs index in its low byte, param in bits 8 to 11 and isSpecial in bit
            // 12; 0x1305 gives index 5, param 3 and isSpecial true.
            short s2 = data_input_stream.readShort();
            this.index = (byte) s2;
            this.param = (s2 >> 8) & 15;
            this.isSpecial = ((s2 >> 12) & 1) != 0;
            byte b2 = data_input_stream.readByte();
            // The low six bits give the action and the top two the subtype; 0x45 gives action 5
            // and subtype 1.
            this.action = (byte) (b2 & 63);
            this.kind = (byte) (((b2 >> 6) & 3) | this.kind);
            // The timer starts at the action value, and activate does nothing while it stays
            // positive.
            this.timer = this.action;
            this.startOps = readBytes(data_input_stream);
            this.endOps = readBytes(data_input_stream);
            Frame.preload(Frame.spriteIds[this.index]);
            // Only indices of 5 and above have a tileCells row, which is offset by 5; row 3 also
            // needs the walkerType sprite.
            if (this.index - 5 >= 0) {
                if (this.index - 5 == 3) {
                    Frame.preload(Frame.spriteIds[MovingObject.walkerType]);
                }
                // Reuses kind again, this time as the look slot; a negative slot means there is
                // no look to preload.
                if ((kind = MovingObject.tileCells[this.index - 5][this.param][0]) >= 0) {
                    Frame.preload(Frame.lookNames[kind]);
                    return;
                }
                return;
            }
            return;
        }
        if (kind == 2) {
            // Kind 2 records carry a one-byte timer, then start and end op lists, then packed
            // commands.
            this.timer = data_input_stream.readByte();
            this.startOps = readBytes(data_input_stream);
            this.endOps = readBytes(data_input_stream);
            byte b5;
            if ((b5 = data_input_stream.readByte()) > 0) {
                this.commands = new byte[b5][];
                for (byte i = 0; i < b5; i++) {
                    // each entry: command type in the high 5 bits, argument count in the low 3 bits
                    byte entry;
                    int commandType = (entry = data_input_stream.readByte()) >> 3 & 31;
                    int argCount = entry & 7;
                    // Entry 0x4A, for example, gives command type 9 with two argument bytes,
                    // stored as a three-byte array with the type at index 0.
                    this.commands[i] = new byte[argCount + 1];
                    this.commands[i][0] = (byte) commandType;
                    if (argCount > 0) {
                        for (byte j = 0; j < argCount; j++) {
                            this.commands[i][j + 1] = data_input_stream.readByte();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a one-byte length and then that many bytes; a length of zero, or a stored length above
     * 127 (read as negative), returns null rather than an empty array, which is why every user
     * tests for null.
     */
    public static byte[] readBytes(DataInputStream data_input_stream) throws IOException {
        byte[] buffer = null;
        byte length;
        if ((length = data_input_stream.readByte()) > 0) {
            buffer = new byte[length];
            for (byte i = 0; i < length; i++) {
                buffer[i] = data_input_stream.readByte();
            }
        }
        return buffer;
    }

    /**
     * Dispatches on the encoding nibble. Kind 0 queues startEventId and then acts on its action;
     * kind 2 stops its start chains, queues its end events and runs its commands; other encodings
     * do nothing.
     */
    public final void execute() {
        dispatch:
        switch (this.kind >> 4) {
            case 0:
                if (this.startEventId >= 0) {
                    game.queueEvent(this.startEventId);
                }
                switch (this.action) {
                    case 0:
                        // The map object is spawned with this record's index and timer; a zero
                        // timer means it completes immediately through activate.
                        game.spawnMapObject(this, this.index, this.timer);
                        if (this.timer == 0) {
                            activate();
                        }
                        break dispatch;
                    case 1:
                        if (this.isSpecial) {
                            // Special records place a hero at the column and row packed in index,
                            // except in game mode 1, where nothing happens.
                            if (GameEngine.gameMode != 1) {
                                byte col = (byte) ((this.index >> 4) & 15);
                                byte row = (byte) (this.index & 15);
                                game.placeHero(col, row, this, true);
                                return;
                            }
                            return;
                        }
                        // Records with enemy groups hand off to activate, which chains only once
                        // every group is used; without groups the chain event is queued straight
                        // away.
                        if (this.commands != null) {
                            activate();
                            return;
                        }
                        if (this.chainId >= 0) {
                            game.queueEvent(this.chainId);
                            return;
                        }
                        return;
                    case 2:
                        break dispatch;
                    case 3:
                        // Spawns the enemy group stored in param with the flag set to true;
                        // activate makes the same call with false.
                        game.spawnEnemies(this, (byte) this.param, true);
                        break;
                    case 4:
                        return;
                    default:
                        return;
                }
            case 2:
                if (this.startOps != null) {
                    // Start ops are walked from last to first, and the list is then cleared so a
                    // second execute stops nothing.
                    for (int i = this.startOps.length - 1; i >= 0; i--) {
                        game.stopChain(this.startOps[i]);
                    }
                    this.startOps = null;
                }
                if (this.endOps != null) {
                    // End ops are also walked in reverse, but they stay set, so each execute
                    // queues them again.
                    for (int i = this.endOps.length - 1; i >= 0; i--) {
                        game.queueEvent(this.endOps[i]);
                    }
                }
                if (this.commands != null) {
                    // Commands run from last to first; each array holds the type at index 0 and
                    // its arguments after it.
                    for (int i = this.commands.length - 1; i >= 0; i--) {
                        byte[] command;
                        if ((command = this.commands[i]) != null) {
                            switch (command[0]) {
                                case 0:
                                    // Type 0 uses its first argument to pick one game flag change;
                                    // argument 4 also marks the level complete.
                                    switch (command[1]) {
                                        case 0:
                                            game.cutsceneActive = true;
                                            break;
                                        case 1:
                                            game.cutsceneActive = false;
                                            game.playerReady = false;
                                            break;
                                        case 2:
                                        case 3:
                                        case 6:
                                        case 7:
                                        case 8:
                                        default:
                                            break;
                                        case 4:
                                            game.winLevel();
                                            GameEngine.levelComplete = true;
                                            System.out.println("/过关--------------------");
                                            break;
                                        case 5:
                                            game.levelClear = true;
                                            break;
                                    }
                                    break;
                                case 1:
                                    // Type 1 queues every argument byte as an event, in stored
                                    // order.
                                    for (int j = 1; j < command.length; j++) {
                                        game.queueEvent(command[j]);
                                    }
                                    break;
                                case 2:
                                    // Starts story line command[1] as a dialog; event command[2]
                                    // is queued when it ends.
                                    game.dialogText = game.storyLines[command[1]];
                                    game.pendingEvent = command[2];
                                    // inDialog is set to the inverse of what advanceDialog
                                    // returns.
                                    game.inDialog = !game.advanceDialog();
                                    break;
                                default:
                                    break;
                                case 3:
                                    game.levelMap.unblock();
                                    // Type 3 unblocks the camera and moves it to the sprite of the
                                    // object named by argument 1; argument 2 equal to 1 gives the
                                    // flag, and arguments 3 and 4 are passed as they stand.
                                    game.levelMap.moveCameraTo(null, game.objects[command[1]].sprite, command[3], command[2] == 1, command[4]);
                                    break;
                                case 4:
                                    // Type 4 blocks the camera between the x positions of two
                                    // objects; type 5 below does the same with y positions.
                                    game.levelMap.blockCamera(game.objects[command[1]].posX, game.objects[command[2]].posX);
                                    break;
                                case 5:
                                    System.out.println("CMD_CAM_LOCK_Y-----------------");
                                    game.levelMap.blockY(game.objects[command[1]].posY, game.objects[command[2]].posY);
                                    break;
                                case 6:
                                    // When the target object has no sprite, the object itself is
                                    // passed so the camera has a position to use; otherwise null
                                    // and the sprite are passed.
                                    if (game.objects[command[2]].sprite == null) {
                                        game.levelMap.moveCameraTo(game.objects[command[2]], game.objects[command[2]].sprite, command[3], command[1] == 1, command[4]);
                                    } else {
                                        game.levelMap.moveCameraTo(null, game.objects[command[2]].sprite, command[3], command[1] == 1, command[4]);
                                    }
                                    break;
                                case 7:
                                case 8:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 21:
                                case 23:
                                    break;
                                case 9:
                                    Focus focus;
                                    // Type 9 removes the object's sprite when it has one;
                                    // otherwise it zeroes the timer so that activate passes its
                                    // timer check and runs.
                                    if ((focus = game.objects[command[1]]).sprite != null) {
                                        focus.sprite.remove();
                                        break;
                                    }
                                    focus.timer = 0;
                                    focus.activate();
                                    break;
                                case 10:
                                    // No fader or overlay exists in this build, so 7 and 10 do
                                    // nothing.
                                    break;
                                case 11:
                                    Frame.setTitle(Frame.frameTitle);
                                    // The sub-level (numbered from 1) loads as the next level,
                                    // once this one has ended as a cleared level.
                                    Game.currentLevel = (byte) (command[2] - 1);
                                    game.winLevel();
                                    GameCanvas.keyState = 0;
                                    break;
                                case 20:
                                    // Type 20 calls spawnWave command[1] times, so a count of zero
                                    // or less spawns nothing.
                                    for (int j = 0; j < command[1]; j++) {
                                        MovingObject.spawnWave(game, command[2]);
                                    }
                                    break;
                                case 22:
                                    // Type 22 queues only argument 2, ignoring argument 1.
                                    game.queueEvent(command[2]);
                                    break;
                                case 24:
                                    // The stored level number starts at 1, while currentLevel starts
                                    // at 0.
                                    Game.currentLevel = (byte) (command[1] - 1);
                                    break;
                            }

                        }
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Completes the record. While the timer is positive nothing happens, and otherwise it is reset
     * to 0 first. Kind 0 decides by action whether it has finished; when it has, the chain event
     * is queued and bonuses spawn. Kind 1 queues its end events once and then spawns bonuses; kind
     * 2 does nothing.
     */
    public final void activate() {
        if (this.timer > 0) {
            return;
        }
        this.timer = 0;
        switch (this.kind >> 4) {
            case 0:
                boolean is_finished = false;
                // Action 3 counts as finished on the first activate.
                if (this.action == 3) {
                    is_finished = true;
                } else if (this.action == 1) {
                    // run the first pending command group, then drop it
                    byte i = 0;
                    while (i < this.commands.length) {
                        if (this.commands[i] == null) {
                            i++;
                            continue;
                        }

                        for (byte j = 0; j < this.commands[i].length; j++) {
                            game.spawnEnemies(this, this.commands[i][j], false);
                        }

                        this.commands[i] = null;
                        break;
                    }

                    // i reaches the length only when every group was already used on entry; with
                    // three groups, calls one to three each spawn a group and the fourth finishes,
                    // setting finishDelay to 15 because there is more than one group.
                    is_finished = i == this.commands.length;
                    if (this.commands.length > 1 && is_finished) {
                        game.finishDelay = 15;
                    }
                } else if (this.action == 0) {
                    // Action 0 first removes its sprite without finishing; a later activate with
                    // no sprite finishes it.
                    if (this.sprite != null) {
                        this.sprite.remove();
                    } else {
                        is_finished = true;
                    }
                } else {
                    if (this.action == 4) {
                        // Action 4 resets its countdown instead of finishing: timer becomes -1
                        // and, on the first call, duration and timeLeft become index times 1000,
                        // so index 5 gives 5000; later calls restore duration from timeLeft.
                        this.timer = -1;
                        if (this.timeLeft == 0) {
                            this.timeLeft = this.duration = this.index * 1000;
                        } else {
                            this.duration = this.timeLeft;
                        }

                        return;
                    }
                }

                if (is_finished && this.chainId >= 0) {
                    game.queueEvent(this.chainId);
                }

                if (!is_finished) {
                    return;
                }
                break;
            case 1:
                // End events are queued in stored order and then dropped, so a repeat activate
                // only spawns bonuses.
                if (this.endOps != null) {
                    for (int i = 0; i < this.endOps.length; i++) {
                        game.queueEvent(this.endOps[i]);
                    }
                    this.endOps = null;
                    break;
                } else {
                    break;
                }
            case 2:
                return;
            default:
                return;
        }
        game.spawnBonuses(this.startOps, this.duration, this.timeLeft, this.scatterBonuses, null);
    }

    /**
     * The last Focus built by the no-argument constructor; loadTexts uses it only to get a Class
     * for resource loading.
     */
    public static Focus instance;


    /**
     * Used for list owners and nodes; each call replaces instance.
     */
    public Focus() {
        instance = this;
    }

    /**
     * Returns the payloads in head-to-tail order, or null when the list is empty. The array is
     * sized from param, so param must match the real node count, and every payload must be a Focus
     * or the cast fails.
     */
    public final Focus[] getChildren() {
        if (this.param == 0) {
            return null;
        }
        Focus[] array = new Focus[this.param];
        int i = 0;
        Focus child;
        for (child = this.head; child != null; child = child.head) {
            array[i++] = (Focus) child.payload;
        }

        return array;
    }

    /**
     * Allocates a new node for the payload, so the same payload can be added more than once. With
     * a sibling, the node goes just before it, becoming head if the sibling was first; without
     * one, it is appended at the end. Either way param goes up by one.
     */
    public final void addChild(Object payload, Focus sibling) {
        Focus node = new Focus();
        node.payload = payload;
        if (sibling != null) {
            if ((node.tail = sibling.tail) != null) {
                node.tail.head = node;
            } else {
                this.head = node;
            }

            node.head = sibling;
            sibling.tail = node;
        } else if (this.tail != null) {
            node.tail = this.tail;
            this.tail.head = node;
            this.tail = node;
        } else {
            this.tail = node;
            this.head = node;
        }

        this.param++;
    }

    /**
     * Compares by reference, not equals, and returns the node holding the payload, not the payload
     * itself, or null when none matches.
     */
    public final Focus findChild(Object payload) {
        Focus child = this.head;

        while (child != null && child.payload != payload) {
            child = child.head;
        }

        return child;
    }

    /**
     * Unlinks the node by joining its neighbours, updating head or tail when it was at an end;
     * null is ignored. The node is not checked for membership, and its own head and tail are left
     * as they were.
     */
    public final void removeChild(Focus node) {
        if (node == null) {
            return;
        }

        if (node.tail != null) {
            node.tail.head = node.head;
        } else {
            this.head = node.head;
        }

        if (node.head != null) {
            node.head.tail = node.tail;
        } else {
            this.tail = node.tail;
        }

        this.param--;
    }

    /**
     * Drops the owner's links and resets the count; the nodes themselves keep their links to each
     * other.
     */
    public final void clearChildren() {
        this.tail = null;
        this.head = null;
        this.param = 0;
    }

    private static String[] texts;

    /**
     * The resource holds an int count followed by that many UTF strings. A fresh Focus is created
     * only to have a Class for getResourceAsStream. Any failure, including a missing resource, is
     * rethrown unchecked through sneakyThrow, and the count of strings loaded is returned.
     */
    public static int loadTexts(String resource_name) {
        try {
            new Focus();
            texts = null;
            Class cls = instance.getClass();
            InputStream input_stream = cls.getResourceAsStream(resource_name);
            DataInputStream data_input_stream;
            texts = new String[(data_input_stream = new DataInputStream(input_stream)).readInt()];
            for (int i = 0; i < texts.length; ++i) {
                texts[i] = data_input_stream.readUTF();
            }
            data_input_stream.close();
            return texts.length;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Negative indices get 256 added, so a signed byte maps to 0 to 255; -56 becomes 200. An index
     * past the table returns a "No text: " string instead of throwing.
     */
    public static String getText(int index) {
        if (index < 0) {
            index += 256;
        }
        return index < texts.length ? texts[index] : ("No text: " + index);
    }


    /**
     * Replaces only the first match; replace("a%b%", "%", "1") gives "a1b%".
     */
    public static String replace(String src, String needle, String value) {
        int idx = src.indexOf(needle);
        String result;
        if (idx != -1) {
            result = src.substring(0, idx) + value + src.substring(idx + needle.length());
        } else {
            result = src;
        }

        return result;
    }

    /**
     * Splits src into lines no wider than width pixels. For each line it grows the end one break
     * at a time through findBreak, stopping at a newline; when the trimmed text gets too wide it
     * falls back to the last piece that fit. A single piece wider than the limit is cut to its
     * longest prefix that fits.
     */
    public static String[] wrapText(String src, int width, Font font) {
        Vector vector = new Vector();
        int lineStart = 0;
        int len = src.length();
        String line = null;

        while (true) {
            int breakIdx = lineStart;
            // Position of the next newline from this line's start, or -1 when none remains; it
            // caps every break candidate below.
            int lineEnd = src.indexOf(10, breakIdx);

            while (true) {
                int prevBreak = breakIdx;
                String lastLine = line;
                breakIdx = findBreak(src, breakIdx);

                if (lineEnd >= 0 && lineEnd < breakIdx) {
                    breakIdx = lineEnd;
                }

                line = src.substring(lineStart, breakIdx).trim();
                if (font.stringWidth(line) > width) {
                    // When the very first piece overflows, there is no earlier piece to fall back
                    // to, so the word itself is cut; if not even one character fits, the whole
                    // piece is kept.
                    if (prevBreak == lineStart) {
                        // a single word is too wide: cut it to the longest prefix that fits
                        int segWidth = line.length() - 1;

                        while (segWidth > 0) {
                            String part = line.substring(0, segWidth);
                            if (font.stringWidth(part) <= width) {
                                breakIdx = prevBreak + segWidth;
                                line = part;
                                break;
                            }

                            --segWidth;
                        }
                    } else {
                        breakIdx = prevBreak;
                        line = lastLine;
                    }
                } else if (breakIdx == lineEnd) {
                    // Steps past the newline so the next line starts after it.
                    ++breakIdx;
                } else if (breakIdx < len) {
                    // The piece still fits and text remains, so the next break is tried.
                    continue;
                }

                vector.addElement(line);
                lineStart = breakIdx;
                // Lines are added until the break reaches the end of src; then they are copied
                // into the result array.
                if (breakIdx < len) {
                    break;
                }

                String[] result = new String[vector.size()];
                vector.copyInto(result);
                return result;
            }
        }
    }

    /**
     * Returns the index just past the next break point from start, or -1 when start is at or past
     * the end. A wide character stands alone; otherwise the piece ends one past the next space or
     * at the end of the string, or just before the first wide character inside it. "ab cd" from 0
     * gives 3, and "ab中" from 0 gives 2.
     */
    private static int findBreak(String src, int start) {
        if (start >= src.length()) {
            return -1;
        } else {
            char first = src.charAt(start);
            if (isWideChar(first)) {
                return start + 1;
            } else {
                int idx;
                // indexOf returns 0 only for a space at the very start of src, which is stepped
                // over.
                while ((idx = src.indexOf(32, start)) == 0) {
                    ++start;
                }

                int endIdx = idx;
                if (idx == -1) {
                    endIdx = src.length();
                } else {
                    endIdx = idx + 1;
                }

                for (int i = start + 1; i < endIdx; ++i) {
                    if (isWideChar(src.charAt(i))) {
                        return i;
                    }
                }

                return endIdx;
            }
        }
    }

    private static boolean isWideChar(int char_code) {
        // True in the code point ranges 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF,
        // where wrapText may break on each side of a character.
        return (char_code < 11904 || char_code >= 44032) && (char_code < 63744 || char_code >= '\ufb00') && (char_code < 65280 || char_code >= 65504) ? false : true;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and is erased, so the original throwable propagates as it is;
        // the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
