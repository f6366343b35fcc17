package app.utils;

import android.util.Log;

/**
 * App log facade over android.util.Log. Messages below the current level
 * (android.util.Log priorities: VERBOSE 2 .. ERROR 6) are dropped.
 */
public class Logger {

    private static volatile int sLogLevel = Log.VERBOSE;

    private Logger() {
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    private static boolean loggable(int priority) {
        return priority >= sLogLevel;
    }

    public static void d(String tag, String msg) {
        if (loggable(Log.DEBUG)) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (loggable(Log.DEBUG)) {
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void i(String tag, String msg) {
        if (loggable(Log.INFO)) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (loggable(Log.WARN)) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (loggable(Log.WARN)) {
            Log.w(tag, String.valueOf(msg), tr);
        }
    }

    public static void e(String tag, String msg) {
        if (loggable(Log.ERROR)) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (loggable(Log.ERROR)) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
