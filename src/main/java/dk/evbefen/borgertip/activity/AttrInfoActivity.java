package dk.evbefen.borgertip.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;

/**
 * Shows the info link of a list value, GlobalState.CurrentAttrInfo: its Title on the toolbar
 * and its URL in a WebView.
 */
public class AttrInfoActivity extends BaseActivity {

    private Toolbar mToolbar;
    private WebView mWebInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attr_info);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mWebInfo = (WebView) findViewById(R.id.web_attr_info);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(GlobalState.CurrentAttrInfo.Title);

        // Links on the page open in this view, not in a browser.
        mWebInfo.setWebViewClient(new WebViewClient());
        mWebInfo.getSettings().setJavaScriptEnabled(true);
        mWebInfo.loadUrl(GlobalState.CurrentAttrInfo.URL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
