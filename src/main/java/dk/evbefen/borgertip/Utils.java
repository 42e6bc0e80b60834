package dk.evbefen.borgertip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.widget.Toast;

import java.util.UUID;

/**
 * The app's helpers. log and getCurrentTime come from the map control's Utils.
 */
public class Utils extends dk.evbefen.openlayers.Utils {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The size of the activity's display in pixels: x is the width, y the height.
	 */
	public static Point getScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * A new random id on every call, usable as a unique file name.
	 */
	public static String getUID() {
		return UUID.randomUUID().toString();
	}
}
