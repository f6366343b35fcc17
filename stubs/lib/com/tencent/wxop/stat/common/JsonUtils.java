/* Stand-in for the Tencent MTA statistics SDK (vendor jar only, not available here): only the members the app calls, beside the app's own ErrorEvent and CustomEvent. */
package com.tencent.wxop.stat.common;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    // Puts the value only when there is one.
    public static void put(JSONObject json, String key, String value) throws JSONException {
        if (value != null && value.length() > 0) {
            json.put(key, value);
        }
    }
}
