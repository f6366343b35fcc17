/* Stand-in for Tencent Bugly crash reporting (its AAR is served but needs native code): only the members the app calls; reports nothing. */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }

    public static void setUserId(String userId) {
    }
}
