// Stand-in for the Fabric SDK, which is not available here. Plain code with the members the app
// calls: it keeps the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private static Object[] sKits;

	public static boolean isInitialized() {
		return sKits != null;
	}

	public static void with(Context context, Object... kits) {
		sKits = kits;
	}
}
