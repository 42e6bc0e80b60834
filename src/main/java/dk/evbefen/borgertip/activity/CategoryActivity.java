/*
 * Lets the user pick a topic before writing a tip. onCreate reads two parallel string arrays: the
 * names fill the list, and the filter string at the same index goes to CreateTipActivity when its
 * row is tapped. Each time the screen comes back to the front it checks the shared
 * GlobalState.HasJustSubmitted flag and closes if it is set.
 */
package dk.evbefen.borgertip.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;

/**
 * Lists the topics from the string arrays category_names and category_filters. Picking one opens
 * CreateTipActivity with that topic's comma-separated feature ids as the FILTER extra.
 */
public class CategoryActivity extends BaseActivity {

    private Toolbar mToolbar;
    private ListView mListCategory;
    /**
     * Kept as a field because the click listener looks up the filter by list position; both arrays
     * must be the same length, or tapping a row past the end of mFilters throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] mFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mListCategory = (ListView) findViewById(R.id.list_category);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_category);

        // names[i] pairs with mFilters[i].
        String[] names = getResources().getStringArray(R.array.category_names);
        mFilters = getResources().getStringArray(R.array.category_filters);

        // The ArrayAdapter puts each name into the text_category_name view of a list_category_item
        // row.
        mListCategory.setAdapter(new ArrayAdapter<String>(this, R.layout.list_category_item, R.id.text_category_name, names));

        mListCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Intent intent = new Intent(view.getContext(), CreateTipActivity.class);
                // pos indexes both arrays, so the third row (pos 2) sends mFilters[2].
                intent.putExtra("FILTER", mFilters[pos]);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        // This runs on every return to the front, not only the first show, so the flag check below
        // also catches coming back from CreateTipActivity.
        super.onResume();

        //prevent going back after a tip was just submitted
        if (GlobalState.HasJustSubmitted) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen without starting anything.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
