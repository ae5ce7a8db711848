/*
 * Holds a small proportional font and static size and offset values that are set once in the
 * static initializer, plus two helpers: an absolute value and a linear lookup of a string in an
 * array.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class Scroller {
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lineLimit;
    private static int maxSize;
    private static int offsetX;
    private static int offsetY;

    static {
        new Random();
        font.stringWidth("中");
        font.getHeight();
        lineLimit = 117;
        maxSize = 250;
        offsetX = 0;
        offsetY = 0;
    }

    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Returns the first index whose entry equals text, or logs a line and returns -1 when text is
     * null, empty or not found.
     */
    public static final int findIndex(String text, String[] list) {
        if (text != null && text.length() > 0) {
            for (int i = 0; i < list.length; i++) {
                if (text.equals(list[i])) {
                    return i;
                }
            }
        }

        System.out.println(new StringBuffer().append("cannot remap: ").append(text).toString());
        return -1;
    }
}
