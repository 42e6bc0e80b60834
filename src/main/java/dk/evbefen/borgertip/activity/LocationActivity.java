/*
 * Lets the user fix a map position and submit it through a background service. The position comes
 * from device tracking, from the map's move callback, or from an address search. The map listeners
 * and the search result all write the position into shared fields. Each manual source also sets a
 * type label, which is sent in place of accuracy when accuracy is zero. The send button opens a
 * confirm dialog only when stored attribute values exist; confirming starts the submit service and
 * shows a progress dialog, which a broadcast receiver later replaces with a success or failure
 * dialog. The progress flag and the current dialog id are saved across recreation so the same
 * dialogs reappear.
 */
package dk.evbefen.borgertip.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.object.AppAdaptation;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;
import dk.evbefen.openlayers.GIS34LocationService;
import dk.evbefen.openlayers.GIS34LocationUpdateListener;
import dk.evbefen.openlayers.GIS34MapView;
import dk.evbefen.openlayers.GIS34MoveListener;
import dk.evbefen.openlayers.GIS34ReadyListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationActivity extends BaseActivity {

	/**
	 * Last chosen position, as given by the map callbacks or the search result; read when the
	 * submit is confirmed in makeDialog(1).
	 */
	private double					mCurrentLongitude	= 0;
	private double					mCurrentLatitude	= 0;
	/**
	 * Zero marks a position that was not measured by tracking; makeDialog(1) then sends mRegType
	 * instead of a number as the ACCURACY extra.
	 */
	private double					mCurrentAccuracy	= 0;
	/**
	 * True while the submit progress dialog is up; saved in onSaveInstanceState so a recreated
	 * activity shows it again.
	 */
	private boolean					mProgress			= false;
	/**
	 * Id of the alert dialog on screen, or -1 for none; restored on recreation and checked before
	 * the help dialog is shown.
	 */
	private int						mCurrentDialog		= -1;

	private ProgressDialog			mProgressDialog;
	/**
	 * Label for how the position was chosen; it stays null if only tracking has set the position.
	 */
	private String					mRegType;
	private GIS34MapView			mGIS34MapView;
	private FloatingActionButton	mFabSend;
	private DataAccess				mDataAccess;
	private Toolbar					mToolbar;
	/**
	 * Drives the location action icon in onPrepareOptionsMenu; it is changed only through
	 * UpdateIcon.
	 */
	private boolean					mActionLocation;
	// Set when the user refuses the location permission, so resuming does not ask again.
	private boolean					mLocationDenied		= false;

	/**
	 * Matched against the request code in onRequestPermissionsResult.
	 */
	final private int				REQUEST_CODE_ASK_PERMISSION_LOCATION	= 126;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_location);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mToolbar = (Toolbar) findViewById(R.id.app_bar);
		AppAdaptation.getAdaptation(getString(R.string.app_dir));

		setSupportActionBar(mToolbar);

		// Only the dialog state is restored; the position fields start again at zero until a
		// listener or a search sets them.
		if (savedInstanceState != null) {
			mProgress = savedInstanceState.getBoolean("PROGRESS");
			mCurrentDialog = savedInstanceState.getInt("DIALOG");
			if (mProgress) showProgressDialog(getString(R.string.wait), getString(R.string.submit));

			if (mCurrentDialog > -1) makeDialog(mCurrentDialog);
		}

		mFabSend = new FloatingActionButton.Builder(this, (FrameLayout) findViewById(R.id.fab_send)).withDrawable(getResources().getDrawable(R.drawable.ic_send_white_24dp)).withButtonColor(getResources().getColor(R.color.accent)).withGravity(Gravity.BOTTOM | Gravity.RIGHT).withMargins(0, 0, 16, 16).create();
		mGIS34MapView = (GIS34MapView) findViewById(R.id.web_map);

		mDataAccess = new DataAccess(getBaseContext());

		mGIS34MapView.setOnReadyListener(new GIS34ReadyListener() {
			public void ready() {

				// The customer id is parsed from a string resource, so a non-numeric value throws
				// NumberFormatException; customer 18 starts at zoom 5 and every other customer at
				// zoom 12.
				if (Integer.parseInt(getString(R.string.customer_id)) == 18 ){
					mGIS34MapView.zoomTo(5);
				} else {
					mGIS34MapView.zoomTo(12);
				}
				UpdateIcon(true);
				mGIS34MapView.startTracking();
			}
		});

		mGIS34MapView.setMoveListener(new GIS34MoveListener() {

			// A move is treated as a manual position, so accuracy is reset to zero and the label
			// is sent instead; the tracking display is hidden and crosshairs mark the chosen
			// point.
			public void move(double lon, double lat) {
				mCurrentLongitude = lon;
				mCurrentLatitude = lat;
				mCurrentAccuracy = 0.0;

				mRegType = "Klik på kort";
				UpdateIcon(false);

				mGIS34MapView.hideProgressBar();
				mGIS34MapView.hideTracking();
				mGIS34MapView.showCrosshairs();
			}
		});

		mGIS34MapView.setLocationUpdateListener(new GIS34LocationUpdateListener() {

			// Each tracking fix overwrites the position and accuracy, so a later submit sends the
			// accuracy as a number.
			public void locationUpdate(double longitude, double latitude, double accuracy, double speed, long time, double altitude) {

				mCurrentLongitude = longitude;
				mCurrentLatitude = latitude;
				mCurrentAccuracy = accuracy;
			}

			public void locationUpdate(Location location) {
			}
		});

		mFabSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Submission is offered only when attribute values were stored earlier; otherwise
				// dialog 0 explains the problem.
				ArrayList<AttributeInfo> values = mDataAccess.getAttributeValues();
				if (values.size() > 0) {
					makeDialog(1);
				} else {
					makeDialog(0);
				}
			}
		});
		mGIS34MapView.displayToggler(true);
		mGIS34MapView.displayZoom(true);

		// The map loads on a separate thread with its own DataAccess, using the saved unique id,
		// the customer id and the selected data dictionary.
		new Thread() {

			public void run() {
				DataAccess da = new DataAccess(getBaseContext());
				String unique_id = da.getSavedUniqueId();
				int customer_id = Integer.parseInt(getString(R.string.customer_id));
				int data_dictionary_id = da.getSelectedDataDictionary();
				mGIS34MapView.loadMapBorgertip(unique_id, customer_id, data_dictionary_id);
			}
		}.start();

		IntentFilter f = new IntentFilter();
		f.addAction("dk.evbefen.borgertip.SUBMIT_OK");
		f.addAction("dk.evbefen.borgertip.SUBMIT_FAILED");
		// The receiver registered here is unregistered in onDestroy, so a submit result that
		// arrives while the screen is paused still closes the progress dialog.
		registerReceiver(mReceiver, f);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_location_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs after invalidateOptionsMenu in UpdateIcon, so the icon follows mActionLocation.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mActionLocation) {
			menu.findItem(R.id.action_location).setIcon(R.drawable.ic_location_on_white_24dp);
		} else {
			menu.findItem(R.id.action_location).setIcon(R.drawable.ic_location_off_white_24dp);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		int id = item.getItemId();
		// The address search returns through onActivityResult with request code 9999.
		if (id == R.id.action_search) {
			Intent searchAddressActivity = new Intent(getBaseContext(), SearchAddressActivity.class);
			this.startActivityForResult(searchAddressActivity, 9999);

		} else if (id  == R.id.action_location) {
			// Three cases: if not tracking, tracking starts; if tracking is hidden, it is shown
			// again and the crosshairs are removed; if tracking is visible, it is hidden,
			// crosshairs appear and the position becomes manual with zero accuracy.
			if (!mGIS34MapView.isTracking()) {
				mGIS34MapView.showTracking();
				mGIS34MapView.startTracking();
				UpdateIcon(true);
			} else {
				if (mGIS34MapView.isHideTracking()) {
					mGIS34MapView.showTracking();
					mGIS34MapView.hideCrosshairs();
					UpdateIcon(true);
				} else {
					mGIS34MapView.hideTracking();
					mGIS34MapView.showCrosshairs();
					UpdateIcon(false);
					mCurrentAccuracy = 0.0;
					mRegType = "Klik på kort";
				}
			}
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	public void onResume() {
		super.onResume();

		// Location listening starts here and stops in onPause, so it runs only while the screen is
		// in front. Once the permission is refused it is not asked for again, and because
		// mLocationDenied is not saved, a recreated activity asks once more.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Marshmallow+
			int hasPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			if (hasPermission != PackageManager.PERMISSION_GRANTED) {
				if (!mLocationDenied)
					requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CODE_ASK_PERMISSION_LOCATION);
			} else initializeLocationService();
		} else initializeLocationService();
	}

	/**
	 * Undoes initializeLocationService: the map's receiver is unregistered and STOP_LISTENING is
	 * sent to the location service.
	 */
	public void onPause() {

		super.onPause();
		mGIS34MapView.unRegisterLocationReceiver();
		Intent i = new Intent(getBaseContext(), GIS34LocationService.class);
		i.addCategory("dk.evbefen.oplenlayers.STOP_LISTENING");
		startService(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that is not registered throws IllegalArgumentException; here
		// the error is only logged.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception ex) {
			Utils.log(ex.toString());
		}
	}

	/**
	 * Builds and shows an alert dialog by id: 0 nothing to submit, 1 confirm submit, 2 submit
	 * done, 3 submit failed, 4 position help. The id is kept in mCurrentDialog so the dialog
	 * survives recreation, and each button resets it to -1; any other id shows an empty dialog.
	 */
	private void makeDialog(final int id) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		mCurrentDialog = id;
		if (id == 0) {
			alertDialogBuilder.setTitle(getString(R.string.error_title_0));
			alertDialogBuilder.setMessage(getString(R.string.error_text_0));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mCurrentDialog = -1;
					dialog.dismiss();
				}
			});
		} else if (id == 1) {
			alertDialogBuilder.setTitle(getString(R.string.submit_title));
			alertDialogBuilder.setMessage(getString(R.string.submit_text));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mCurrentDialog = -1;
					dialog.dismiss();

					// Listening is stopped the same way as in onPause before the progress dialog
					// appears.
					mGIS34MapView.unRegisterLocationReceiver();
					Intent i = new Intent(getBaseContext(), GIS34LocationService.class);
					i.addCategory("dk.evbefen.oplenlayers.STOP_LISTENING");
					startService(i);

					showProgressDialog(getString(R.string.wait), getString(R.string.submit));

					// Example: a tracking fix with accuracy 8.5 sends "8.5"; after an address
					// search accuracy is 0.0, so "Adresse" is sent.
					String ac;
					if (mCurrentAccuracy != 0) {
						ac = "" + mCurrentAccuracy;
					} else ac = mRegType;

					Intent service = new Intent(getBaseContext(), BorgertipService.class);
					service.addCategory("dk.evbefen.borgertip.SUBMIT");
					service.putExtra("LATITUDE", mCurrentLatitude);
					service.putExtra("LONGITUDE", mCurrentLongitude);
					service.putExtra("ACCURACY", ac);

					startService(service);
				}
			});

			alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mCurrentDialog = -1;
					dialog.dismiss();
				}
			});

		} else if (id == 2) {
			alertDialogBuilder.setTitle(getString(R.string.finish_title));
			alertDialogBuilder.setMessage(getString(R.string.finish_text));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mCurrentDialog = -1;
					dialog.dismiss();
					GlobalState.HasJustSubmitted = true;
					finish();
				}
			});
		} else if (id == 3) {

			alertDialogBuilder.setTitle(getString(R.string.error_title_3));
			alertDialogBuilder.setMessage(getString(R.string.error_text_3));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mCurrentDialog = -1;
					dialog.dismiss();
				}
			});
		} else if (id == 4) {

			alertDialogBuilder.setTitle(getString(R.string.position_title));
			alertDialogBuilder.setMessage(getString(R.string.position_text));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mCurrentDialog = -1;
					dialog.dismiss();
				}
			});
		}

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Handles both submit results: it closes the progress dialog if one was created, clears
	 * mProgress, then shows dialog 2 for SUBMIT_OK or dialog 3 for SUBMIT_FAILED.
	 */
	private BroadcastReceiver	mReceiver	= new BroadcastReceiver() {

												@Override
												public void onReceive(Context context, Intent intent) {
													if (mProgressDialog != null) {
														mProgress = false;
														// Any exception from dismiss is logged, and the
														// result dialog is still shown afterwards.
														try {
															mProgressDialog.dismiss();
														} catch (Exception ex) {
															Utils.log("dialog " + ex.toString());
														}
													}
													if (intent.getAction().equals("dk.evbefen.borgertip.SUBMIT_OK")) makeDialog(2);
													else if (intent.getAction().equals("dk.evbefen.borgertip.SUBMIT_FAILED")) makeDialog(3);
												}

											};

	/**
	 * Sets mProgress so that a recreated activity reopens the dialog; the ProgressDialog object
	 * itself is not saved.
	 */
	private void showProgressDialog(String title, String text) {
		mProgress = true;
		mProgressDialog = ProgressDialog.show(this, title, text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// GEOM is read as a JSON object whose coordinates array holds longitude at index 0 and
		// latitude at index 1, for example {"coordinates":[12.5,55.7]}. A parse error is logged,
		// and the position is left unchanged because the fields are set only after both values are
		// read.
		if (requestCode == 9999) {
			if (resultCode == Activity.RESULT_OK) {
				Utils.log("Modtog " + data.getStringExtra("GEOM"));
				try {
					JSONObject geom = new JSONObject(data.getStringExtra("GEOM"));
					JSONArray geos = geom.getJSONArray("coordinates");
					double lon = geos.getDouble(0);
					double lat = geos.getDouble(1);

					Utils.log("lon " + lon + " lat " + lat);

					mRegType = "Adresse";
					mCurrentAccuracy = 0.0;
					mCurrentLongitude = lon;
					mCurrentLatitude = lat;

					mGIS34MapView.setCenter(lon, lat);
					mGIS34MapView.hideTracking();
					mGIS34MapView.showCrosshairs();
					UpdateIcon(false);
				} catch (Exception ex) {
					Utils.log("onActivityResult " + ex.toString());
				}
			}
		}
	}

	/**
	 * Only the progress and dialog state are saved; the position and mLocationDenied are not.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("PROGRESS", mProgress);
		savedInstanceState.putInt("DIALOG", mCurrentDialog);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Starts the location service and registers the map's receiver. The help dialog is shown only
	 * when help popups are enabled and no progress or other dialog is on screen, so it never
	 * stacks over a restored dialog.
	 */
	private void initializeLocationService() {

		Intent i = new Intent(getBaseContext(), GIS34LocationService.class);
		i.addCategory("dk.evbefen.oplenlayers.START_LISTENING");
		startService(i);
		mGIS34MapView.registerLocationReceiver();
		if (!mProgress && mCurrentDialog == -1) {
			if (mDataAccess.getShowHelpPopups()) makeDialog(4);
		}
	}

	/**
	 * Stores the icon state and invalidates the menu so onPrepareOptionsMenu redraws the icon.
	 */
	private void UpdateIcon(boolean locationOn) {

		mActionLocation = locationOn;
		invalidateOptionsMenu();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {

		case REQUEST_CODE_ASK_PERMISSION_LOCATION:
			// An interrupted request delivers an empty result array
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initializeLocationService();
			} else {
				mLocationDenied = true;
				// The word Borgertip in the refusal message is replaced by this app's name before
				// the toast is shown.
				Utils.showToast(this, getString(R.string.permission_reject_message_location).replace("Borgertip", getString(R.string.app_name)));
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
