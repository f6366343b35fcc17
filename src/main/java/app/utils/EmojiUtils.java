/*
 * Builds the emoji panel's list. getEmojiList turns each code point of a fixed table into its
 * characters and wraps them in e tags, keeping the table's order.
 */
package app.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji of the emoji panel, each as "&lt;e&gt;X&lt;/e&gt;" with X the emoji's characters (the
 * form FaceConversionUtil takes apart).
 */
public class EmojiUtils {

    /**
     * Stored as int code points, since values above 0xFFFF don't fit in one char. The panel shows
     * its 60 entries in this order.
     */
    private static final int[] CODE_POINTS = {
            0x1F600,
            0x1F601,
            0x1F602,
            0x1F603,
            0x1F604,
            0x1F605,
            0x1F606,
            0x1F609,
            0x1F60A,
            0x1F60B,
            0x1F60C,
            0x1F60D,
            0x1F60E,
            0x1F60F,
            0x1F610,
            0x1F612,
            0x1F613,
            0x1F614,
            0x1F616,
            0x1F618,
            0x1F61A,
            0x1F61C,
            0x1F61D,
            0x1F61E,
            0x1F620,
            0x1F621,
            0x1F622,
            0x1F623,
            0x1F624,
            0x1F625,
            0x1F628,
            0x1F629,
            0x1F62A,
            0x1F62B,
            0x1F62D,
            0x1F630,
            0x1F631,
            0x1F632,
            0x1F633,
            0x1F635,
            0x1F637,
            0x1F44D,
            0x1F44E,
            0x1F44C,
            0x1F44F,
            0x1F64F,
            0x1F4AA,
            0x2764,
            0x1F494,
            0x1F339,
            0x1F382,
            0x1F381,
            0x1F389,
            0x1F31E,
            0x1F319,
            0x2B50,
            0x1F525,
            0x1F4A9,
            0x1F47B,
            0x1F436
    };

    private EmojiUtils() {
    }

    /**
     * Builds a new list on each call, so a caller may change the one it gets without affecting
     * other callers.
     */
    public static List<String> getEmojiList() {
        List<String> list = new ArrayList<>();
        for (int cp : CODE_POINTS) {
            // Character.toChars gives one char for 0x2764 and 0x2B50 and a surrogate pair for the
            // rest. For example, 0x1F600 gives two chars, so its item is 3 + 2 + 4 = 9 chars long.
            list.add("<e>" + new String(Character.toChars(cp)) + "</e>");
        }
        return list;
    }
}
