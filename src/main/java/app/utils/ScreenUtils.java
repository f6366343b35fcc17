package app.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.regex.Pattern;

import app.im.AppContext;

/**
 * Screen metrics of the device, and the pattern of phone numbers that chat texts link.
 */
public class ScreenUtils {

    /** Phone numbers of 7 to 15 digits, optionally with a leading "+" (e.g. "+8613800000000"). */
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\+?\\d{7,15}");

    private ScreenUtils() {
    }

    private static DisplayMetrics metrics() {
        return AppContext.get().getResources().getDisplayMetrics();
    }

    /** The screen width in pixels. */
    public static int screenWidth() {
        return metrics().widthPixels;
    }

    /** The screen height in pixels. */
    public static int screenHeight() {
        return metrics().heightPixels;
    }

    /** The status bar's height in pixels, from the system dimension (0 when there is none). */
    public static int getStatusBarHeight() {
        Resources res = AppContext.get().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static Pattern getPattern() {
        return PHONE_PATTERN;
    }
}
