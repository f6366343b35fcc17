/* Stand-in for the Tencent MTA statistics SDK (vendor jar only, not available here): only the members the app calls, beside the app's own ErrorEvent and CustomEvent. */
package com.tencent.wxop.stat.common;

import android.content.Context;

import org.json.JSONObject;

public class ThreadInfoWriter {
    public ThreadInfoWriter(Context context) {
    }

    public void write(JSONObject json, Thread thread) {
    }
}
