/*
 * Runs a started service that relays fused location fixes as broadcasts. onCreate only builds the
 * Google API client. A start intent whose categories include the start category connects it, and
 * once onConnected fires the service asks for high-accuracy updates about every second, with
 * itself as listener. Each fix goes through onLocationChanged to sendLocation, which broadcasts
 * the coordinates, accuracy, speed, time and altitude. A start intent carrying the stop category
 * disconnects the client and stops the service, and onDestroy disconnects again.
 */
package dk.evbefen.openlayers;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GIS34LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    public GIS34LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so other components drive the service through start intents
        // and receive its output as broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        Utils.log("Location Service startet");
        super.onCreate();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
        Utils.log("Location Service stoppet");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every category is logged before dispatch. An intent with neither category leaves the
        // connection state unchanged.
        for (String cat : intent.getCategories()) {
            Utils.log("Location service " + cat);
        }
        if (intent.getCategories().contains("dk.evbefen.oplenlayers.START_LISTENING")) {
            startListening();
        } else if (intent.getCategories().contains("dk.evbefen.oplenlayers.STOP_LISTENING")) {
            stopListening();
        }

        // If the process is killed the system does not recreate the service, so listening resumes
        // only after a new start intent.
        return START_NOT_STICKY;
    }


    private void startListening() {
        mGoogleApiClient.connect();
    }

    private void stopListening() {
        try {
            mGoogleApiClient.disconnect();
        } catch (Exception e) {
        }
        this.stopSelf();
    }

    private void sendLocation(Location location) {
        Intent bi = new Intent("dk.evbefen.openlayers.LOCATION_UPDATE");
        bi.putExtra("LONGITUDE", location.getLongitude());
        bi.putExtra("LATITUDE", location.getLatitude());
        bi.putExtra("ACCURACY", location.getAccuracy());
        bi.putExtra("SPEED", location.getSpeed());
        bi.putExtra("TIME", location.getTime());
        bi.putExtra("ALTITUDE", location.getAltitude());

        sendBroadcast(bi);

    }

    @Override
    public void onLocationChanged(Location location) {
        sendLocation(location);
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        // Do nothing
    }

    @Override
    public void onConnected(Bundle arg0) {
        // The request is built only after connecting because requestLocationUpdates needs a
        // connected client. The interval is in milliseconds, so 1000 asks for roughly one fix per
        // second.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Do nothing
    }

}
