/* Stand-in for the Tencent MTA statistics SDK (vendor jar only, not available here): only the members the app calls, beside the app's own ErrorEvent and CustomEvent. */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.StatConfig;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatEvent {
    protected Context context;

    public StatEvent(Context context, int eventId, StatConfig config) {
        this.context = context;
    }

    public abstract EventType getEventType();

    public abstract boolean fillJson(JSONObject json) throws JSONException;
}
