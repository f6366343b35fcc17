package app.utils;

import android.os.Build;

import java.util.Locale;

/**
 * Which vendor system the device runs.
 */
public class RomUtils {

    private RomUtils() {
    }

    /** True on Meizu's Flyme OS (the build's display id names it, or the maker is Meizu). */
    public static boolean isMeizuFlymeOS() {
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase(Locale.US);
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        return display.contains("flyme") || maker.contains("meizu");
    }
}
