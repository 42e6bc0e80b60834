/*
 * Lets the user search for an address and returns its geometry to the caller. Each edit of the
 * text field asks BorgertipService to search. The receiver, registered only while the activity is
 * resumed, copies GlobalState.SearchResult into the list when a SEARCH_OK broadcast arrives.
 * Picking a street entry starts a street search; picking an address entry returns its Geometry as
 * the GEOM extra with RESULT_OK and closes the screen.
 */
package dk.evbefen.borgertip.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.object.AddressInfo;

import java.util.ArrayList;

public class SearchAddressActivity extends BaseActivity
{

	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place, so the adapter
	 * keeps the same reference.
	 */
	private ArrayList<AddressInfo> mItems;
	private ArrayAdapter<AddressInfo> mAdapter;

	private Toolbar mToolbar;
	private ListView mListAddress;
	private EditText mEditAddress;

	/**
	 * Receives only the two actions in the filter set up in onResume; SEARCH_FAILED is accepted
	 * but leaves the current list unchanged.
	 */
	private BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("dk.evbefen.borgertip.SEARCH_OK")) {
				// The list is replaced, not appended to, so only the latest result set is shown.
				mItems.clear();
				for (AddressInfo ai : GlobalState.SearchResult) {
					mItems.add(ai);
				}
				mAdapter.notifyDataSetChanged();
			}

			else if (intent.getAction().equals("dk.evbefen.borgertip.SEARCH_FAILED")) {
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_address);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mToolbar = (Toolbar) findViewById(R.id.app_bar);
		mListAddress = (ListView)findViewById(R.id.list_address);
		mEditAddress = (EditText)findViewById(R.id.edit_adresse);

		mItems = new ArrayList<AddressInfo>();
		// Each row shows the item's toString text inside text_feature_name.
		mAdapter = new ArrayAdapter<AddressInfo>(getBaseContext(), R.layout.list_feature_item, R.id.text_feature_name, mItems);
		mListAddress.setAdapter(mAdapter);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		mListAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				AddressInfo ai = mItems.get(pos);
				Utils.log("TYPEN ER " + ai.Type);
				// Type 1 drills down into a street, types 0 and 3 finish with a result, and any
				// other Type does nothing on click.
				if (ai.Type == 1) {
					// vejnavn valgt: id har formen <kommunekode>_<vejkode>
					mEditAddress.setText(ai.Identification);
					String st = ai.Id;
					// The split is at the first underscore: an Id of "101_1234" gives municipality
					// 101 and street 1234, and both halves must parse as integers or parseInt
					// throws.
					int p = st.indexOf("_");
					int municipality_code = Integer.parseInt(st.substring(0, p));
					int street_code = Integer.parseInt(st.substring(p + 1));
					Utils.log("søg municipality_code " + municipality_code + " street_code " + street_code);
					// The setText above also fires afterTextChanged, so a text SEARCH for the
					// shown name is started as well as this SEARCH_STREET request.
					Intent intent = new Intent(getBaseContext(), BorgertipService.class);
					intent.addCategory("dk.evbefen.borgertip.SEARCH_STREET");
					intent.putExtra("MUNICIPALITY", municipality_code);
					intent.putExtra("STREET", street_code);
					startService(intent);
				}
				else if (ai.Type == 0 || ai.Type == 3) {
					Utils.log("GEOM " + ai.Geometry);
					Intent data = new Intent();
					data.putExtra("GEOM", ai.Geometry);
					// The caller reads the chosen geometry from the GEOM extra.
					setResult(Activity.RESULT_OK, data);

					// hide keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before finish so it does not stay open over the
					// previous screen.
					imm.hideSoftInputFromWindow(mEditAddress.getWindowToken(), 0);
					finish();
				}
			}
		});


		mEditAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Utils.log("Find " + s);

				// A search is sent for every change, including when the field is emptied, with the
				// whole current text as QUERY.
				Intent intent = new Intent(getBaseContext(), BorgertipService.class);
				intent.addCategory("dk.evbefen.borgertip.SEARCH");
				intent.putExtra("QUERY", s.toString());
				startService(intent);
			}
		});

		mEditAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Shows the keyboard when the field gains focus and hides it when focus leaves.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus) {
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				} else {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("dk.evbefen.borgertip.SEARCH_OK");
		filter.addAction("dk.evbefen.borgertip.SEARCH_FAILED");

		mEditAddress.requestFocus();

		// Registered on resume and removed on pause, so results that arrive while the screen is
		// not in front are not received.
		registerReceiver(m_BroadcastReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Any exception from unregistering, such as for a receiver that is not registered, is
		// logged instead of thrown.
		try {unregisterReceiver(m_BroadcastReceiver);} catch (Exception ex) { Utils.log(ex.toString());}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {

			case android.R.id.home:
				// The up arrow closes the screen without setting a result.
				finish();
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

}
