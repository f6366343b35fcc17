package app.utils;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App log facade over android.util.Log. Messages below the current level
 * (android.util.Log priorities: VERBOSE 2 .. ERROR 6) are kept out of logcat. Every line, of any
 * level, is appended to the file of the day (yyyy-MM-dd.log) in FileUtils.getGlobalLogPath(),
 * the files a log collection the server asks for uploads.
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
        toFile("D", tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (loggable(Log.DEBUG)) {
            Log.d(tag, String.valueOf(msg), tr);
        }
        toFile("D", tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (loggable(Log.INFO)) {
            Log.i(tag, String.valueOf(msg));
        }
        toFile("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        if (loggable(Log.WARN)) {
            Log.w(tag, String.valueOf(msg));
        }
        toFile("W", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (loggable(Log.WARN)) {
            Log.w(tag, String.valueOf(msg), tr);
        }
        toFile("W", tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (loggable(Log.ERROR)) {
            Log.e(tag, String.valueOf(msg));
        }
        toFile("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (loggable(Log.ERROR)) {
            Log.e(tag, String.valueOf(msg), tr);
        }
        toFile("E", tag, msg, tr);
    }

    /** Used only inside the synchronized toFile. */
    private static final SimpleDateFormat LINE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat FILE_DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private static synchronized void toFile(String level, String tag, String msg, Throwable tr) {
        String folder = FileUtils.getGlobalLogPath();
        if (folder == null) {
            // no storage root yet: logcat only
            return;
        }
        Date now = new Date();
        String line = LINE_TIME.format(now) + " " + level + "/"
                + tag + ": " + msg + "\n" + (tr == null ? "" : Log.getStackTraceString(tr) + "\n");
        try (OutputStream out = new FileOutputStream(folder + FILE_DAY.format(now)
                + ".log", true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the folder is not made yet or the storage is gone: logcat only
        }
    }
}
