/*
 * Sums the unread counts of the recent sessions and pushes the total to the launcher icon in up to
 * three ways: the notification's number field, a reflective per-vendor call on that notification,
 * and a badge-count broadcast that names the app's launch activity. updateBadge uses whichever of
 * these apply to the notification about to be posted. clearBadge only sends a zero broadcast, so a
 * count already set on an earlier notification is left as it is.
 */
package app.im.sdk.manager;

import app.im.module.ChatHistoryBean;
import app.utils.Logger;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The number on the launcher icon: the unread messages of all sessions.
 */
public enum BadgeManager {
    /**
     * The enum holds no state, so this single constant only gives callers a shared handle. The JVM
     * creates it once.
     */
    INSTANCE;

    private static final String TAG = "BadgeManager";

    public static BadgeManager getSingleton() {
        return INSTANCE;
    }

    /**
     * Sets the badge to the current unread count. The message notification about to be posted
     * carries the count, which is how MIUI and the Android 8 launchers show it.
     */
    public void updateBadge(Context context, Notification notification) {
        // Computed once, so the notification field, the vendor call and the broadcast all carry
        // the same value. A failed count gives 0.
        int count = getUnreadCount();
        if (notification != null) {
            notification.number = count;
            // The manufacturer string is compared case-insensitively. Devices from other makers
            // get only the number field and the broadcast.
            if ("Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
                setMiuiMessageCount(notification, count);
            }
        }
        sendBadgeBroadcast(context, count);
    }

    public void clearBadge(Context context) {
        sendBadgeBroadcast(context, 0);
    }

    /**
     * Adds up each session's unread count, with negative counts clamped to 0. For example,
     * sessions of 3, -1 and 2 give 5. If the lookup or a getter throws, the exception is logged
     * and the sum reached so far is returned.
     */
    private int getUnreadCount() {
        int count = 0;
        try {
            List<ChatHistoryBean> sessions = SessionManager.getInstance().getRecentSession();
            if (sessions != null) {
                for (ChatHistoryBean bean : sessions) {
                    count += Math.max(bean.getUnreadCount(), 0);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "count unread failed:" + e);
        }
        return count;
    }

    /**
     * Looks up a declared field and a declared method by name through reflection. If either is
     * absent or the field holds null, the exception is caught and logged, and the badge falls back
     * to the number field and the broadcast.
     */
    private void setMiuiMessageCount(Notification notification, int count) {
        try {
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.invoke(extraNotification, count);
        } catch (Exception e) {
            Logger.w(TAG, "miui badge not supported:" + e);
        }
    }

    /**
     * The badge broadcast the common launchers (Samsung, LG, ...) listen to.
     */
    private void sendBadgeBroadcast(Context context, int count) {
        if (context == null) {
            return;
        }
        // The broadcast must carry the launch activity's class name. An app with no launcher
        // entry, or a launch intent with no component, sends nothing.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            Logger.w(TAG, "no launcher activity,badge not set");
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
