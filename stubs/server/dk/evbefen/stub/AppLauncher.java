/*
 * Finds the app's launcher activity by resolving a MAIN/LAUNCHER intent and taking the first
 * match, replays a granted permission result if one was asked, then lets Host run services and the
 * main looper for up to 30 s and prints the next screen with its pager's tab titles.
 */
package dk.evbefen.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launcher (stubs/start.sh): starts the stub server, then opens the app's
 * launcher activity as Android's launcher would, answers the permission request as a user tapping
 * "Allow" would, and prints each screen it reaches. Not a test: it runs only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		Class<?> cls = Class.forName(found.get(0).activityInfo.name);
		main.setClassName(app, cls.getName());
		Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), main).setup().get();
		show(activity);

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			System.out.println("[launcher] permission asked: " + String.join(", ", request.requestedPermissions) + " -> Allow");
			shadowOf(app).getNextStartedActivity(); // the system's permission dialog
			shadowOf(app).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
		if (!Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30000)) {
			System.out.println("[launcher] no next screen within 30 s");
			return;
		}
		show(Host.startNextActivity());
	}

	private static void show(Activity activity) {
		System.out.println("[launcher] screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		View pager = findPager(activity.getWindow().getDecorView());
		if (pager != null) {
			PagerAdapter adapter = ((ViewPager) pager).getAdapter();
			StringBuilder tabs = new StringBuilder();
			for (int i = 0; i < adapter.getCount(); i++) {
				tabs.append(i == 0 ? "" : " | ").append(adapter.getPageTitle(i));
			}
			System.out.println("[launcher] tabs: " + tabs);
		}
	}

	private static View findPager(View view) {
		if (view instanceof ViewPager) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findPager(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
