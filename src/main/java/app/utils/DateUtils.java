package app.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ak.application.AKApplication;
import app.im.AppContext;
import app.im.sdk.manager.AppConfigManager;

/**
 * Time helpers. A message's time text is "yyyy-MM-dd HH:mm:ss" (what senders put in
 * "message.prop.time" and what str2Long/str2Date read back); timestamps are epoch milliseconds.
 * The "right" time is the device clock corrected by the internet (NTP) time once known.
 */
public class DateUtils {

    private static final String FULL_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private static AKApplication application() {
        Context context = AppContext.get();
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        return app instanceof AKApplication ? (AKApplication) app : null;
    }

    /** The corrected time; the device time until the internet time is known. */
    public static long getRightTime() {
        AKApplication app = application();
        return app == null ? getCurDateLong() : app.getRightTime();
    }

    public static boolean isInternetTimeRight() {
        AKApplication app = application();
        return app != null && app.isInternetTimeRight();
    }

    /**
     * Asks the NTP server for the time (up to 3 tries, a second apart) and hands it to the
     * application's time keeper.
     */
    public static void initTimeRecorder() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            long internetTime = AppConfigManager.getInstance().getInternetTime();
            if (internetTime > 0) {
                AKApplication app = application();
                if (app != null) {
                    app.initInternetTime(internetTime);
                }
                return;
            }
            Thread.sleep(1000);
        }
        Logger.w("DateUtils", "internet time is still unknown");
    }

    /** The device clock. */
    public static long getCurDateLong() {
        return System.currentTimeMillis();
    }

    /** Now (corrected) as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurDateStr() {
        return getDate(getRightTime());
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String getDate(long time) {
        return format(FULL_PATTERN, time);
    }

    /** "yyyy-MM-dd HH:mm:ss", the form of "message.prop.time". */
    public static String getFullDate(long time) {
        return format(FULL_PATTERN, time);
    }

    /** With milliseconds, for logs: "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String getMillon(long time) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", time);
    }

    /** "HH:mm". */
    public static String getHM(long time) {
        return format("HH:mm", time);
    }

    /** "MM-dd HH:mm". */
    public static String getMDHM(long time) {
        return format("MM-dd HH:mm", time);
    }

    /** "yyyy-MM-dd". */
    public static String getDay(long time) {
        return format("yyyy-MM-dd", time);
    }

    /** "yyyy-MM-dd", e.g. a VIP deadline. */
    public static String getDay2(long time) {
        return format("yyyy-MM-dd", time);
    }

    /** "yyyy-MM-dd" of an article's timestamp. */
    public static String getyyyyMMdd(Context context, long time) {
        return format("yyyy-MM-dd", time);
    }

    /** The time of an exported topic message: "yyyy-MM-dd HH:mm". */
    public static String getFormatedTopicTime(Context context, long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    /** Parses the time text in the given pattern; -1 when it does not parse. */
    public static long str2Long(String time, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            Logger.w("DateUtils", "unparsable time:" + time);
            return -1;
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" to the epoch milliseconds as text. */
    public static String dateToStr(String time) {
        return String.valueOf(str2Long(time, FULL_PATTERN));
    }

    /** "yyyy-MM-dd HH:mm:ss" to a Date; null when it does not parse. */
    public static Date str2Date(String time) {
        try {
            return new SimpleDateFormat(FULL_PATTERN, Locale.getDefault()).parse(time);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public static boolean isTheSameDay(long time1, Long time2) {
        if (time2 == null) {
            return false;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /** A voice message's length in seconds as shown beside it: 7 gives 7". */
    public static String getAudioDur(int seconds) {
        return seconds + "\"";
    }

    /** A call's length in seconds: "mm:ss", or "HH:mm:ss" from an hour on. */
    public static String getCallDur(long seconds) {
        long hour = seconds / 3600;
        long minute = seconds % 3600 / 60;
        long second = seconds % 60;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }
}
