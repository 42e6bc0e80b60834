// Stand-in for the push service client of Google Play services (GCM), which is not available
// here. Plain code with the members the app calls: a token for this installation and the type
// of an incoming message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * The token of this installation: the package name and a random id made on the first call
	 * and kept, so it stays the same until the app's data is cleared.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences pref = mContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String id = pref.getString("INSTALLATION_ID", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			pref.edit().putString("INSTALLATION_ID", id).commit();
		}
		return mContext.getPackageName() + ":" + id;
	}

	/**
	 * The intent's "message_type" extra; a plain message has none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
