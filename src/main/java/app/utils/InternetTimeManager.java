package app.utils;

import android.os.SystemClock;

/**
 * Keeps the internet (NTP) time once it is known: the time then plus the time elapsed since on
 * the monotonic clock, so changes of the device clock do not move it.
 */
public class InternetTimeManager {

    private static volatile InternetTimeManager instance;

    private long internetTimeBase;
    private long elapsedBase;
    private volatile boolean internetTimeRight;

    private InternetTimeManager() {
    }

    public static InternetTimeManager getInstance() {
        if (instance == null) {
            synchronized (InternetTimeManager.class) {
                if (instance == null) {
                    instance = new InternetTimeManager();
                }
            }
        }
        return instance;
    }

    public synchronized void initInternetTime(long currTime) {
        internetTimeBase = currTime;
        elapsedBase = SystemClock.elapsedRealtime();
        internetTimeRight = true;
        Logger.i("InternetTimeManager", "internet time set, offset to device time:" + (currTime - System.currentTimeMillis()));
    }

    /** The internet time now, or the device time while it is not known. */
    public synchronized long getRightTime() {
        if (!internetTimeRight) {
            return System.currentTimeMillis();
        }
        return internetTimeBase + (SystemClock.elapsedRealtime() - elapsedBase);
    }

    public boolean isInternetTimeRight() {
        return internetTimeRight;
    }
}
