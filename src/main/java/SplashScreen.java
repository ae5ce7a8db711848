/*
 * Runs the game's startup sequence: timed logo slides unpacked from a resource archive, a two-row
 * volume screen, then a frame-counted intro animation that ends by switching the canvas music to
 * the menu track. The state field picks the stage: -2 logos, -1 volume screen, 0 intro. update
 * handles the logo timer and keys, and render draws the current stage and advances the intro's
 * frame counter. The logo timer compares times that render writes, so render must run between
 * updates for the logos to advance. Static helpers draw the volume screen and a black fade, and
 * share the static selection and volume fields with the rest of the game.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    private Image[] cgImages;
    private Image[] frameImages;
    /**
     * Each number names an image "/cg/N.png". Row 0 is loaded once into cgImages as backdrop
     * layers, and rows 1 to 3 are loaded into frameImages by loadFrames at the start of intro
     * phases 1 to 3. render addresses a row's images by their position in the row.
     */
    private byte[][] frameSequences = new byte[][]{
            new byte[]{1, 5},
            new byte[]{8, 9, 10, 3, 4, 6, 7},
            new byte[]{11, 12, 13, 14, 15, 16, 2},
            new byte[]{17, 18}};

    /**
     * Intro segment counter. It starts at 1 and render advances it when frame reaches 60, 120 and
     * 140.
     */
    private int phase;
    private int offsetY;
    private int offsetY2;
    /**
     * Pixels the phase-1 sliding image has moved in from the right edge. It grows by 15 per frame
     * until the image is clamped.
     */
    private int offsetX;
    private int offsetX2;
    private int viewWidth;
    private int viewHeight;
    private boolean finished;
    private static int fadeTimer;
    private static int fadeAlpha;
    /**
     * -2 shows logos, -1 shows the volume screen and 0 plays the intro. Both update and render
     * switch on it.
     */
    private int state;
    private int logoIndex;
    private int logoCount;
    private static int[] logoBackgrounds;
    /**
     * Written at the end of every render. update measures the 2000 ms logo interval against it.
     */
    private long frameTime;
    private long lastLogoTime;
    /**
     * 0 selects the music volume row and maxMenuIndex selects the effects row. It is static so
     * that drawTipScreen can read it.
     */
    public static int menuSelection;
    private static int unusedCounter;
    public static int maxMenuIndex;
    private int tipWidth;
    private int tipLines;

    private Font font;
    private int pairWidth;
    private int fontHeight;
    /**
     * Intro frame counter. It is never reset between phases, so phase windows are absolute: phase
     * 1 draws frames 0 to 59, phase 2 draws 60 to 119 and phase 3 draws 120 to 139.
     */
    private int frame;
    private static int displayHeight;
    private static int displayWidth;
    /**
     * Together with frameIndex this makes a ping-pong: each step negates direction and adds it to
     * frameIndex, so the index alternates between two neighbouring images.
     */
    private int direction;
    private int frameIndex;
    /**
     * Counts passes of the wrapping loop in drawTipScreen, including passes that only consume a
     * newline.
     */
    private static int tipLineCount;
    private static String[] logoNames;

    private Image[] logoImages;

    private static int[] logoOffsets;

    /**
     * Byte length of each packed entry. loadResource reads exactly this many bytes.
     */
    private static int[] logoSizes;

    public SplashScreen() {
        phase = 1;
        finished = false;
        // Starting at -2 shows logos first. With no logos the state moves straight to -1, so
        // render never indexes the empty logoImages.
        state = -2;
        lastLogoTime = 0L;
        new Random();
        frame = 0;
        direction = -1;
        logoCount = EmulatorCheck.logoNum;
        System.out.println("CG>>LOGO_NUM//////////////" + logoCount);
        if (logoCount > 0) {
            loadLogoPak();
        } else {
            state = -1;
        }
        GameCanvas.frameInterval = 100;
        displayHeight = GameCanvas.screenHeight;
        displayWidth = GameCanvas.screenWidth;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        pairWidth = font.stringWidth("Ah");
        fontHeight = font.getHeight();
        // Counts "Ah" pairs that fit in 155 pixels, and lines of text that fit in 85 pixels. For
        // example, pairWidth 14 gives 11 and fontHeight 13 gives 6.
        tipWidth = 155 / pairWidth;
        tipLines = 85 / fontHeight;
        // Row 0 yields images 1 and 5. render draws cgImages[0] under every intro frame and
        // cgImages[1] as a second layer in most frames.
        cgImages = new Image[frameSequences[0].length];
        for (int i = 0; i < cgImages.length; i++) {
            cgImages[i] = loadCgImage(frameSequences[0][i]);
        }
        Game.backgroundSprite = new Frame("menu_bg.png");
        Game.coinSprite = new Frame("ndTODO.png");
        Game.menuButton = new Frame("menuBtn.png");
        Game.confirmButton = new Frame("confirmBtn.png");
        Game.backButton = new Frame("backBtn.png");
        Game.barSprite1 = new Frame("yl1.png");
        Game.barSprite2 = new Frame("yl2.png");
        Game.barSprite3 = new Frame("yl3.png");
        // Runs after all shared sprite fields above have been assigned.
        Game.initMenus();
    }

    /**
     * The pak header is a short base and a short count, then per entry a UTF name, an int offset
     * and a short size. Afterwards each logo i is unpacked by its name "logoi.png".
     */
    private void loadLogoPak() {
        try {
            // Game.resourceStream is a shared field, so any stream it still holds is closed before
            // it is replaced.
            Game.closeResources();
            Game.resourceStream = new DataInputStream(getClass().getResourceAsStream("/logo.pak"));
            short base = Game.resourceStream.readShort();
            short count = Game.resourceStream.readShort();
            logoNames = new String[count];
            logoOffsets = new int[count];
            logoSizes = new int[count];
            for (int i = 0; i < count; i++) {
                logoNames[i] = Game.resourceStream.readUTF();
                // The offsets are kept absolute. For example, base 16 and stored offset 40 give
                // 56.
                logoOffsets[i] = base + Game.resourceStream.readInt();
                logoSizes[i] = Game.resourceStream.readShort();
            }
            Game.closeResources();
        } catch (Exception ex) {
            // If the header read fails, the arrays may be missing or only partly filled. The
            // lookups below then fail per logo, and the inner catch prints the error and leaves
            // that slot null.
            ex.printStackTrace();
        }
        // The number of logos comes from EmulatorCheck.logoNum, not from the entry count in the
        // pak.
        logoImages = new Image[logoCount];
        for (int i = 0; i < logoCount; i++) {
            String path = "/logo" + i + ".png";
            System.out.println(path);
            try {
                byte[] data = loadResource("logo" + i + ".png");
                logoImages[i] = Image.createImage(data, 0, data.length);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        logoIndex = 0;
    }

    /**
     * Searches the pak names linearly. The position i of the match selects the separate resource
     * "/_i", which is read in full with readFully, so a shorter resource throws EOFException.
     * Returns null when no name matches. The shared stream field is closed and cleared before
     * returning.
     */
    private static byte[] loadResource(String name) throws IOException {
        for (int i = 0; i < logoNames.length; i++) {
            if (name.equals(logoNames[i])) {
                Game.resourceStream = new DataInputStream(SplashScreen.class.getResourceAsStream("/_" + i));
                byte[] data = new byte[logoSizes[i]];
                Game.resourceStream.readFully(data);
                Game.resourceStream.close();
                Game.resourceStream = null;
                // the first byte of a packed entry is stored shifted by 8
                data[0] = (byte) (data[0] - (byte) 0x8);
                return data;
            }
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the image cannot be read.
     */
    private static Image loadCgImage(int index) {
        try {
            return Image.createImage("/cg/" + index + ".png");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Resets the ping-pong pair for the new row of images. Row 1 also starts the intro music,
     * reusing the canvas's bgm player when one already exists.
     */
    private void loadFrames(int seqIndex) {
        direction = -1;
        frameIndex = 0;
        if (seqIndex == 1) {
            if (GameCanvas.instance.bgm == null) {
                GameCanvas.instance.bgm = new MusicPlayer("bg/cg", "midi", (byte) -1, true, (byte) 0);
            } else {
                GameCanvas.instance.bgm.load("bg/cg", "midi", (byte) -1, true, (byte) 0);
            }
        }
        // Replaces the whole frameImages array. render's index use must fit the row's length: 7
        // images for rows 1 and 2, 2 images for row 3.
        frameImages = new Image[frameSequences[seqIndex].length];
        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = loadCgImage(frameSequences[seqIndex][i]);
        }
    }

    public final void update() {
        switch (state) {
            case -2:
                // On the first tick both times are 0, so nothing happens until render has stamped
                // lastLogoTime and frameTime.
                if (frameTime - lastLogoTime <= 2000L) break;
                lastLogoTime = frameTime;
                logoIndex++;
                // state changes in the same step that logoIndex reaches logoCount, so render never
                // indexes one past the last logo.
                if (logoIndex != logoCount) break;
                state = -1;
                try {
                    // Drops every logo reference once the slides are over.
                    for (int i = 0; i < logoCount; i++) {
                        if (logoImages[i] == null) continue;
                        logoImages[i] = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case -1:
                Game.updateFlashTimers();
                // Bit 2 moves the selection back and bit 4 moves it forward.
                if ((GameCanvas.keyState & 2) != 0) {
                    menuSelection--;
                } else if ((GameCanvas.keyState & 4) != 0) {
                    menuSelection++;
                }
                // The selection wraps: with maxMenuIndex 1, moving forward from 1 gives 2, which
                // becomes 0.
                if (menuSelection > maxMenuIndex) {
                    menuSelection = 0;
                } else if (menuSelection < 0) {
                    menuSelection = maxMenuIndex;
                }
                boolean volumeUp;
                boolean volumeDown = volumeUp = false;
                // Bits 8 and 0x10 lower or raise the selected volume.
                if ((GameCanvas.keyState & 8) != 0) {
                    volumeDown = true;
                } else if ((GameCanvas.keyState & 0x10) != 0) {
                    volumeUp = true;
                }
                // Volumes move in steps of 20 within 0 to 100. Music goes through bgm.setVolume
                // with the current level plus or minus 20, for example 100 to 80, while the effect
                // level is changed in place. The guards make a press at 0 or 100 do nothing.
                if (menuSelection == 0) {
                    MusicPlayer.useMusicVolume = true;
                    if (volumeDown && MusicPlayer.musicVolume > 0) {
                        GameCanvas.instance.bgm.setVolume(MusicPlayer.musicVolume - 20, false);
                    }
                    if (volumeUp && MusicPlayer.musicVolume < 100) {
                        GameCanvas.instance.bgm.setVolume(MusicPlayer.musicVolume + 20, false);
                    }
                } else {
                    MusicPlayer.useMusicVolume = false;
                    if (volumeDown && MusicPlayer.effectVolume > 0) {
                        MusicPlayer.effectVolume -= 20;
                    }
                    if (volumeUp && MusicPlayer.effectVolume < 100) {
                        MusicPlayer.effectVolume += 20;
                    }
                }
                // Bit 0x40 leaves the volume screen, starts intro phase 1 and loads row 1.
                if ((GameCanvas.keyState & 0x40) != 0) {
                    state = 0;
                    loadFrames(1);
                }
                // Clearing all bits means one press is acted on in only one update.
                GameCanvas.keyState = 0;
                break;
            default:
                // During the intro, bit 0x2000 skips it unless Game.noSaveFound is set.
                if ((GameCanvas.keyState & 0x2000) != 0 && !Game.noSaveFound) {
                    finished = true;
                }
        }
    }

    /**
     * Creates the background sprite if it is missing, then draws it a second time starting one
     * sprite width to the right.
     */
    public static void drawMenuBackground(Graphics graphics) {
        if (Game.backgroundSprite == null) {
            Game.backgroundSprite = new Frame("menu_bg.png");
        }
        Game.backgroundSprite.draw(graphics, 0, 0);
        Game.backgroundSprite.draw(graphics, Game.backgroundSprite.width, 0, 0, 1);
    }

    public static void drawTipScreen(Graphics graphics) {
        drawMenuBackground(graphics);
        // Subtraction binds tighter than the shift, so this is (screen width minus bar width)
        // halved. For example, 240 and 160 give 40.
        int offsetX = displayWidth - Game.barSprite1.width >> 1;
        int offsetY = displayHeight - Game.barSprite1.height * 3 >> 1;
        int offsetY2 = offsetY - 30;
        int markerY = offsetY2 + (Game.barSprite1.height >> 1);
        // The marker sits beside the first bar for selection 0, and two bar heights lower for the
        // last entry.
        if (menuSelection == maxMenuIndex) {
            markerY = offsetY2 + (Game.barSprite1.height << 1);
        }
        Game.coinSprite.drawAligned(graphics, offsetX - 20 + Game.bobOffset, markerY - 2, 0);
        Game.barSprite1.draw(graphics, offsetX, offsetY2);
        // clip the volume bar to the current level
        int clipX = (displayWidth >> 1) + (MusicPlayer.musicVolume / 20) * 12;
        graphics.setClip(0, 0, clipX, displayHeight);
        Game.barSprite2.draw(graphics, offsetX, offsetY2);
        // The clip is restored to the full screen so that later drawing is not cut off.
        graphics.setClip(0, 0, displayWidth, displayHeight);
        int offsetY3 = (displayHeight >> 1) - 30;
        Game.barSprite3.draw(graphics, offsetX, offsetY3);
        // Same clipping as for music, applied to the effects bar.
        clipX = (displayWidth >> 1) + (MusicPlayer.effectVolume / 20) * 12;
        graphics.setClip(0, 0, clipX, displayHeight);
        Game.barSprite2.draw(graphics, offsetX, offsetY3);
        graphics.setClip(0, 0, displayWidth, displayHeight);
        // Places the text block so that four lines and a 45-pixel margin fit above the bottom
        // edge.
        int offsetY4 = displayHeight - (Game.smallFont.getHeight() << 2) - 45;
        graphics.setColor(0xCCCCCC);
        graphics.setFont(Game.smallFont);
        String tipText = "Tip:\nPress left/right key to change volume\nTurn off sound will increase game speed";
        int maxWidth = displayWidth - 50;
        int startY = offsetY4;
        int startX = 38;
        String text = tipText;
        Graphics g = graphics;
        Font font = Game.smallFont;
        tipLineCount = 0;
        Font tipFont = font;
        int maxWidth2 = maxWidth;
        String text2 = text;
        // wrap the text at newlines and at the available width
        Vector lines = new Vector();
        int i = 0;
        int len = text2.length();
        // Each pass emits one line. A leading newline gives an empty line. Otherwise the line
        // grows until a newline or the width limit ends it. Lines break mid-word, with no search
        // for spaces.
        while (i < len) {
            tipLineCount++;
            if (text2.charAt(i) == '\n') {
                lines.addElement("");
                i++;
                continue;
            }
            boolean added = false;
            for (int j = 1; i + j < len; j++) {
                if (text2.charAt(i + j) == '\n') {
                    // The newline itself is skipped. For example, "Tip:" ends at j 4, so i jumps
                    // to 5.
                    lines.addElement(text2.substring(i, i + j));
                    i += j + 1;
                    added = true;
                    break;
                }
                // The measurement includes the character at i + j. When it overflows, the line
                // stops just before that character, so every line keeps at least one character and
                // the loop always advances.
                if (tipFont.charsWidth(text2.toCharArray(), i, j + 1) <= maxWidth2) continue;
                lines.addElement(text2.substring(i, i + j));
                i += j;
                added = true;
                break;
            }
            // The end of the text was reached without a break, so the remainder becomes the last
            // line.
            if (!added) {
                lines.addElement(text2.substring(i));
                break;
            }
        }
        int lineCount = lines.size();
        String[] arr = new String[lineCount];
        for (int i2 = 0; i2 < lineCount; i2++) {
            arr[i2] = (String) lines.elementAt(i2);
        }
        String[] lines2 = arr;
        int y = startY;
        // Anchor 0 places each line's top-left corner at the point. Lines step down by the small
        // font's height.
        for (int i3 = 0; i3 < lines2.length; i3++) {
            g.drawString(lines2[i3], startX, y, 0);
            y += Game.smallFont.getHeight();
        }
    }

    public final boolean render(Graphics graphics, int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        graphics.setColor(0xCFF00);
        switch (state) {
            case -2:
                // logoBackgrounds has two entries, so indexing by logoIndex limits logoCount to two.
                graphics.setColor(logoBackgrounds[logoIndex]);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Centres the logo: (screen size minus image size) halved, because the shift binds
                // after the subtraction.
                graphics.drawImage(logoImages[logoIndex], GameCanvas.screenWidth - logoImages[logoIndex].getWidth() >> 1, GameCanvas.screenHeight - logoImages[logoIndex].getHeight() >> 1, 0);
                // The timer is stamped only once, on the first logo draw. After that, update
                // stamps it at each logo change.
                if (lastLogoTime != 0L) break;
                lastLogoTime = System.currentTimeMillis();
                break;
            case -1:
                if (Game.backgroundSprite != null) {
                    Game.backgroundSprite.draw(graphics, 0, 0);
                    Game.backgroundSprite.draw(graphics, Game.backgroundSprite.width, 0, 0, 1);
                    drawTipScreen(graphics);
                    // Draws the confirm button in the bottom-left corner with a 2-pixel margin.
                    Game.confirmButton.draw(graphics, 2, displayHeight - Game.confirmButton.height - 2);
                }
                break;
            default:
                // Anchor 3 centres each image on the given point.
                graphics.drawImage(cgImages[0], displayWidth >> 1, displayHeight >> 1, 3);
                switch (phase) {
                    case 1:
                        if (frame <= 10) {
                            graphics.drawImage(cgImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                            graphics.drawImage(frameImages[0], displayWidth >> 1, displayHeight >> 1, 3);
                        } else if (frame <= 14) {
                            switch (frame) {
                                case 11:
                                    graphics.drawImage(cgImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                                    graphics.drawImage(frameImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                                    break;
                                case 12:
                                    graphics.drawImage(frameImages[3], displayWidth >> 1, displayHeight >> 1, 3);
                                    graphics.drawImage(frameImages[4], displayWidth >> 1, displayHeight >> 1, 3);
                                    break;
                                case 13:
                                    graphics.drawImage(cgImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                                    graphics.drawImage(frameImages[2], displayWidth >> 1, displayHeight >> 1, 3);
                                    break;
                                case 14:
                                    graphics.drawImage(cgImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                                    graphics.drawImage(frameImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                            }
                        } else if (frame <= 27) {
                            graphics.drawImage(frameImages[3], displayWidth >> 1, displayHeight >> 1, 3);
                            // break leaves the phase switch on frame 15 only, so the moving piece
                            // is not drawn that frame. The hint and the frame counter still run.
                            if (frame == 15) {
                                frameIndex = 5;
                                break;
                            }
                            // direction is -1 when frame 15 sets the index to 5. Frame 16 then
                            // shows image 6, frame 17 image 5, and so on.
                            direction = -direction;
                            frameIndex += direction;
                            graphics.drawImage(frameImages[frameIndex], (displayWidth >> 1) - 88, (displayHeight >> 1) + 17, 0);
                        } else if (frame <= 33) {
                            graphics.drawImage(cgImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                            switch (frame) {
                                case 28:
                                    graphics.drawImage(frameImages[0], displayWidth >> 1, displayHeight >> 1, 3);
                                    break;
                                case 29:
                                    graphics.drawImage(frameImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                                    break;
                                case 30:
                                    graphics.drawImage(frameImages[0], displayWidth >> 1, displayHeight >> 1, 3);
                                    break;
                                case 31:
                                    graphics.drawImage(frameImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                                    break;
                                case 32:
                                    graphics.drawImage(frameImages[2], displayWidth >> 1, displayHeight >> 1, 3);
                                    break;
                                case 33:
                                    graphics.drawImage(frameImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                            }
                        } else if (frame <= 60) {
                            graphics.drawImage(frameImages[3], displayWidth >> 1, displayHeight >> 1, 3);
                            if (frame == 15) {
                                frameIndex = 5;
                            } else {
                                direction = -direction;
                                frameIndex += direction;
                                graphics.drawImage(frameImages[frameIndex], (displayWidth >> 1) - 88, (displayHeight >> 1) + 17, 0);
                            }
                            // With a 100-pixel-wide image, slideX goes width, width-15, width-30,
                            // width-45, then clamps at width-50 on frame 44. There the image's
                            // right edge meets the screen edge.
                            if (frame >= 40) {
                                // slide the image in from the right edge
                                int slideX = displayWidth - offsetX;
                                if (slideX <= displayWidth - (frameImages[4].getWidth() >> 1)) {
                                    slideX = displayWidth - (frameImages[4].getWidth() >> 1);
                                } else {
                                    offsetX += 15;
                                }
                                graphics.drawImage(frameImages[4], slideX, displayHeight >> 1, 3);
                            }
                        }
                        break;
                    case 2:
                        int centerX = displayWidth >> 1;
                        int centerY = displayHeight >> 1;
                        if (frame <= 80) {
                            // The index follows the frame and caps at 4. For example, frame 60
                            // gives 0, frame 62 gives 2 and frame 64 onward gives 4.
                            if ((frameIndex = frame - 60) > 4) {
                                frameIndex = 4;
                            }
                            graphics.drawImage(cgImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                            graphics.drawImage(frameImages[frameIndex], centerX, centerY, 3);
                        } else if (frame <= 100) {
                            switch (frame) {
                                // Frames 81 and 82 draw image 6 without the cgImages[1] layer.
                                case 81:
                                case 82:
                                    graphics.drawImage(frameImages[6], centerX, centerY, 3);
                                    break;
                                case 83:
                                case 84:
                                    graphics.drawImage(cgImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                                    graphics.drawImage(frameImages[4], centerX, centerY, 3);
                                    break;
                                default:
                                    graphics.drawImage(frameImages[6], centerX, centerY, 3);
                            }
                        } else if (frame <= 120) {
                            graphics.drawImage(cgImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                            graphics.drawImage(frameImages[4], centerX, centerY, 3);
                            if (frame >= 110) {
                                graphics.drawImage(frameImages[5], centerX + 1, centerY - 20, 3);
                            }
                        }
                        break;
                    case 3:
                        int cx = displayWidth >> 1;
                        int cy = displayHeight >> 1;
                        // loadFrames left direction at -1 and frameIndex at 0, so phase 3
                        // alternates images 1, 0, 1, 0.
                        direction = -direction;
                        frameIndex += direction;
                        graphics.drawImage(cgImages[1], displayWidth >> 1, displayHeight >> 1, 3);
                        graphics.drawImage(frameImages[frameIndex], cx, cy, 3);
                }
                if (!Game.noSaveFound) {
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(Game.smallFont);
                    // Anchor 40 is bottom and right, so the hint sits 2 pixels in from the
                    // bottom-right corner.
                    graphics.drawString("Tip:  Press " + "0"+" key to skip", displayWidth - 2, displayHeight - 2, 40);
                }
                // frame is incremented after drawing, so a phase's final frame is the one before
                // its threshold.
                if (phase == 1) {
                    frame++;
                    if (frame == 60) {
                        phase++;
                        frameImages = null;
                        loadFrames(2);
                    }
                } else if (phase == 2) {
                    frame++;
                    if (frame == 120) {
                        phase++;
                        frameImages = null;
                        loadFrames(3);
                    }
                } else if (phase == 3) {
                    frame++;
                    // Phase 3 ends the intro at frame 140, and render returns true from this call.
                    if (frame == 140) {
                        phase++;
                        frameImages = null;
                        finished = true;
                    }
                } else if (phase == 4) {
                    frame++;
                    if (frame >= 217 && frame <= 220) {
                        offsetX -= 35;
                    }
                    if (frame == 221 || frame == 222) {
                        offsetX += 5;
                    }
                    if (frame >= 224 && frame <= 227) {
                        offsetX2 += 35;
                    }
                    if (frame == 228 || frame == 229) {
                        offsetX2 -= 5;
                    }
                    if (frame >= 231 && frame <= 234) {
                        offsetY += 50;
                    }
                    if (frame == 235 || frame == 236) {
                        offsetY -= 5;
                    }
                    if (frame == 237) {
                        phase++;
                        frameImages = null;
                        loadFrames(5);
                    }
                } else if (phase == 5) {
                    frame++;
                    if (frame >= 238 && frame < 241) {
                        offsetY -= 110;
                        offsetY2 += 110;
                    }
                    if (frame == 242 || frame == 243) {
                        offsetY += 7;
                        offsetY2 -= 7;
                    }
                    if (frame == 250) {
                        phase++;
                    }
                } else if (phase == 6) {
                    finished = true;
                }
        }
        // This timestamp drives update's logo timer, whatever the state.
        frameTime = System.currentTimeMillis();
        if (finished) {
            // Once the intro ends, the menu music replaces the intro music in the canvas's bgm
            // player.
            GameCanvas.instance.bgm.load("bg/menu", "midi", (byte) -1, true, (byte) 0);
        }
        return finished;
    }

    /**
     * Fills a height-by-width area with black at the current fade alpha. Type 1 fades from 255
     * toward 0 and type 2 from 0 toward 255. Call it once per frame until it returns true.
     * fadeTimer and fadeAlpha are static, so only one fade can run at a time.
     */
    public static boolean fadeTransition(Graphics g, int type, int x, int y, int width, int height, int fromEdge, int toEdge, int speed) {
        int[] pixels = new int[width];
        // A zero timer marks the first call of a fade, which sets the starting alpha.
        if (fadeTimer == 0) {
            if (type == 1) {
                fadeAlpha = 255;
            } else if (type == 2) {
                fadeAlpha = 0;
            }
        }
        // The colour is black, with fadeAlpha as the alpha. The steps stop at 0 and 255, so a slow
        // fade (speed 50 takes 60 calls) holds the end value.
        int argb = fadeAlpha << 24;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        // One row of pixels is built and then drawn repeatedly, not a full-size buffer.
        Image img = Image.createRGBImage(pixels, width, 1, true);
        for (int i = 0; i < height; i++) {
            // Anchor 20 is top-left. Rows start at x 0 and y 0 of the Graphics.
            g.drawImage(img, 0, i, 20);
        }
        fadeTimer += speed;
        // The fade ends when the accumulated speed reaches 3000. For example, type 2 at speed 100
        // ends on call 30, after drawing alpha 145, so a fast speed stops short of full opacity.
        // Resetting the timer lets the next call start a new fade.
        if (fadeTimer >= 3000) {
            fadeTimer = 0;
            return true;
        }
        // Alpha is stepped after drawing, so each call draws the value the previous call left.
        if (type == 1 && fadeAlpha > 0) {
            fadeAlpha -= 5;
        } else if (type == 2 && fadeAlpha < 255) {
            fadeAlpha += 5;
        }
        return false;
    }

    static {
        logoNames = null;
        logoOffsets = null;
        logoSizes = null;
        // Each logo background is -1. setColor uses the low 24 bits, which gives white.
        logoBackgrounds = new int[]{-1, -1};
        // Gives the volume screen two rows: 0 for music and 1 for effects.
        maxMenuIndex = 1;
        unusedCounter = 0;
    }
}
