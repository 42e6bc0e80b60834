/*
 * Lets the user pick a feature from the selected data dictionary and then opens TipActivity for
 * it. onCreate binds the list to an ObjectAdapter over mItems. onResume refills mItems on each
 * visit, optionally narrowed by a comma-separated FILTER extra of feature ids, and installs the
 * click handler. A click resets the breadcrumb, deletes stored attribute values, records the
 * chosen feature id in DataAccess and starts TipActivity. While GlobalState.HasJustSubmitted is
 * set, the activity finishes instead of refilling.
 */
package dk.evbefen.borgertip.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.adapter.ObjectAdapter;
import dk.evbefen.borgertip.object.FeatureInfo;

import java.util.ArrayList;

public class CreateTipActivity extends BaseActivity {

    private Toolbar mToolbar;
    private TextView mTextInfo;
    private ListView mListFeature;
    private DataAccess mDataAccess;
    private ObjectAdapter<FeatureInfo> mAdapter;
    /**
     * Backing list shared with mAdapter; onResume clears and refills it in place so the adapter
     * keeps seeing the same list.
     */
    private ArrayList<FeatureInfo> mItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tip);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mListFeature = (ListView) findViewById(R.id.list_feature);

        mAdapter = new ObjectAdapter<FeatureInfo>(getBaseContext(), mItems);
        mListFeature.setAdapter(mAdapter);

        mDataAccess = new DataAccess(getBaseContext());

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_category);

    }

    @Override
    public void onResume() {
        super.onResume();

        //prevent going back
        if (!GlobalState.HasJustSubmitted) {
            int dd = mDataAccess.getSelectedDataDictionary();
            Utils.log("SELECTED DD " + dd);
            String filterString = "";
            String subjectPrefix = "";
            // A FILTER extra switches to topic mode: the title changes and rows get the subject
            // prefix. Without it the prefix is empty and no filtering happens.
            if (getIntent().getStringExtra("FILTER") != null) {
                filterString = getIntent().getStringExtra("FILTER");
                getSupportActionBar().setTitle(getString(R.string.select_topic));
                subjectPrefix = getString(R.string.subject_prefix);
            }
            mAdapter.setPrefix(subjectPrefix);
            Utils.log("FITLER IS " + filterString);

            //get all possible features
            ArrayList<FeatureInfo> features = mDataAccess.getFeatures(dd);
            //only add the filtered ones
            ArrayList<Integer> filter = new ArrayList<>();
            // Parses the ids, e.g. "3,7" gives [3, 7] and "5" gives [5]; any part that is not an
            // integer throws NumberFormatException.
            if (!filterString.equals("")) {

                if (filterString.contains(",")) {
                    String[] vals = filterString.split(",");
                    for (String v: vals) {
                        filter.add(Integer.parseInt(v));
                    }
                } else {
                    filter.add(Integer.parseInt(filterString));
                }
            }

            mItems.clear();
            for (FeatureInfo f : features) {
                // An empty filter keeps every feature. Otherwise only listed ids are kept, so with
                // [3, 7] a feature with id 5 is dropped.
                if (filter.size() == 0) {
                    mItems.add(f);
                } else {
                    if (filter.contains(f.FeatureId)) {
                        mItems.add(f);
                    }
                }
            }
            // Required because mItems was changed directly rather than through the adapter.
            mAdapter.notifyDataSetChanged();

            //set event for on item click
            mListFeature.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    FeatureInfo f = mItems.get(pos);
                    //set selected feature id
                    mDataAccess.setBreadcrum(0);
                    mDataAccess.deleteAttributeValues();
                    mDataAccess.setSelectedFeature(f.FeatureId);
                    Intent intent = new Intent(view.getContext(), TipActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes this screen; every item, including home, is also passed on to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);

    }
}
