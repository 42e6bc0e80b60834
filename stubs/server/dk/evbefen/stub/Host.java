package dk.evbefen.stub;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, which records started services and
 * activities without running them: this starts each recorded service command and activity as
 * Android would, and lets the main looper run while the app's threads work.
 */
public final class Host {

	private Host() {
	}

	private static Application servicesApp;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	/**
	 * Runs each service command the app has started since the last call. As on Android, a service
	 * is created once and then gets every command sent to it.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (app != servicesApp) {
			servicesApp = app;
			services.clear();
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Starts the activity the app asked for last, through create, start and resume. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNextActivity() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) return null;
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs services and the main looper until the condition holds; false when time runs out. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}
}
