/*
 * Abstract base for the app's activities that sets up Fabric with the Crashlytics and Twitter kits
 * whenever a subclass is created or resumed. Both lifecycle hooks first check
 * Fabric.isInitialized(), so setup runs only while Fabric is not yet initialized.
 */
package dk.evbefen.borgertip.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Key and secret combined into the TwitterAuthConfig that is handed to the Twitter kit at
     * setup.
     */
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //initialize fabric with crashlytics and twitter if not already done
        if(!io.fabric.sdk.android.Fabric.isInitialized()) {
            TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
            Fabric.with(this, new Crashlytics(), new Twitter(authConfig));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        //initialize fabric with crashlytics and twitter if not already done
        if(!io.fabric.sdk.android.Fabric.isInitialized()) {
        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
            Fabric.with(this, new Crashlytics(), new Twitter(authConfig));
        }
    }
}
