/* Stand-in for the Umeng analytics + share SDK (not served by a registry here): only the members the app calls; records and shares nothing. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onKillProcess(Context context) {
    }

    public static void setCatchUncaughtExceptions(boolean enable) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
