/*
 * Exercises the My tips list, the tip detail screen and push notifications against the stub
 * server's tip service. Each test starts with a fresh unique id from newUser() and usually submits
 * two tips through submitTwoTips(), which stores registrations and starts the upload service. It
 * then drives MainActivity or TipDetailActivity and compares what they show with the stub's tips,
 * filtered to this user by stubTips(). Background work is awaited with Host.idleUntil, polling for
 * up to ten seconds. Stub services that a test switches off are switched back on in finally
 * blocks, so later tests find them up.
 */
package dk.evbefen.borgertip;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.activity.TipDetailActivity;
import dk.evbefen.stub.Host;
import dk.evbefen.stub.StubServer;
import dk.evbefen.stub.TipService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyTipsTest {

	/**
	 * The intent action that the push messages below are broadcast with.
	 */
	private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private Application app;
	private DataAccess da;
	private StubServer stub;

	@BeforeClass
	public static void startStub() throws Exception {
		// Started once per class; newUser() calls start() again to get the stub instance.
		StubServer.start();
	}

	/** A new user of the tip service, as INITIALIZE makes one. */
	@Before
	public void newUser() throws Exception {
		app = RuntimeEnvironment.getApplication();
		stub = StubServer.start();
		da = new DataAccess(app);
		// A new unique id for each test keeps stubTips() from picking up tips left by earlier
		// tests.
		da.updateSavedUniqueId();
	}

	/** The user's tips on the stub, in the order submitted. */
	private List<TipService.Tip> stubTips() {
		List<TipService.Tip> mine = new ArrayList<>();
		// Copies under the lock on the stub's tip store, because uploads reach the stub on other
		// threads while the test polls.
		synchronized (stub.tips) {
			for (TipService.Tip t : stub.tips.tips.values()) {
				if (t.uniqueId.equals(da.getSavedUniqueId())) mine.add(t);
			}
		}
		return mine;
	}

	/**
	 * Submits "Hul i vejen" with a camera picture and "Væltet træ" as LocationActivity does (stored
	 * registrations, then TRY_UPLOAD) and waits until both are sent; returns the stub's tips.
	 */
	private List<TipService.Tip> submitTwoTips() throws Exception {
		String uid = da.getSavedUniqueId();
		// A three-byte picture file in a borgertip folder on external storage, named by a fresh
		// UID.
		File picture = new File(Environment.getExternalStorageDirectory(), "borgertip/" + Utils.getUID() + ".png");
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		// addRegistration returns the registration's row id, under which each of its values is
		// added.
		int r = da.addRegistration(uid, "5", 1, 1, 101, "BorgerTip Android", 11.49612, 54.77561, "borgertip");
		da.addRegistrationValue(r, 1, "beskrivelse", "", "Stort hul");
		da.addRegistrationValue(r, 3, "foto", "png", picture.getPath());
		r = da.addRegistration(uid, "5", 1, 1, 102, "BorgerTip Android", 11.49845, 54.77602, "borgertip");
		da.addRegistrationValue(r, 2, "beskrivelse", "", "Træ over stien");
		// TRY_UPLOAD makes the service send the stored registrations.
		app.startService(new Intent(app, BorgertipService.class).addCategory("dk.evbefen.borgertip.TRY_UPLOAD"));
		// Waits for both tips on the stub and for the first tip's picture path, which reads as an
		// empty string until the upload records it.
		assertTrue(Host.idleUntil(() -> stubTips().size() == 2
				&& !da.getPicture(stubTips().get(0).id, "foto").equals(""), 10000));
		return stubTips();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The name and value rows of a detail section, as "name=value" lines. */
	private static String rows(TipDetailActivity detail, int id) {
		ViewGroup layout = (ViewGroup) detail.findViewById(id);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < layout.getChildCount(); i++) {
			sb.append(text(layout.getChildAt(i), R.id.text_detail_name)).append('=')
					.append(text(layout.getChildAt(i), R.id.text_detail_value)).append('\n');
		}
		return sb.toString();
	}

	/** The My tips tab around its list. */
	private static View tab(ListView list) {
		// The list's grandparent is the tab that holds the help title and the sync button.
		return (View) list.getParent().getParent();
	}

	/**
	 * Clicks the first child of the given frame, which is the floating action button inside it.
	 */
	private static void clickFab(View root, int frame) {
		((FrameLayout) root.findViewById(frame)).getChildAt(0).performClick();
	}

	@Test
	public void myTipsRefreshListsTipsWithStatusLabelsAndTapOpensDetail() throws Exception {
		List<TipService.Tip> tips = submitTwoTips();
		// The stub's status is changed before the list loads; the card shows Tildelt as Under
		// behandling.
		tips.get(1).status = "Tildelt";

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list_tips);
		// The list fills from the refresh that the tab starts during setup.
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
		assertEquals(app.getString(R.string.my_tips_page_title), text(tab(list), R.id.text_help_title));

		String shown = "";
		int hole = -1;
		for (int i = 0; i < 2; i++) {
			View card = list.getAdapter().getView(i, null, list);
			// The date must read as a two-digit day, a month word, a four-digit year and a time in
			// parentheses.
			shown += text(card, R.id.text_tip_type) + "|" + text(card, R.id.text_tip_adress) + "|" + text(card, R.id.text_tip_status)
					+ "|" + text(card, R.id.text_tip_dato).matches("\\d\\d \\S+ \\d{4} \\(\\d\\d:\\d\\d\\)") + "\n";
			// Card order is not assumed; the hole tip's position is found by its type.
			if (text(card, R.id.text_tip_type).equals("Hul i vejen")) hole = i;
		}
		assertTrue(shown, shown.contains("Hul i vejen|Vestergade 1, 4930 Maribo|Modtaget|true"));
		assertTrue(shown, shown.contains("Væltet træ|Torvet 1, 4930 Maribo|Under behandling|true"));

		list.performItemClick(list.getAdapter().getView(hole, null, list), hole, 0);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(TipDetailActivity.class.getName(), opened.getComponent().getClassName());
		// Tapping stores the tip's id in GlobalState, where the detail screen reads it.
		assertEquals(tips.get(0).id, GlobalState.CurrentTipId);

		// Opened again within five seconds of that refresh, the tab shows the stored tips
		ListView again = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list_tips);
		assertEquals(2, again.getAdapter().getCount());
	}

	@Test
	public void detailShowsAttributesAndLogAndDeleteRemovesTipEverywhere() throws Exception {
		TipService.Tip tip = submitTwoTips().get(0);
		// GET_TIPS fetches the user's tips into the local database.
		app.startService(new Intent(app, BorgertipService.class).addCategory("dk.evbefen.borgertip.GET_TIPS"));
		assertTrue(Host.idleUntil(() -> da.getTips().size() == 2, 10000));
		// The upload removed the picture it sent and kept its path; a file left at that path (its
		// removal failed) is removed with the tip.
		String path = da.getPicture(tip.id, "foto");
		// Recreates a file at the recorded picture path so that the delete has one to remove.
		Files.write(new File(path).toPath(), new byte[] { 1, 2, 3 });

		// TipDetailActivity shows the tip whose id is in GlobalState.CurrentTipId.
		GlobalState.CurrentTipId = tip.id;
		TipDetailActivity detail = Robolectric.buildActivity(TipDetailActivity.class).setup().get();
		View screen = detail.getWindow().getDecorView();
		assertEquals("Hul i vejen", text(screen, R.id.text_detail_feature));
		assertEquals("Modtaget", text(screen, R.id.text_detail_status));
		assertTrue(rows(detail, R.id.layout_detail_attributes).contains("Beskrivelse=Stort hul"));
		assertTrue(rows(detail, R.id.layout_detail_log).endsWith("=Tip modtaget\n"));
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.layout_detail_pictures)).getChildCount());

		clickFab(screen, R.id.fab_delete);
		// Confirms the delete; the activity finishes once the tip is gone from the stub, the local
		// store and the disk.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(detail::isFinishing, 10000));
		assertEquals(1, stubTips().size());
		assertNull(da.getTip(tip.id));
		assertFalse(new File(path).exists());
	}

	@Test
	public void pushMessageNotifiesAndItsTapShowsTheRefreshedTip() throws Exception {
		TipService.Tip tip = submitTwoTips().get(0);
		tip.status = "Udført";
		// The stub's status and log change before the push, so the detail screen must fetch them.
		stub.tips.addLog(tip, "Hullet er lukket");

		// The manifest's receiver gets the push service's broadcast.
		app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("besked", "Hul i vejen er lukket#" + tip.id));
		// The text before '#' in the message becomes the notification text, and the part after it
		// is the tip id.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(BorgertipGCMReceiver.NOTIFICATION_ID);
		assertEquals("Hul i vejen er lukket", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The notification's saved content intent opens the detail screen the way a tap would.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		TipDetailActivity detail = Robolectric.buildActivity(TipDetailActivity.class, tap).setup().get();
		assertTrue(Host.idleUntil(() -> text(detail.getWindow().getDecorView(), R.id.text_detail_status).equals("Udført"), 10000));
		assertTrue(rows(detail, R.id.layout_detail_log).endsWith("=Hullet er lukket\n"));
		// NEW_INTENT must be stored as false; if it were missing, the default true would fail this
		// assertion.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NEW_INTENT", true));
	}

	@Test
	public void failedRefreshAndDeleteKeepTheTips() throws Exception {
		TipService.Tip tip = submitTwoTips().get(0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list_tips);
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));

		// The finally switches the tip service back on even if the wait fails.
		stub.setTipServiceUp(false);
		try {
			clickFab(tab(list), R.id.fab_sync);
			assertTrue(Host.idleUntil(() -> app.getString(R.string.error_update_tips).equals(ShadowToast.getTextOfLatestToast()), 10000));
		} finally {
			stub.setTipServiceUp(true);
		}
		// The failed refresh leaves both the list and the local store at two tips.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, da.getTips().size());

		// Another user (a new unique id) may not delete this user's tip.
		GlobalState.CurrentTipId = tip.id;
		TipDetailActivity detail = Robolectric.buildActivity(TipDetailActivity.class).setup().get();
		// A new unique id, taken after the screen opened, makes the delete come from a different
		// user.
		da.updateSavedUniqueId();
		clickFab(detail.getWindow().getDecorView(), R.id.fab_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A refused delete shows a toast, keeps the screen open and keeps the tip both locally and
		// on the stub.
		assertTrue(Host.idleUntil(() -> app.getString(R.string.tip_detail_delete_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(detail.isFinishing());
		assertNotNull(da.getTip(tip.id));
		assertTrue(stub.tips.tips.containsKey(tip.id));
	}

	@Test
	public void gcmNoticesAndAMessageWithoutTextPostNothingAndOneWithoutTipIdStillNotifies() throws Exception {
		// Send-error and deleted-messages notices, followed by a push with no extras, must post
		// nothing.
		for (String type : new String[] { "send_error", "deleted_messages" }) {
			app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("message_type", type));
		}
		app.sendBroadcast(new Intent(GCM_RECEIVE));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		// The default false here means none of them set NEW_INTENT to true.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NEW_INTENT", false));

		GlobalState.CurrentTipId = 7;
		// A non-numeric tip id after '#' still posts the text before it, and CurrentTipId, set to
		// 7 beforehand, becomes -1.
		app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("besked", "Vi har lukket sagen#x"));
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(nm).getNotification(BorgertipGCMReceiver.NOTIFICATION_ID);
		assertEquals("Vi har lukket sagen", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(-1, GlobalState.CurrentTipId);
	}
}
