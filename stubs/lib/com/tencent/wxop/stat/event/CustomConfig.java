/* Stand-in for the Tencent MTA statistics SDK (vendor jar only, not available here): only the members the app calls, beside the app's own ErrorEvent and CustomEvent. */
package com.tencent.wxop.stat.event;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomConfig {
    public String eventId;
    public JSONArray jsonArray;
    public JSONObject keyValues;
}
