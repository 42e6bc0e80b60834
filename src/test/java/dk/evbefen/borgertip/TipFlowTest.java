/*
 * End-to-end tests of tip creation. The flow runs from the dashboard button through the feature
 * list, TipActivity's question pages and LocationActivity's map position, to submission at the
 * stub's tip service. Other tests cover address search, upload retries by alarm, registration
 * storage and a database migration. Background work runs as BorgertipService commands sent as
 * intent categories, and each outcome is awaited by counting broadcasts whose action is the
 * package prefix plus a result name. Before each test a new user is initialized and
 * version-checked, and helpers at the end find started activities, tap buttons inside container
 * views, press dialog buttons and read submitted answers from the stub.
 */
package dk.evbefen.borgertip;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import dk.evbefen.borgertip.activity.AttrInfoActivity;
import dk.evbefen.borgertip.activity.CategoryActivity;
import dk.evbefen.borgertip.activity.CreateTipActivity;
import dk.evbefen.borgertip.activity.LocationActivity;
import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.activity.SearchAddressActivity;
import dk.evbefen.borgertip.activity.TipActivity;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.Registration;
import dk.evbefen.openlayers.GIS34MapCallback;
import dk.evbefen.stub.Host;
import dk.evbefen.stub.StubServer;
import dk.evbefen.stub.TipService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Start a tip, answer its questions, place and submit it, address search, upload retry. */
@RunWith(RobolectricTestRunner.class)
public class TipFlowTest {

	/**
	 * Shared prefix of command categories and result broadcast actions.
	 */
	private static final String APP = "dk.evbefen.borgertip.";
	/**
	 * Fixed bytes written as picture files; the file the stub receives must match them byte for
	 * byte.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13 };

	private Application app;
	private DataAccess da;
	private StubServer stub;

	/** A new user: INITIALIZE and the version check against the stub, as the splash screen runs them. */
	@Before
	public void initialize() throws Exception {
		app = RuntimeEnvironment.getApplication();
		stub = StubServer.start();
		// Granted for every test; the location test then denies location itself.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		command("INITIALIZE");
		await("CHECK_VERSION_OK", 1);
		da = new DataAccess(app);
	}

	@Test
	public void dashboardOpensFeatureListSingleFeatureShortcutAndCategoryFilter() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// fab returns the first child of the fab_create container, which is the button itself.
		fab(main, R.id.fab_create).performClick();
		// open skips intents for other classes, so host-side starts recorded in between do not
		// matter.
		ListView features = open(CreateTipActivity.class).get().findViewById(R.id.list_feature);
		assertEquals(3, features.getAdapter().getCount());

		// The employees' dictionary has one feature: the button goes straight to its questions
		da.addAttributeValue(1031, "type", "", "Glas");
		da.setSelectedDataDictionary(2);
		fab(main, R.id.fab_create).performClick();
		open(TipActivity.class);
		assertEquals(201, da.getSelectedFeature().FeatureId);
		// The answer stored before the shortcut is gone, so starting the single-feature tip clears
		// earlier answers.
		assertTrue(da.getAttributeValues().isEmpty());

		// CategoryActivity, as the Dashboard opens it when use_categories is "true": its first topic is "101,102"
		da.setSelectedDataDictionary(1);
		CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		// Tapping topic 0 starts CreateTipActivity limited to that topic's features.
		shadowOf((ListView) category.findViewById(R.id.list_category)).performItemClick(0);
		CreateTipActivity filtered = open(CreateTipActivity.class).get();
		features = filtered.findViewById(R.id.list_feature);
		assertEquals("Vælg emne", filtered.getSupportActionBar().getTitle());
		assertEquals(2, features.getAdapter().getCount());
		// Position 1 of the filtered list is feature 102, whose first page is the date question.
		shadowOf(features).performItemClick(1);
		ActivityController<TipActivity> tip = open(TipActivity.class);
		assertEquals(102, da.getSelectedFeature().FeatureId);
		assertEquals("Angiv hvornår", tip.get().getSupportActionBar().getTitle());

		// The left tip's unanswered required page does not block this tip's optional date page
		ViewFlipper pages = tip.get().findViewById(R.id.flipper);
		// The date page is optional, so next moves to page 1 with no answer; back then returns to
		// the date page.
		fab(tip.get(), R.id.fab_next).performClick();
		assertEquals(1, pages.getDisplayedChild());
		tip.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// A picked date is stored and still shown when the pages are rebuilt on resume
		fab(pages.getCurrentView(), R.id.fab_date).performClick();
		// The date button opens a DatePickerDialog. Its month argument is zero-based, so month
		// index 2 is stored as 03 in the day-month-year text.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2025, 2, 5);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("05-03-2025", da.getAttributeValue(1021));
		// The answer's TextView uses attribute id 1021 as its view id, which is how it is found on
		// the rebuilt page.
		tip.pause().resume();
		assertEquals("05-03-2025", ((TextView) tip.get().findViewById(1021)).getText().toString());
	}

	@Test
	public void answersAndPhotoAreSubmittedAtTheMapPosition() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		fab(main, R.id.fab_create).performClick();
		ActivityController<CreateTipActivity> create = open(CreateTipActivity.class);
		shadowOf((ListView) create.get().findViewById(R.id.list_feature)).performItemClick(0);
		ActivityController<TipActivity> tipController = open(TipActivity.class);
		TipActivity tip = tipController.get();
		ViewFlipper pages = tip.findViewById(R.id.flipper);
		View next = fab(tip, R.id.fab_next);

		// Page 0 is a required description, so an empty answer keeps the flipper on page 0 and
		// shows a toast naming the field.
		next.performClick();
		assertEquals(0, pages.getDisplayedChild());
		assertEquals("Beskrivelse skal udfyldes, før du kan gå videre.", ShadowToast.getTextOfLatestToast());
		EditText text = pages.getCurrentView().findViewById(R.id.edit_input);
		// Text typed and then deleted again still blocks "next"
		text.setText("Dybt");
		text.setText("");
		next.performClick();
		assertEquals(0, pages.getDisplayedChild());
		text.setText("Dybt hul");
		next.performClick();
		// Page 1 is the required size list. With no row chosen, next stays on page 1 with its own
		// toast.
		ListView sizes = pages.getCurrentView().findViewById(R.id.list_input);
		next.performClick();
		assertEquals(1, pages.getDisplayedChild());
		assertEquals("Vælg en værdi på listen Størrelse for at gå videre.", ShadowToast.getTextOfLatestToast());
		// populateItems lays out the rows, so getChildAt returns real row views.
		shadowOf(sizes).populateItems();
		// Row 2 has an info link, and its button opens AttrInfoActivity on that link.
		sizes.getChildAt(2).findViewById(R.id.imagebutton_info).performClick();
		WebView info = open(AttrInfoActivity.class).get().findViewById(R.id.web_attr_info);
		assertEquals("http://mobile.tipservice.example/info/stoerrelse.html", shadowOf(info).getLastLoadedUrl());
		// Choosing row 2 stores its text under attribute 1012, and the flipper moves on to page 2.
		shadowOf(sizes).performItemClick(2);
		assertEquals("Stor", da.getAttributeValue(1012));
		// A row without a link, drawn into the recycled row of a linked one, has no info button
		View recycled = sizes.getAdapter().getView(0, sizes.getChildAt(2), sizes);
		assertEquals(View.GONE, recycled.findViewById(R.id.imagebutton_info).getVisibility());

		// The camera writes the picture to the file it was given; the result comes back to onActivityResult
		assertEquals(2, pages.getDisplayedChild());
		// Registers MediaScanner under the media authority, so resolver calls for media uris
		// during the picture steps reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// A gallery picture without a file path is refused with a message, and no spinner is left
		fab(pages.getCurrentView(), R.id.fab_gallery).performClick();
		// The gallery request intent is kept, so its result can be routed back to the activity.
		Intent pick = shadowOf(tip).getNextStartedActivityForResult().intent;
		tipController.pause();
		// The result arrives between pause and resume. Its content uri yields no file path,
		// because MediaScanner's rows carry only an _id column.
		shadowOf(tip).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		tipController.resume();
		assertEquals(app.getString(R.string.image_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, tip.findViewById(1013 + 70000).getVisibility());
		fab(pages.getCurrentView(), R.id.fab_capture).performClick();
		// The camera intent is the latest intent started for result, and it carries the output
		// file uri under EXTRA_OUTPUT.
		Intent camera = shadowOf(tip).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The test plays the camera by writing the bytes to the file the intent named.
		Files.write(photo.toPath(), PNG);
		tipController.pause();
		shadowOf(tip).receiveResult(camera, Activity.RESULT_OK, null);
		tipController.resume();
		// A gallery pick cancelled while the photo is handled
		tip.onActivityResult(5757, Activity.RESULT_CANCELED, null);
		// The HANDLE_IMAGE_OK broadcast must still arrive after the cancelled result; the photo's
		// path is then the stored answer for 1013.
		await("HANDLE_IMAGE_OK", 1);
		assertEquals(photo.getPath(), da.getAttributeValue(1013));

		// Back steps back; the answered pages let "next" through again
		tip.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		tip.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, pages.getDisplayedChild());
		// With both answers stored, two taps go from page 0 to page 2, and a third leaves the last
		// page and starts LocationActivity.
		next.performClick();
		next.performClick();
		assertEquals(2, pages.getDisplayedChild());
		next.performClick();

		ActivityController<LocationActivity> locController = open(LocationActivity.class);
		LocationActivity loc = locController.get();
		// Calls the map page's JavaScript callback as a map move would; the first value comes back
		// as X and the second as Y.
		mapCallback(loc).mapMove(11.49612, 54.77561);
		fab(loc, R.id.fab_send).performClick();
		// Confirms the send question, which leads to the SUBMIT_OK broadcast awaited below.
		button(DialogInterface.BUTTON_POSITIVE);
		// Left before the service answers; back again, the answer is shown
		locController.pause();
		await("SUBMIT_OK", 1);
		locController.resume();
		// Several tips from this user can be at the stub, so the predicate picks the one that
		// carries a foto file.
		TipService.Tip sent = awaitTip(t -> t.files.containsKey("foto"));
		assertEquals(1, da.getRegistrations().size());
		assertEquals("Tak for dit tip", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(11.49612, sent.tip.getDouble("X"), 1e-9);
		assertEquals(54.77561, sent.tip.getDouble("Y"), 1e-9);
		// A position from a map move is sent with this accuracy text; the address test expects a
		// different one.
		assertEquals("Klik på kort", sent.tip.getString("Accuracy"));
		assertEquals("Dybt hul", value(sent, "beskrivelse"));
		assertEquals("Stor", value(sent, "stoerrelse"));
		assertArrayEquals(PNG, sent.files.get("foto"));

		// The finish dialog closes the whole flow
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(loc.isFinishing());
		tipController.pause().resume();
		create.pause().resume();
		assertTrue(tip.isFinishing());
		assertTrue(create.get().isFinishing());
	}

	@Test
	public void noAnswersShowDialog0AndAStreetsHouseNumberPlacesTheTip() throws Exception {
		// Feature 103 has no stored answers, so send shows the nothing-to-send dialog instead of
		// submitting.
		da.deleteAttributeValues();
		da.setSelectedFeature(103);
		LocationActivity loc = Robolectric.buildActivity(LocationActivity.class).setup().get();
		fab(loc, R.id.fab_send).performClick();
		assertEquals("Intet at sende", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		button(DialogInterface.BUTTON_POSITIVE);

		da.addAttributeValue(1031, "type", "", "Glas");
		// The search item starts SearchAddressActivity for a result, and the same request intent
		// later carries the result back.
		loc.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		Intent request = shadowOf(loc).getNextStartedActivityForResult().intent;
		SearchAddressActivity search = Robolectric.buildActivity(SearchAddressActivity.class, request).setup().get();
		ListView hits = search.findViewById(R.id.list_address);
		((EditText) search.findViewById(R.id.edit_adresse)).setText("Vestergade");
		await("SEARCH_OK", 1);
		assertEquals("Vestergade, 4930 Maribo", hits.getAdapter().getItem(0).toString());
		// SEARCH_OK counts add up, so 3 means two more searches ran after picking the street,
		// which then lists three hits.
		shadowOf(hits).performItemClick(0);
		await("SEARCH_OK", 3);
		assertEquals(3, hits.getAdapter().getCount());
		assertEquals("Vestergade 3, 4930 Maribo", hits.getAdapter().getItem(1).toString());
		// Picking a house number finishes the search with a result, which is handed to
		// LocationActivity through receiveResult.
		shadowOf(hits).performItemClick(1);
		assertTrue(search.isFinishing());
		shadowOf(loc).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

		fab(loc, R.id.fab_send).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		// Any tip from this user matches. Its coordinates and accuracy come from the picked
		// address, not from a map move.
		TipService.Tip sent = awaitTip(t -> true);
		assertEquals(11.49571, sent.tip.getDouble("X"), 1e-9);
		assertEquals(54.77566, sent.tip.getDouble("Y"), 1e-9);
		assertEquals("Adresse", sent.tip.getString("Accuracy"));
		assertEquals("Glas", value(sent, "type"));
	}

	@Test
	public void tipTheServiceCouldNotTakeIsSentByTheAlarmRetryThenDeleted() throws Exception {
		da.setSelectedFeature(102);
		da.addAttributeValue(1022, "beskrivelse", "", "Træ over vejen");
		// The stub refuses tips during SUBMIT, so the upload fails and the registration stays
		// stored.
		stub.setTipServiceUp(false);
		try {
			command("SUBMIT");
			await("TRY_UPLOAD_FAILED", 1);
		} finally {
			stub.setTipServiceUp(true);
		}
		assertEquals(1, da.getRegistrations().size());

		// The alarm, two minutes ahead, reaches the service through BorgertipReceiver
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(Host.idleUntil(() -> alarms.peekNextScheduledAlarm() != null, 5000));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm must be more than 100000 ms ahead, which a two-minute alarm (120000 ms)
		// satisfies.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 100000);
		// Firing the alarm is expected to run an upload pass, which produces the first
		// TRY_UPLOAD_OK.
		alarms.fireAlarm(alarm);
		await("TRY_UPLOAD_OK", 1);
		assertEquals("Træ over vejen", value(awaitTip(t -> true), "beskrivelse"));
		// The sent registration stays in the table with Upload set to 1.
		assertEquals(1, da.getRegistrations().get(0).Upload);
		// Set again while the registration remains
		assertNotNull(alarms.peekNextScheduledAlarm());

		// MainActivity's resume starts the next pass, which deletes the sent registration
		Robolectric.buildActivity(MainActivity.class).setup();
		// The count adds up, so 2 means one more pass after the alarm's pass.
		await("TRY_UPLOAD_OK", 2);
		assertTrue(da.getRegistrations().isEmpty());
	}

	@Test
	public void fileTheServerRefusesStaysPendingAndEachSentFileIsRecordedUnderItsOwnTip() throws Exception {
		// Photo of a registration already sent under tip id 999999. The stub does not know that
		// id, so it refuses the file.
		File photo = new File(app.getFilesDir(), "foto.png");
		Files.write(photo.toPath(), PNG);
		// A tip already sent, under an id the server does not know
		int rid = da.addRegistration(da.getSavedUniqueId(), "", 1, 1, 101, "BorgerTip Android", 11.5, 54.8, "borgertip");
		da.updateRegistrationUpload(rid, 999999);
		da.addRegistrationValue(rid, 1013, "foto", "png", photo.getPath());
		// Two new tips with a photo each, sent in the same pass
		File[] photos = { new File(app.getFilesDir(), "a.png"), new File(app.getFilesDir(), "b.png") };
		for (File p : photos) {
			Files.write(p.toPath(), PNG);
			int r = da.addRegistration(da.getSavedUniqueId(), "", 1, 1, 101, "BorgerTip Android", 11.5, 54.8, "borgertip");
			da.addRegistrationValue(r, 1013, "foto", "png", p.getPath());
		}
		// A single TRY_UPLOAD pass handles the old registration and both new ones.
		command("TRY_UPLOAD");
		await("TRY_UPLOAD_OK", 1);
		ArrayList<Registration> regs = da.getRegistrations();
		// The refused file's value keeps Upload 0, and its file is not deleted.
		assertEquals(0, regs.get(0).Attributes.get(0).Upload);
		assertTrue(photo.exists());
		// Indexes 1 and 2 are the two new registrations, and each one's photo must be recorded
		// under that registration's own TipId.
		for (int i = 0; i < 2; i++) {
			assertEquals(photos[i].getPath(), da.getPicture(regs.get(i + 1).TipId, "foto"));
		}
	}

	@Test
	public void eachDatePageAndPicturePageChangesItsOwnButtons() throws Exception {
		// A made-up feature with two date pages and two picture pages, stored in dictionary 1 so
		// TipActivity builds four pages from it.
		FeatureInfo feature = new FeatureInfo();
		feature.FeatureId = 109;
		feature.Name = "Skilt";
		feature.DataDictionaryId = 1;
		feature.Attributes.add(attribute(1091, "fra", "date"));
		feature.Attributes.add(attribute(1092, "til", "date"));
		feature.Attributes.add(attribute(1093, "foto1", "file"));
		feature.Attributes.add(attribute(1094, "foto2", "file"));
		da.updateFeatures(1, new ArrayList<>(java.util.Collections.singletonList(feature)));
		da.updateAttributes(1, feature.Attributes);
		// Both picture attributes start with a stored file, so both pages begin with remove shown
		// and capture hidden.
		for (int aid : new int[] { 1093, 1094 }) {
			File photo = new File(app.getFilesDir(), aid + ".png");
			Files.write(photo.toPath(), PNG);
			da.addAttributeValue(aid, "foto", "png", photo.getPath());
		}
		da.setSelectedFeature(109);
		TipActivity tip = Robolectric.buildActivity(TipActivity.class).setup().get();
		ViewFlipper pages = tip.findViewById(R.id.flipper);

		// Picking a date on page 0 swaps that page's date button for remove, while page 1's date
		// button must stay visible.
		fab(pages.getChildAt(0), R.id.fab_date).performClick();
		press((DatePickerDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, fab(pages.getChildAt(0), R.id.fab_remove).getVisibility());
		assertEquals(View.GONE, fab(pages.getChildAt(0), R.id.fab_date).getVisibility());
		assertEquals(View.VISIBLE, fab(pages.getChildAt(1), R.id.fab_date).getVisibility());

		// Removing page 2's picture empties its value and shows capture again there, while page 3
		// keeps its picture and its remove button.
		fab(pages.getChildAt(2), R.id.fab_remove).performClick();
		assertEquals("", da.getAttributeValue(1093));
		assertEquals(View.VISIBLE, fab(pages.getChildAt(2), R.id.fab_capture).getVisibility());
		assertEquals(View.VISIBLE, fab(pages.getChildAt(3), R.id.fab_remove).getVisibility());
		assertEquals(View.GONE, fab(pages.getChildAt(3), R.id.fab_capture).getVisibility());
	}

	@Test
	public void deniedLocationIsNotAskedForAgainOnResume() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		da.setSelectedFeature(103);
		ActivityController<LocationActivity> loc = Robolectric.buildActivity(LocationActivity.class).setup();
		ShadowActivity.PermissionsRequest asked = shadowOf(loc.get()).getLastRequestedPermission();
		// Denies location in the answer. After pause and resume, the last recorded request must be
		// the same object, so no new request was made.
		loc.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		loc.pause().resume();
		assertSame(asked, shadowOf(loc.get()).getLastRequestedPermission());
	}

	@Test
	public void aRegistrationIntoTheTableOfAnOlderVersionMigratesIt() throws Exception {
		// That table has is_le34 where this one has adaptation
		SQLiteDatabase db = app.openOrCreateDatabase("borgertip.db", Context.MODE_PRIVATE, null);
		// Replaces the table with the older column set. addRegistration must still insert a row
		// and return a positive id, read back as the first registration's RId.
		db.execSQL("drop table registration");
		db.execSQL("create table registration (r_id integer primary key autoincrement, unique_id varchar(60) not null, accuracy varchar(60) not null, customer_id int not null, data_dictionary_id int not null, feature_id int not null, reg_source varchar(30) not null, longitude double not null, latitude double not null, upload int not null, is_le34 int not null, tip_id int not null, tip_date varchar(20) not null, tip_time varchar(20) not null)");
		db.close();
		int rid = da.addRegistration(da.getSavedUniqueId(), "", 1, 1, 103, "BorgerTip Android", 11.5, 54.8, "borgertip");
		assertTrue(rid > 0);
		assertEquals(rid, da.getRegistrations().get(0).RId);
	}

	@Test
	public void emptyAddressSearchShowsTheHint() throws Exception {
		SearchAddressActivity search = Robolectric.buildActivity(SearchAddressActivity.class).setup().get();
		EditText query = search.findViewById(R.id.edit_adresse);
		ListView hits = search.findViewById(R.id.list_address);
		// Runs a real search first, then clears the text. A total of 2 answers shows the empty
		// query was answered too, with the single hint row.
		query.setText("Torvet");
		await("SEARCH_OK", 1);
		query.setText("");
		await("SEARCH_OK", 2);
		assertEquals(1, hits.getAdapter().getCount());
		assertEquals("Indtast en adresse (Eksempelvej 1, 1234 Eksempelby)...", hits.getAdapter().getItem(0).toString());
	}

	// ---- the host's part and look-ups ----

	/**
	 * The host's media store: a camera intent's file:// output passes through it, and it keeps the
	 * file uri; its rows have no file path column.
	 */
	public static class MediaScanner extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Returns a file uri for the path in arg, under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		/**
		 * Rows have only an _id column, so no file path can be read from a query result.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] { "_id" }); }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Builds an attribute of feature 109 with an empty value and empty list values and Required
	 * set to normal; its name and mapped name are the same.
	 */
	private static AttributeInfo attribute(int id, String mapped, String type) {
		AttributeInfo a = new AttributeInfo();
		a.AttributeId = id;
		a.FeatureId = 109;
		a.Name = mapped;
		a.AttributeNameMapped = mapped;
		a.Type = type;
		a.Value = "";
		a.ListValues = "";
		a.Required = "normal";
		return a;
	}

	/**
	 * Starts one service command; the category is the package prefix plus the command name, for
	 * example SUBMIT.
	 */
	private void command(String category) {
		app.startService(new Intent(app, BorgertipService.class).addCategory(APP + category));
	}

	/**
	 * Counts over a copy of the recorded broadcasts. Counts build up over the whole test, so
	 * callers pass a running total, not the number since the last call.
	 */
	private long count(String action) {
		return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i -> (APP + action).equals(i.getAction())).count();
	}

	/**
	 * Fails with the action name as the message if the total does not reach n within 20000 ms.
	 */
	private void await(String action, int n) throws Exception {
		assertTrue(action, Host.idleUntil(() -> count(action) >= n, 20000));
	}

	/**
	 * Scans the stub's tips under its lock for ones with this device's unique id that match cond;
	 * the last match scanned is returned. The one-element array lets the lambda hand the match
	 * out.
	 */
	private TipService.Tip awaitTip(java.util.function.Predicate<TipService.Tip> cond) throws Exception {
		String uid = da.getSavedUniqueId();
		TipService.Tip[] found = new TipService.Tip[1];
		assertTrue("tip at the stub", Host.idleUntil(() -> {
			synchronized (stub.tips) {
				for (TipService.Tip t : stub.tips.tips.values()) {
					if (t.uniqueId.equals(uid) && cond.test(t)) found[0] = t;
				}
			}
			return found[0] != null;
		}, 20000));
		return found[0];
	}

	/**
	 * Returns the Value of the first submitted attribute with that mapped name, or null when none
	 * has it.
	 */
	private static String value(TipService.Tip tip, String mapped) throws Exception {
		JSONArray attrs = tip.attributes;
		for (int i = 0; i < attrs.length(); i++) {
			if (attrs.getJSONObject(i).getString("AttributeNameMapped").equals(mapped)) return attrs.getJSONObject(i).getString("Value");
		}
		return null;
	}

	/** Sets up the activity of this class the app started; the other recorded intents are the host's. */
	private <T extends Activity> ActivityController<T> open(Class<T> cls) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return Robolectric.buildActivity(cls, i).setup();
			}
		}
		// fail throws, so the return below it is never reached.
		fail(cls.getSimpleName() + " not started");
		return null;
	}

	/**
	 * root is either an Activity or a View. The container must be a ViewGroup whose first child is
	 * the button.
	 */
	private static View fab(Object root, int container) {
		View frame = root instanceof Activity ? ((Activity) root).findViewById(container) : ((View) root).findViewById(container);
		return ((ViewGroup) frame).getChildAt(0);
	}

	private static void button(int which) {
		press(ShadowAlertDialog.getLatestAlertDialog(), which);
	}

	/**
	 * Idles the main looper after the click, so work the handler posted has run before the next
	 * check.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the object the map page registered as its callback JavaScript interface.
	 */
	private static GIS34MapCallback mapCallback(LocationActivity loc) {
		return (GIS34MapCallback) shadowOf((WebView) loc.findViewById(R.id.webView)).getJavascriptInterface("callback");
	}
}
