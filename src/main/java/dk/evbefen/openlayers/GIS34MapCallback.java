/*
 * Bridges calls from the map's JavaScript page back to Java. Each method marked as a JavaScript
 * interface either drives the GIS34MapView directly or forwards its arguments to a listener
 * registered through the setters. Listener calls are skipped while no listener is set, so the page
 * may call any method before the app registers one. The WebView runs these methods on its own
 * background thread, not on the UI thread.
 */
package dk.evbefen.openlayers;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class GIS34MapCallback {

    private GIS34MapView m_MapView;
    private GIS34ClickListener m_ClickListener;
    private GIS34MoveListener m_MoveListener;
    private GIS34ReadyListener m_ReadyListener;
    private GIS34SeedingListener m_SeedingListener;
    private GIS34LocationUpdateListener m_LocationUpdateListener;

    public GIS34MapCallback(GIS34MapView mapView) {
        m_MapView = mapView;
    }

    public void setClickListener(GIS34ClickListener listener) {
        m_ClickListener = listener;
    }

    public void setMoveListener(GIS34MoveListener listener) {
        m_MoveListener = listener;
    }

    public void setReadyListener(GIS34ReadyListener listener) {
        m_ReadyListener = listener;
    }

    public void setSeedingListener(GIS34SeedingListener listener) {
        m_SeedingListener = listener;
    }

    public void setLocationUpdateListener(GIS34LocationUpdateListener listener) {
        m_LocationUpdateListener = listener;
    }

    @JavascriptInterface
    public void locationUpdate(double lon, double lat, double accuracy, double speed, long time, double altitude) {
        if (m_LocationUpdateListener != null) {
            m_LocationUpdateListener.locationUpdate(lon, lat, accuracy, speed, time, altitude);
        }
    }

    @JavascriptInterface
    public void readyForSeeding() {

        // The page calls this when it is ready for seeding, and starting the actual caching is
        // left to the map view.
        m_MapView.doCaching();
    }

    @JavascriptInterface
    public void failedToSeed() {
        m_MapView.stopCaching();
        if (m_SeedingListener != null) {
            // A failed seed stops caching first, then reports the progress value 1 to the seeding
            // listener.
            m_SeedingListener.seedingUpdated(1);
        }
    }

    @JavascriptInterface
    public void ready() {
        // The view is marked ready before the ready listener runs, so that listener already sees
        // the flag set.
        if (m_MapView != null) m_MapView.setIsReady(true);
        if (m_ReadyListener != null) m_ReadyListener.ready();

    }

    @JavascriptInterface
    public void mapClick(String projection, double lon, double lat) {
        if (m_ClickListener != null) {
            m_ClickListener.click(projection, lon, lat);
        }
    }

    @JavascriptInterface
    public void mapClickBB(String projection, double ll_lon, double ll_lat, double ur_lon, double ur_lat) {
        if (m_ClickListener != null) {
            m_ClickListener.clickBB(projection, ll_lon, ll_lat, ur_lon, ur_lat);
        }
    }

    @JavascriptInterface
    public void mapMove(double lon, double lat) {
        if (m_MoveListener != null) {
            m_MoveListener.move(lon, lat);
        }
    }

    @JavascriptInterface
    public void log(String msg) {
        Log.v("MapLog", msg);
    }

}
