/*
 * Captures a Throwable's stack trace as text together with an error code, and writes them to JSON
 * as "er" and "ea". The StatConfig constructor records code 99. The Thread constructor records
 * code 2 and keeps the thread, so fillJson also has ThreadInfoWriter add that thread's details.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.common.JsonUtils;
import com.tencent.wxop.stat.common.ThreadInfoWriter;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorEvent extends StatEvent {
	private String stackTrace;
	private int errorCode;
	private int maxStackLength = 100;

	private Thread thread = null;

	public ErrorEvent(Context context, int eventId,
			Throwable throwable, StatConfig config) {
		super(context, eventId, config);
		recordError(99, throwable);
	}

	public ErrorEvent(Context context, int eventId,
			Throwable throwable, Thread thread) {
		super(context, eventId, null);
		recordError(2, throwable);
		this.thread = thread;
	}

	/**
	 * With a null throwable nothing is recorded: stackTrace stays null and errorCode stays 0.
	 */
	private void recordError(int errorCode, Throwable throwable) {
		if (throwable != null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			throwable.printStackTrace(printWriter);
			this.stackTrace = stringWriter.toString();
			this.errorCode = errorCode;
			printWriter.close();
		}
	}

	@Override
	public final EventType getEventType() {
		return EventType.ERROR;
	}

	@Override
	public final boolean fillJson(JSONObject jo) throws JSONException {
		JsonUtils.put(jo, "er", stackTrace);
		jo.put("ea", this.errorCode);
		// Thread details are written only for codes 2 and 3. With the StatConfig constructor's 99,
		// none are written and thread stays null.
		if ((this.errorCode == 2) || (this.errorCode == 3)) {
			new ThreadInfoWriter(context).write(jo, this.thread);
		}
		return true;
	}
}
