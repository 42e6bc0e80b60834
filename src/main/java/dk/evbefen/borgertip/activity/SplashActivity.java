/*
 * Shows a loading screen at launch and, through BorgertipService, runs either first-time
 * initialization or a version check. A first run is assumed when no unique id is saved or
 * GlobalState.Upgraded is false. On Android 6.0 and later, READ_PHONE_STATE is requested first,
 * and initialization then continues in onRequestPermissionsResult. Results come back as broadcasts
 * to a receiver registered while the activity is resumed.
 */
package dk.evbefen.borgertip.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.widget.TextView;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;

import java.io.File;

public class SplashActivity extends Activity
{
	private final int REQUEST_CODE_ASK_PERMISSION_READ_PHONE_STATE = 123;


	/**
	 * Both CHECK_VERSION outcomes open MainActivity and close this screen, so a failed check only
	 * adds a log line. An initialization failure shows a toast and closes the screen without going
	 * on.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("dk.evbefen.borgertip.CHECK_VERSION_OK")) {
				Intent intentDashboard = new Intent(getBaseContext(), MainActivity.class);
				startActivity(intentDashboard);
				finish();
			}

			else if (intent.getAction().equals("dk.evbefen.borgertip.CHECK_VERSION_FAILED")) {
				Utils.log("Det var ikke muligt at tjekke versionen");
				Intent intentDashboard = new Intent(getBaseContext(), MainActivity.class);
				startActivity(intentDashboard);
				finish();
			}

			else if (intent.getAction().equals("dk.evbefen.borgertip.INITIALIZE_FAILED")) {
				Utils.showToast(context, "Fejl i initialisering, prøv at starte app'en igen senere.");
				finish();
			}

		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DataAccess da = new DataAccess(getBaseContext());

		TextView loading = (TextView) findViewById(R.id.loading_text);
		loading.setText(getString(R.string.splash_loading_text) + " " + getString(R.string.app_name));

		String unique_id = da.getSavedUniqueId();
		// Either condition sends the app through initialization instead of the version check.
		if (unique_id.equals("") || !GlobalState.Upgraded) {
			Utils.log("first run");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int check = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
				if (check != PackageManager.PERMISSION_GRANTED) {
					// initialiseringen fortsætter i onRequestPermissionsResult
					requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_ASK_PERMISSION_READ_PHONE_STATE);
					// Returning here also skips resetAppStorageDirectory for this launch.
					return;
				} else {
					initialize();
				}

			}

			else {
				initialize();
			}

		}

		else {

			Utils.log("got unique_id " + unique_id);

			// kontroller om der er en ny version
			Intent intent = new Intent(this, BorgertipService.class);
			intent.addCategory("dk.evbefen.borgertip.CHECK_VERSION");
			startService(intent);

		}

		resetAppStorageDirectory();

	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("dk.evbefen.borgertip.CHECK_VERSION_OK");
		filter.addAction("dk.evbefen.borgertip.CHECK_VERSION_FAILED");
		filter.addAction("dk.evbefen.borgertip.INITIALIZE_FAILED");

		// Registered on resume and removed on pause; broadcasts sent while the screen is paused
		// are not received.
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();

		try {unregisterReceiver(mReceiver);} catch (Exception ex) { Utils.log(ex.toString());}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSION_READ_PHONE_STATE: {
				// Initialization runs whether or not the permission was granted, since
				// grantResults is not checked.
				initialize();
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}


	private void initialize() {
		Intent intent = new Intent(this, BorgertipService.class);
		intent.addCategory("dk.evbefen.borgertip.INITIALIZE");
		startService(intent);
	}


	// sletter filerne i app'ens mappe på det eksterne lager
	private void resetAppStorageDirectory() {
		// The folder is the app_dir string under the external storage root.
		String appdir = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_dir);

		File tmpDir = new File(appdir);
		if (tmpDir.isDirectory()) {
			String[] children = tmpDir.list();
			if (children != null) {
				// Only direct entries are removed, and the result of delete is ignored;
				// File.delete fails for a non-empty subdirectory, which then stays.
				for (int i = 0; i < children.length; i++) {
					new File(tmpDir, children[i]).delete();
				}
			}
		}
	}
}
