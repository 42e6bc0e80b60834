/*
 * Hosts the app's main screen: a toolbar above a tab strip bound to a ViewPager whose pages come
 * from the nested SectionsPagerAdapter. The adapter rebuilds an ordered list of tab names from
 * string resources on every call. That one list sets the page count, the titles, the fragment
 * types and the indices that showFragment jumps to. On every resume the activity checks Google
 * Play services, asks BorgertipService to try an upload, and sends the user to location settings
 * when GPS is off. onActivityResult closes the activity if GPS is still off when the user returns
 * from settings.
 */
package dk.evbefen.borgertip.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.fragment.DashboardFragment;
import dk.evbefen.borgertip.fragment.InfoFragment;
import dk.evbefen.borgertip.fragment.MyTipsFragment;
import dk.evbefen.borgertip.fragment.ProfileFragment;
import dk.evbefen.borgertip.fragment.ProfileFvstFragment;
import dk.evbefen.borgertip.fragment.RssFragment;
import dk.evbefen.borgertip.fragment.TwitterFragment;
import dk.evbefen.borgertip.object.AppAdaptation;
import dk.evbefen.borgertip.ui.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends BaseActivity
		implements DashboardFragment.OnFragmentInteractionListener,
							ProfileFragment.OnFragmentInteractionListener,
							ProfileFvstFragment.OnFragmentInteractionListener,
							MyTipsFragment.OnFragmentInteractionListener,
							TwitterFragment.OnFragmentInteractionListener,
							InfoFragment.OnFragmentInteractionListener,
							RssFragment.OnFragmentInteractionListener
{

	private SectionsPagerAdapter mSectionsPagerAdapter;

	private ViewPager mViewPager;

	private SlidingTabLayout mTabs;

	private Toolbar mToolbar;

	/**
	 * Fetched once in onCreate and read by both onResume and onActivityResult to test the GPS
	 * provider.
	 */
	private LocationManager mLocationManager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mToolbar = (Toolbar) findViewById(R.id.app_bar);

		mTabs = (SlidingTabLayout)findViewById(R.id.tabs);

		mViewPager = (ViewPager) findViewById(R.id.pager);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


		// setSupportActionBar must come before the getSupportActionBar calls below, which would
		// otherwise have no action bar to configure.
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setLogo(R.drawable.toolbar_logo);
		getSupportActionBar().setElevation(0);

		mViewPager.setAdapter(mSectionsPagerAdapter);

		mTabs.setDistributeEvenly(false);

		// Samlet bredde af tabs skal være mindst skærmbredden
		mTabs.setMinimumWidth(Utils.getScreenSize(this).x);

		// Den valgte tab markeres i baggrundsfarven
		mTabs.setSelectedIndicatorColors(getResources().getColor(R.color.background));

		// Called after setAdapter, so the pager handed to the tab strip already has its pages.
		mTabs.setViewPager(mViewPager);
	}

	@Override
	public void onResume() {
		super.onResume();

		// tjek om GooglePlayServices er installeret
		int errorCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());
		// A non-success code shows Play services' own error dialog for that code, with request
		// code 10; the method does not wait for the dialog and carries on below.
		if (errorCode != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 10);
			errorDialog.show();
		}

		// bed servicen om at forsøge upload
		Intent intent = new Intent(getBaseContext(), BorgertipService.class);
		intent.addCategory("dk.evbefen.borgertip.TRY_UPLOAD");
		// An upload attempt is requested on every resume, so coming back from any other screen or
		// app triggers one.
		startService(intent);

		// GPS er påkrævet, send brugeren til lokationsindstillingerne
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent intentGPS = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// Request code 9999 is matched in onActivityResult, which checks GPS again once the
			// settings screen returns.
			startActivityForResult(intentGPS,9999);
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_main_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home item does nothing here, while action_help and any other id open HelpActivity;
		// every case then returns the superclass result.
		switch(item.getItemId()) {

			case android.R.id.home:
				break;

			case R.id.action_help:
			default:
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Interaction callbacks from the tab fragments are accepted but ignored, whatever Uri they
	 * pass.
	 */
	@Override
	public void onFragmentInteraction(Uri uri) {

	}


	@Override
	public void onActivityResult (int requestCode,int resultCode, Intent data) {
		// Only the GPS settings request is handled: if GPS is still disabled, the user gets the
		// "required" toast and the activity closes.
		if (requestCode == 9999) {
			if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Utils.showToast(this, getString(R.string.required));
				finish();
			}
		}
	}


	/**
	 * The first three tabs are always present at fixed indices. An optional tab is looked up in
	 * getTabConfigs, so a tab that is left out, like an unknown name, leaves the pager where it is.
	 */
	public void showFragment(String fragment)
	{
		switch (fragment) {
			case "dashboard":
				mViewPager.setCurrentItem(0);
				break;

			case "mytips":
				mViewPager.setCurrentItem(1);
				break;

			case "profile":
				mViewPager.setCurrentItem(2);
				break;

			case "twitter":
			case "info":
			case "rss":
				// The index comes from the same list the adapter uses for positions. For example,
				// with the tweet flag false and the info and rss flags true, the list is
				// dashboard, mytips, profile, info, rss, so "rss" lands on 4.
				int index = mSectionsPagerAdapter.getTabConfigs().indexOf(fragment);
				if (index >= 0)
					mViewPager.setCurrentItem(index);
				break;

		}

	}

	/**
	 * Fallback page that inflates a generic layout; the section number is stored in its arguments
	 * but onCreateView does not read it.
	 */
	public static class PlaceholderFragment extends Fragment {

		private static final String ARG_SECTION_NUMBER = "section_number";

		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_main, container, false);
		}
	}

	/**
	 * Non-static so it can read string resources through the enclosing activity. Each position
	 * maps to a tab name via getTabConfigs, and FragmentPagerAdapter calls getItem only when it
	 * holds no fragment yet for that position.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			ArrayList<String> config = getTabConfigs();
			switch (config.get(position)) {

				case "dashboard":
					fragment = new DashboardFragment();
					break;

				case "mytips":
					fragment = new MyTipsFragment();
					break;

				case "profile":
					// The profile page depends on the adaptation read from the app_dir string:
					// FVST gets ProfileFvstFragment, while LE34 and any other value get
					// ProfileFragment.
					switch (AppAdaptation.getAdaptation(getString(R.string.app_dir))) {
						case LE34:
							fragment = new ProfileFragment();
							break;

						case FVST:
							fragment = new ProfileFvstFragment();
							break;

						default:
							fragment = new ProfileFragment();
							break;
					}
					break;

				case "twitter":
					fragment = new TwitterFragment();
					break;

				case "rss":
					fragment = new RssFragment();
					break;

				case "info":
					fragment = new InfoFragment();
					break;

				default:
					fragment = PlaceholderFragment.newInstance(position + 1);
					break;

			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Between three and six, rebuilt from resources on each call; with all three optional
			// flags true it is 6.
			return getTabConfigs().size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();

			String title = null;

			ArrayList<String> config = getTabConfigs();
			// Every name getTabConfigs can produce has a case here, so title is set for each valid
			// position; titles are upper-cased in the device's default locale.
			switch (config.get(position)) {

				case "dashboard":
					title = getString(R.string.title_section1).toUpperCase(l);
					break;

				case "mytips":
					title = getString(R.string.title_section2).toUpperCase(l);
					break;

				case "profile":
					title = getString(R.string.title_section3).toUpperCase(l);
					break;

				case "twitter":
					title = getString(R.string.title_section4).toUpperCase(l);
					break;

				case "info":
					title = getString(R.string.title_section5).toUpperCase(l);
					break;

				case "rss":
					title = getString(R.string.title_section6).toUpperCase(l);
					break;
			}

			return title;
		}


		/**
		 * The order here defines page positions: the three fixed tabs, then twitter, info and rss
		 * in that order when their flags are set. Boolean.parseBoolean gives true only for "true"
		 * in any letter case, so any other flag text hides the tab.
		 */
		private ArrayList<String> getTabConfigs() {
			ArrayList<String> config = new ArrayList<String>();

			config.add("dashboard");
			config.add("mytips");
			config.add("profile");

			if (Boolean.parseBoolean(getString(R.string.show_tweet_tab)))
				config.add("twitter");

			if (Boolean.parseBoolean(getString(R.string.show_info_tab)))
				config.add("info");

			if (Boolean.parseBoolean(getString(R.string.show_rss_tab)))
				config.add("rss");

			return config;
		}

	}

}
