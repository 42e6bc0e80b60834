/*
 * Runs the full start path once. The splash, with phone-state permission granted, is expected to
 * register the device, download newer customer data and features, start MainActivity and finish
 * itself. The stub is started once for the class, and its device-token map is then read by the
 * unique id the app saved.
 */
package dk.evbefen.borgertip;

import android.Manifest;
import android.app.Application;
import android.support.v4.view.ViewPager;

import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.activity.SplashActivity;
import dk.evbefen.stub.Host;
import dk.evbefen.stub.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void startStub() throws Exception {
		StubServer.start();
	}

	@Test
	public void splashInitializesChecksVersionAndOpensMainWithSixTabs() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built and set up.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		// The splash starts MainActivity asynchronously, so the test waits for the recorded start
		// intent, then lets Host.startNextActivity build the activity.
		assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
		MainActivity main = Host.startNextActivity();
		assertTrue(splash.isFinishing());

		DataAccess da = new DataAccess(app);
		String uid = da.getSavedUniqueId();
		assertFalse(uid.isEmpty());
		// start is called again to get the stub instance, which must hold the token registered
		// during the splash.
		StubServer stub = StubServer.start();
		assertNotNull(stub.tips.deviceTokens.get(uid));
		// The stub's version 2 is above the bundled 1: customer info and features were downloaded.
		assertEquals(2, da.getCustomerInfo().Version);
		assertEquals("Væltet træ", da.getFeatures(1).get(1).Name);

		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Six pages in the pager adapter, one for each tab.
		assertEquals(6, pager.getAdapter().getCount());
	}
}
