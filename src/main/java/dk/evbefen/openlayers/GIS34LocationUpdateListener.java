/*
 * Location callbacks that take either separate fix values or an Android Location.
 */
package dk.evbefen.openlayers;

import android.location.Location;

public interface GIS34LocationUpdateListener {

	public void locationUpdate(double lon, double lat, double accuracy, double speed, long time, double altitude);

	public void locationUpdate(Location location);
}
