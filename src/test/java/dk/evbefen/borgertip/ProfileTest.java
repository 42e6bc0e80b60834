/*
 * Robolectric tests of the profile form. Each test fills EditTexts by id, taps the button inside
 * the fab_save container, and waits for the alert dialog that replaces the progress dialog.
 * Results are checked in two places: the DataAccess store on the device, and the StubServer's
 * identities map keyed by the saved unique id. setUp must call startMain before show, because show
 * needs a running MainActivity.
 */
package dk.evbefen.borgertip;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.fragment.ProfileFvstFragment;
import dk.evbefen.borgertip.object.AppAdaptation;
import dk.evbefen.borgertip.object.UserInfo;
import dk.evbefen.stub.Host;
import dk.evbefen.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private MainActivity main;
	private DataAccess da;
	private StubServer stub;
	/**
	 * Root view of the form under test. The fvst test reassigns it so that type and save act on
	 * that fragment instead.
	 */
	private View form;

	@Before
	public void setUp() throws Exception {
		main = TabsTest.startMain();
		Application app = RuntimeEnvironment.getApplication();
		da = new DataAccess(app);
		stub = StubServer.start();
		form = TabsTest.show(main, "profile").getView();
	}

	/**
	 * Sets the text directly on the EditText, so no key events run. field is a layout id looked up
	 * under form.
	 */
	private void type(int field, String text) {
		((EditText) form.findViewById(field)).setText(text);
	}

	/** Taps the save button and returns the dialog that follows the progress dialog. */
	private AlertDialog save() throws Exception {
		// Remembers the dialog from before the tap, so a dialog left over from an earlier save is
		// not mistaken for this save's result.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((ViewGroup) form.findViewById(R.id.fab_save)).getChildAt(0).performClick();
		// ProgressDialog is a subclass of AlertDialog, so the wait must also exclude it. Only a
		// new, non-progress dialog, the outcome, ends the wait, and the test fails if none appears
		// within 20000 ms.
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Looks up the stub's stored identity for this device's saved unique id. When has("FirstName")
	 * is false, the profile never reached the server.
	 */
	private JSONObject identity() {
		return stub.tips.identities.get(da.getSavedUniqueId());
	}

	/**
	 * Only phone, email and code vary between tests; the two name fields are always the same.
	 */
	private void fillStandard(String phone, String email, String code) {
		type(R.id.edit_first_name, "Anna");
		type(R.id.edit_last_name, "Hansen");
		type(R.id.edit_phone, phone);
		type(R.id.edit_email, email);
		type(R.id.edit_code, code);
	}

	@Test
	public void profileWithoutCodeIsSavedWithTheStandardDictionaryAndHelpChoice() throws Exception {
		// Setting -1 first lets the test see a save without a code replace it with 1.
		da.setSelectedDataDictionary(-1);
		fillStandard("12345678", "anna@example.dk", "");
		((CheckBox) form.findViewById(R.id.check_help)).setChecked(false);
		AlertDialog ok = save();
		assertEquals("Profilen er gemt", shadowOf(ok).getTitle().toString());

		assertEquals("Anna", identity().getString("FirstName"));
		assertEquals("12345678", identity().getString("Phone"));
		UserInfo user = da.getUser();
		assertEquals("Hansen", user.LastName);
		assertEquals("anna@example.dk", user.Email);
		assertEquals(1, da.getSelectedDataDictionary());
		assertFalse(da.getShowHelpPopups());

		// Confirming the saved dialog should switch the pager to page 0. Idling the main looper
		// runs the posted page change before the check.
		ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void aResultArrivingWhileTheScreenIsPausedStillClosesTheProgressDialog() throws Exception {
		// A separate activity built here, so it can be paused without touching the one from setUp.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		form = TabsTest.show(screen.get(), "profile").getView();
		fillStandard("12345678", "anna@example.dk", "");
		((ViewGroup) form.findViewById(R.id.fab_save)).getChildAt(0).performClick();
		// Right after the tap, the latest dialog is the progress dialog; no result has arrived
		// yet.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Paused before the result comes back. The progress dialog must still be dismissed, and
		// the user still stored.
		screen.pause();
		assertTrue(Host.idleUntil(() -> !progress.isShowing(), 10000));
		screen.resume();
		assertEquals("Anna", da.getUser().FirstName);
	}

	@Test
	public void codeIsVerifiedFirstAndOnlyAValidOneSelectsTheAdminDictionary() throws Exception {
		// Code 1234 is rejected. Nothing is stored locally or at the stub, and the dictionary
		// stays 1, so the code is verified before any profile data is saved.
		fillStandard("12345678", "anna@example.dk", "1234");
		assertEquals("Koden er ikke gyldig.", message(save()));
		assertNull(da.getUser());
		assertFalse(identity().has("FirstName"));
		assertEquals(1, da.getSelectedDataDictionary());

		// 4711 is accepted by the stub. The same form then saves, the code is kept on both sides,
		// and dictionary 2 is selected.
		type(R.id.edit_code, "4711");
		assertEquals("Profilen er gemt", shadowOf(save()).getTitle().toString());
		assertEquals("4711", identity().getString("Code"));
		assertEquals("4711", da.getUser().Code);
		assertEquals(2, da.getSelectedDataDictionary());
	}

	@Test
	public void badEmailBadPhoneAndUnknownUserShowTheirDialogs() throws Exception {
		// Email and phone are both invalid here, but the email message comes first, so email is
		// checked before phone. The phone with a space fails the 8-digit rule.
		fillStandard("1234 5678", "anna@", "");
		assertEquals("Angiv en gyldig e-mailadresse.", message(save()));
		type(R.id.edit_email, "anna@example.dk");
		assertEquals("Telefonnummeret skal have 8 cifre.", message(save()));
		assertFalse(identity().has("FirstName"));

		type(R.id.edit_phone, "12345678");
		// Without a saved unique id, the save fails with the generic message and no local user is
		// written.
		da.deleteSavedUniqueId();
		assertEquals("Profilen kunne ikke gemmes. Prøv igen senere.", message(save()));
		assertNull(da.getUser());
	}

	@Test
	public void fvstProfileRequiresEveryFieldAndSavesTheAddress() throws Exception {
		ProfileFvstFragment fvst = new ProfileFvstFragment();
		// This fragment is not one of the tabs, so it is added over the content, and commitNow
		// makes its view available at once.
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fvst).commitNow();
		form = fvst.getView();
		type(R.id.edit_first_name, "Bo");
		type(R.id.edit_last_name, "Holm");
		type(R.id.edit_house_no, "12");
		type(R.id.edit_phone, "87654321");
		type(R.id.edit_email, "bo@example.dk");
		// District and city are still empty too, yet the message and the focus name the street, so
		// the street is checked before them.
		assertEquals("Angiv dit vejnavn.", message(save()));
		assertTrue(form.findViewById(R.id.edit_street_name).hasFocus());

		type(R.id.edit_street_name, "Vestergade");
		type(R.id.edit_district, "4930");
		type(R.id.edit_city, "Maribo");
		assertEquals("Profilen er gemt", shadowOf(save()).getTitle().toString());
		UserInfo user = da.getUser();
		assertEquals("Vestergade", user.StreetName);
		assertEquals("4930", user.Postcode);
		assertEquals("Maribo", user.City);
		assertEquals("Bo", identity().getString("FirstName"));

		// Its own endpoint (chosen by app_dir "fugletip") carries the address fields.
		assertTrue(new WebAccess(main).updateUserIdentity(da.getSavedUniqueId(), user, AppAdaptation.FVST));
		assertEquals("Vestergade", identity().getString("VejNavn"));
		assertEquals("4930", identity().getString("PostNr"));
	}
}
