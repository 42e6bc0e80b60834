package dk.evbefen.borgertip;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets this device's push token, which the server needs to send notifications to it.
 */
public class GCMBorgertip {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Returns null when the registration fails.
	 */
	public String getDeviceToken(Context context) {
		try {
			return GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
		} catch (IOException ex) {
			Utils.log(ex.toString());
			return null;
		}
	}
}
