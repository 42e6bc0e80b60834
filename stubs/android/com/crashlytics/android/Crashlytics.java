// Stand-in for the Crashlytics crash report kit, which is not available here. Plain code with the
// members the app calls: it keeps the user and the keys a crash report would carry, and logs
// them.
package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

	private static final String TAG = "Crashlytics";
	private static final Map<String, String> sValues = new HashMap<>();

	public static void setUserIdentifier(String identifier) {
		setString("user_identifier", identifier);
	}

	public static void setUserName(String name) {
		setString("user_name", name);
	}

	public static void setUserEmail(String email) {
		setString("user_email", email);
	}

	public static void setString(String key, String value) {
		synchronized (sValues) {
			sValues.put(key, value);
		}
		Log.d(TAG, key + "=" + value);
	}
}
