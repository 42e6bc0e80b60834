/*
 * Tests of MainActivity's six-tab pager, plus two static helpers that ProfileTest reuses.
 * startMain brings the app to its post-start state, and show opens a tab by name and returns its
 * fragment. A tab name maps to a page index by its position in NAMES, and the page fragment is
 * found by the tag that FragmentPagerAdapter gives each page. Each test gets a fresh MainActivity
 * from setUp. The tests check tab titles and order, the help screen, the news list and the two web
 * tabs.
 */
package dk.evbefen.borgertip;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import dk.evbefen.borgertip.activity.HelpActivity;
import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.fragment.DashboardFragment;
import dk.evbefen.borgertip.fragment.InfoFragment;
import dk.evbefen.borgertip.fragment.MyTipsFragment;
import dk.evbefen.borgertip.fragment.ProfileFragment;
import dk.evbefen.borgertip.fragment.RssFragment;
import dk.evbefen.borgertip.fragment.TwitterFragment;
import dk.evbefen.stub.Host;
import dk.evbefen.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * The order must match the pager's pages, because a name's index is the page index show
	 * expects; for example, profile is 2.
	 */
	private static final String[] NAMES = { "dashboard", "mytips", "profile", "twitter", "info", "rss" };

	private MainActivity main;

	/** The app as after its start: INITIALIZE and its version check done, then MainActivity. */
	static MainActivity startMain() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Sends BorgertipService the INITIALIZE category as the splash would, then waits for the
		// CHECK_VERSION_OK broadcast before MainActivity is built.
		app.startService(new Intent(app, BorgertipService.class).addCategory("dk.evbefen.borgertip.INITIALIZE"));
		assertTrue(Host.idleUntil(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "dk.evbefen.borgertip.CHECK_VERSION_OK".equals(i.getAction())), 20000));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Shows the named tab through showFragment and returns its fragment once it is there. */
	static Fragment show(MainActivity main, String name) throws Exception {
		main.showFragment(name);
		int index = Arrays.asList(NAMES).indexOf(name);
		// FragmentPagerAdapter's tag format is android:switcher:<pager id>:<position>; for profile
		// the position is 2.
		String tag = "android:switcher:" + R.id.pager + ":" + index;
		// Waits until the fragment exists and is resumed, so its view is attached when the caller
		// reads it.
		assertTrue(Host.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& main.getSupportFragmentManager().findFragmentByTag(tag).isResumed(), 5000));
		// Also checks that showFragment moved the pager to that page.
		assertEquals(index, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Before
	public void setUp() throws Exception {
		main = startMain();
	}

	@Test
	public void tabsAndShowFragmentReachEachOfTheSixTabs() throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The first child of the tabs view is the strip that holds one TextView per tab.
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
		Class<?>[] kinds = { DashboardFragment.class, MyTipsFragment.class, ProfileFragment.class,
				TwitterFragment.class, InfoFragment.class, RssFragment.class };
		String[] titles = { "FORSIDE", "MINE TIPS", "PROFIL", "TWITTER", "INFO", "NYHEDER" };
		assertEquals(6, strip.getChildCount());
		// Going from the last tab to the first, each click targets a different page, so each index
		// check shows that click took effect.
		for (int i = 5; i >= 0; i--) {
			assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
			strip.getChildAt(i).performClick();
			// Runs the page change that the click posted before the pager is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, pager.getCurrentItem());
		}
		for (int i = 0; i < 6; i++) {
			assertTrue(kinds[i].isInstance(show(main, NAMES[i])));
		}
	}

	@Test
	public void helpMenuOpensHelpWithVersionAndSwitchesPages() throws Exception {
		// Called directly with the toolbar's help item instead of a touch event.
		main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_help));
		HelpActivity help = Host.startNextActivity();
		TextView title = (TextView) help.findViewById(R.id.text_help_title);
		WebView page = (WebView) help.findViewById(R.id.text_help);
		assertEquals("Om Borgertip", title.getText().toString());
		String html = shadowOf(page).getLastLoadData().data;
		// The page is the HTML handed to loadData. It must contain the version string and none of
		// the [XXX] text.
		assertTrue(html, html.contains("Version 1.0 (1)"));
		assertFalse(html.contains("[XXX]"));

		Menu menu = ((Toolbar) help.findViewById(R.id.app_bar)).getMenu();
		assertEquals(4, menu.size());
		// findItem takes an item id, not a position. Item id 3 switches the title and the page
		// text to the location help.
		help.onOptionsItemSelected(menu.findItem(3));
		assertEquals("Placering", title.getText().toString());
		assertTrue(shadowOf(page).getLastLoadData().data.contains("trådkorset"));
	}

	@Test
	public void rssTabListsTheFeedOpensWebLinksAndToastsABadOne() throws Exception {
		View root = show(main, "rss").getView();
		ListView list = (ListView) root.findViewById(R.id.list_tips);
		// The feed loads asynchronously, so the test waits until the stub's three items are in the
		// adapter.
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 3, 10000));
		assertEquals("Nyheder", ((TextView) root.findViewById(R.id.text_help_title)).getText().toString());
		// Builds the first row without a convertView to read its two text fields.
		View card = list.getAdapter().getView(0, null, list);
		assertEquals("Vinterberedskabet er klar", ((TextView) card.findViewById(R.id.text_tip_type)).getText().toString());
		assertEquals("Saltvognene kører fra 1. november. Husk at rydde fortovet.",
				((TextView) card.findViewById(R.id.text_tip_adress)).getText().toString());

		// Items 0 and 1 have complete links, so each starts an ACTION_VIEW intent carrying that
		// link.
		list.performItemClick(null, 1, 0);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://mobile.tipservice.example/info/genbrug.html", view.getDataString());
		list.performItemClick(null, 0, 0);
		assertEquals("https://mobile.tipservice.example/info/vinter.html", shadowOf(main).getNextStartedActivity().getDataString());

		// Item 2's link has no scheme, so no activity is started and a toast reports the link
		// instead.
		list.performItemClick(null, 2, 0);
		assertEquals("Ugyldig link:\nmobile.tipservice.example/info/torvet.html", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterAndInfoTabsLoadTheirPages() throws Exception {
		WebView twitter = (WebView) show(main, "twitter").getView().findViewById(R.id.web_twitter);
		// Each web tab loads a fixed URL, read back as the WebView shadow's last loaded URL.
		assertEquals("https://twitter.com/evbefenkommune", shadowOf(twitter).getLastLoadedUrl());
		WebView info = (WebView) show(main, "info").getView().findViewById(R.id.web_info);
		assertEquals("http://mobile.tipservice.example/info/", shadowOf(info).getLastLoadedUrl());
	}
}
