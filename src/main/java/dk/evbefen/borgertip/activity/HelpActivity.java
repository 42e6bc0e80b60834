/*
 * Shows one help topic at a time, with the title in a TextView and the body as HTML in a WebView,
 * and lists every topic in the options menu. onCreate pairs the help header and text string arrays
 * by index into HelpInfo items and makes the first one current in GlobalState.CurrentHelpInfo.
 * onResume and menu selections render whichever item is current through getHelpStrings.
 */
package dk.evbefen.borgertip.activity;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.object.HelpInfo;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity {

    private Toolbar mToolbar;
    private ArrayList<HelpInfo> mHelpItems;
    private TextView mTextHelpTitle;
    private WebView mTextHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);

        mHelpItems = new ArrayList<>();

        mTextHelpTitle = (TextView) findViewById(R.id.text_help_title);
        mTextHelp = (WebView) findViewById(R.id.text_help);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        mHelpItems.clear();
        String[] headers = this.getResources().getStringArray(R.array.help_array_header);
        String[] texts = this.getResources().getStringArray(R.array.help_array_text);
        // The loop runs over headers, so the text array needs at least as many entries. Ids start
        // at 1, e.g. index 0 becomes id 1.
        for (int i = 0 ; i<headers.length ; i++) {
            mHelpItems.add(new HelpInfo(i+1, headers[i], texts[i]));
        }
        // Resets to the first topic on each creation; this throws if the header array is empty.
        GlobalState.CurrentHelpInfo = mHelpItems.get(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        mTextHelpTitle.setText(getHelpStrings("title"));
        //show content as html
        mTextHelp.loadData(getHelpStrings("content"), "text/html; charset=UTF-8", null);

    }

    /**
     * For "title" it returns the current topic's title. For any other segment it returns the
     * topic's text with the version placeholder filled in, wrapped in a padded div.
     */
    private String getHelpStrings(String segment) {

        String tekst = "";

        if (segment.equals("title")) {
            tekst = GlobalState.CurrentHelpInfo.Title;
        } else {
            tekst = GlobalState.CurrentHelpInfo.Tekst;
            //replace version info
            if (tekst.contains("[XXX]")) {
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(getString(R.string.package_name), 0);
                    tekst = tekst.replace("[XXX]", pi.versionName + " (" + pi.versionCode + ")");
                } catch (PackageManager.NameNotFoundException e) {
                    Utils.log(e.toString());
                    tekst = tekst.replace("[XXX]", "(not found)");
                }
            }
            tekst = "<div style='padding:1px 8px'>" + tekst + "</div>";
        }
        return tekst;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        for (int i = 0 ; i< mHelpItems.size() ; i++) {
            HelpInfo info = mHelpItems.get(i);
            // The item id is index+1 and its order is the index, so topic 0 gets id 1;
            // onOptionsItemSelected subtracts 1 to map the id back.
            menu.add(Menu.NONE, i+1, i, info.Title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            default:
                // Any id other than home is treated as a topic id, e.g. id 3 selects
                // mHelpItems.get(2), which becomes current and is rendered at once.
                int index = item.getItemId() - 1;
                HelpInfo help = mHelpItems.get(index);
                GlobalState.CurrentHelpInfo = help;
                mTextHelpTitle.setText(getHelpStrings("title"));
                mTextHelp.loadData(getHelpStrings("content"), "text/html; charset=UTF-8", null);
                break;
        }
        return super.onOptionsItemSelected(item);

    }
}
