/*
 * Stands in for Flurry analytics (com.flurry.android.FlurryAgent): the served
 * com.flurry.android:analytics has no onStartSession(Context, String), so the calls
 * FlurryUtils makes are only written to the log here.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void logEvent(String event) {
		Log.d(TAG, event);
	}

	public static void logEvent(String event, Map<String, String> params, boolean timed) {
		Log.d(TAG, event + " " + params + (timed ? " timed" : ""));
	}

	public static void onStartSession(Context context, String key) {
		Log.d(TAG, "start session");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session");
	}
}
