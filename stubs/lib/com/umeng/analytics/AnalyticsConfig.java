/* Stand-in for the Umeng analytics + share SDK (not served by a registry here): only the members the app calls; records and shares nothing. */
package com.umeng.analytics;

public class AnalyticsConfig {
    public static void enableEncrypt(boolean enable) {
    }

    public static void setChannel(String channel) {
    }
}
