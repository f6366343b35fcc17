package app.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Lets an activity (the incoming call screen) show over the lock screen and turn the screen on
 * while it is in front: unlock sets the window flags, lock clears them.
 */
public class KeyguardHelper {

    private static final int FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    private final Activity activity;

    private KeyguardHelper(Activity activity) {
        this.activity = activity;
    }

    public static KeyguardHelper getKeyguardManager(Activity activity) {
        return new KeyguardHelper(activity);
    }

    public void unlock() {
        activity.getWindow().addFlags(FLAGS);
    }

    public void lock() {
        activity.getWindow().clearFlags(FLAGS);
    }
}
