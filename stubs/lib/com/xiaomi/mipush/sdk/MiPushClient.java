/* Stand-in for the Xiaomi MiPush client (push service, not available here): only the members the app calls; registers nothing. */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void unregisterPush(Context context) {
    }

    public static void clearNotification(Context context) {
    }

    public static void setAlias(Context context, String alias, String category) {
    }
}
