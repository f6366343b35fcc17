/*
 * Builds a custom analytics event and serializes it to JSON. The constructor stores the event key
 * in a fresh CustomConfig. fillJson writes that key, a positive duration, and either the config's
 * JSON array or its key-value object. When no array is set, properties registered for the key
 * through StatUtils are merged into the key-values before they are written.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.StatUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomEvent extends StatEvent {
	protected CustomConfig config;
	/**
	 * -1 marks the duration as unset; fillJson writes "du" only when the value is above zero.
	 */
	private long duration;

	public CustomEvent(Context context, int eventId, String eventKey,
			StatConfig config) {
		super(context, eventId, config);

		this.config = new CustomConfig();
		this.duration = -1;

		this.config.eventId = eventKey;
	}

	public final CustomConfig getConfig() {
		return this.config;
	}

	@Override
	public final EventType getEventType() {
		return EventType.CUSTOM;
	}

	@Override
	public final boolean fillJson(JSONObject jo) throws JSONException {
		jo.put("ei", this.config.eventId);
		if (this.duration > 0L)
			jo.put("du", this.duration);
		// A JSON array takes precedence: when it is set, only "ar" is written and both keyValues
		// and the registered properties are skipped.
		if (this.config.jsonArray == null)
		{
			if(this.config.eventId != null)
			{
				// merge the properties registered for this event into the key-value data
				Properties prop = StatUtils.getEventProperties(this.config.eventId);
				if ((prop != null) && (prop.size() > 0))
				{
					// Existing key-values receive every property, so a property with the same name
					// replaces the caller's value. With no key-values, the object is built
					// directly from the properties. The merge changes config.keyValues itself.
					if ((this.config.keyValues != null) && (this.config.keyValues.length() != 0)) {
						Iterator iterator = prop.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry entry = (Map.Entry) iterator.next();
							try {
								// A failing put is printed and skipped, so the remaining
								// properties still merge.
								this.config.keyValues.put(entry.getKey().toString(), entry.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						this.config.keyValues = new JSONObject(prop);
					}
				}
			}
			jo.put("kv", this.config.keyValues);
		} else {
			jo.put("ar", this.config.jsonArray);
		}
		return true;
	}
}
