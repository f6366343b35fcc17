package app.im.ui.view;

import android.app.Activity;
import android.os.Build;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.AbstractMap;
import java.util.Map;

/**
 * Helpers of the screens: a byte count shown in its largest fitting unit, and turning an activity
 * translucent before it is swiped away.
 */
public class CapacityFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The byte count in the largest unit in which it is at least 1, rounded half up to scale
     * decimal places: key the number, value the unit ("B", "KB", "MB", "GB", "TB").
     * For example 1572864 with scale 1 gives (1.5, "MB").
     */
    public static Map.Entry<Float, String> getShowCapacity(long bytes, int scale) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        float rounded = new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).floatValue();
        return new AbstractMap.SimpleEntry<>(rounded, UNITS[unit]);
    }

    /**
     * Makes the activity's window translucent, so the activity below shows while this one is
     * swiped away.
     */
    public static void convertActivityToTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(true);
            return;
        }
        try {
            Class<?> listenerClass = null;
            for (Class<?> c : Activity.class.getDeclaredClasses()) {
                if (c.getSimpleName().contains("TranslucentConversionListener")) {
                    listenerClass = c;
                }
            }
            Method method;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                method = Activity.class.getDeclaredMethod("convertToTranslucent", listenerClass,
                        Class.forName("android.app.ActivityOptions"));
                method.setAccessible(true);
                method.invoke(activity, null, null);
            } else {
                method = Activity.class.getDeclaredMethod("convertToTranslucent", listenerClass);
                method.setAccessible(true);
                method.invoke(activity, new Object[]{null});
            }
        } catch (Throwable ignored) {
            // Not available on this platform: the activity below is simply not shown.
        }
    }
}
