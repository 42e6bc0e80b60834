/*
 * Shows one stored tip and keeps it in step with BorgertipService through broadcasts. onResume
 * registers a receiver for four result actions and either asks the service to fetch the tips or
 * fills the screen straight from DataAccess. The receiver closes any progress dialog and then
 * redraws, reports an error or closes the screen. Deleting goes through a confirm dialog, a
 * DELETE_TIP request to the service and, on success, a reset of the cache time. The receiver is
 * registered only between onResume and onPause, so results sent while the screen is paused are
 * never received.
 */
package dk.evbefen.borgertip.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.ObjectParser;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.adapter.TipAdapter;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.object.TipLogInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the tip GlobalState.CurrentTipId: feature, address, status, date, its attributes, stored
 * pictures and log. The delete button removes it through the service. Opened from a notification
 * (FORCE_REFRESH extra and the NEW_INTENT preference), the tips are fetched first.
 */
public class TipDetailActivity extends BaseActivity {

    private Toolbar mToolbar;
    private TextView mTextFeature;
    private TextView mTextAddress;
    private TextView mTextStatus;
    private TextView mTextDate;
    private LinearLayout mLayoutAttributes;
    private LinearLayout mLayoutPictures;
    private LinearLayout mLayoutLog;
    private FloatingActionButton mFabDelete;
    /**
     * Holds the most recent progress dialog so the receiver can close it; each showProgressDialog
     * call replaces the reference.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The local store: showTip reads the tip and its picture paths from it, and a successful
     * delete resets its cache time.
     */
    private DataAccess mDataAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip_detail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mTextFeature = (TextView) findViewById(R.id.text_detail_feature);
        mTextAddress = (TextView) findViewById(R.id.text_detail_address);
        mTextStatus = (TextView) findViewById(R.id.text_detail_status);
        mTextDate = (TextView) findViewById(R.id.text_detail_date);
        mLayoutAttributes = (LinearLayout) findViewById(R.id.layout_detail_attributes);
        mLayoutPictures = (LinearLayout) findViewById(R.id.layout_detail_pictures);
        mLayoutLog = (LinearLayout) findViewById(R.id.layout_detail_log);

        mDataAccess = new DataAccess(getBaseContext());

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.tip_detail_title);

        // The builder adds the button to the fab_delete FrameLayout. The margins are in dp, so the
        // button sits 16 dp from the right and bottom edges.
        mFabDelete = new FloatingActionButton.Builder(this, (FrameLayout) findViewById(R.id.fab_delete))
                .withDrawable(getResources().getDrawable(R.drawable.ic_delete_white_24dp))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();

        mFabDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                makeDeleteDialog();
            }
        });
    }

    /**
     * The activity must run as single top for this to be called; without setIntent, getIntent in
     * onResume would still return the first intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new notification tap reaches the running activity here (single top); onResume then
        // reads this intent.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // These are the four actions BorgertipService broadcasts for the fetch and delete requests
        // made from this screen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("dk.evbefen.borgertip.GET_TIPS_OK");
        filter.addAction("dk.evbefen.borgertip.GET_TIPS_FAILED");
        filter.addAction("dk.evbefen.borgertip.DELETE_TIP_OK");
        filter.addAction("dk.evbefen.borgertip.DELETE_TIP_FAILED");
        registerReceiver(mReceiver, filter);

        // NEW_INTENT is set by the notification, so the tips are fetched once per notification and
        // not again when the same intent resumes the activity later.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both conditions must hold. A notification intent with FORCE_REFRESH true but NEW_INTENT
        // already false, for example after rotating back or returning from another app, takes the
        // else branch and shows the stored copy.
        if (getIntent().getBooleanExtra("FORCE_REFRESH", false) && pref.getBoolean("NEW_INTENT", false)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("NEW_INTENT", false);
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // second onResume sees false right away.
            editor.apply();

            // The dialog stays up until the receiver gets GET_TIPS_OK or GET_TIPS_FAILED.
            showProgressDialog(getString(R.string.wait), getString(R.string.tip_detail_refreshing));

            Intent intent = new Intent(getBaseContext(), BorgertipService.class);
            intent.addCategory("dk.evbefen.borgertip.GET_TIPS");
            startService(intent);
        } else {
            // Shown from the store without any network request.
            showTip();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered; the exception is only
        // logged so onPause always completes.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Utils.log(e.toString());
        }
    }

    /**
     * Fills the screen from the stored tip. A tip that is no longer stored closes the screen.
     */
    private void showTip() {

        // Looked up again on each call, so after a refresh the screen shows the newly stored
        // version.
        TipInfo ti = mDataAccess.getTip(GlobalState.CurrentTipId);
        if (ti == null) {
            Utils.showToast(this, getString(R.string.tip_detail_not_found));
            finish();
            return;
        }

        mTextFeature.setText(ti.Feature);
        mTextAddress.setText(ti.Address);
        mTextStatus.setText(TipAdapter.getStatusText(this, ti.Status));

        // Same format as the tip list: "yyyy-MM-dd HH:mm:ss" is shown as "dd MMM yyyy (HH:mm)".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatDate = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
        // If Timestamp does not match the input pattern, the raw string is shown as is. The month
        // name follows the device's default locale.
        try {
            Date date = format.parse(ti.Timestamp);
            mTextDate.setText(formatDate.format(date) + " (" + formatTime.format(date) + ")");
        } catch (ParseException e) {
            mTextDate.setText(ti.Timestamp);
        }

        // showTip can run more than once on the same screen (on resume and again after a fetch),
        // so the old rows are cleared first; otherwise they would be repeated.
        mLayoutAttributes.removeAllViews();
        mLayoutPictures.removeAllViews();
        mLayoutLog.removeAllViews();

        // If parsing or the loop throws, the remaining attributes are skipped, but rows already
        // added stay on screen.
        try {
            for (AttributeInfo ai : ObjectParser.parseAttributes(ti.Attributes)) {
                // Picture attributes are named "Billed..."; their files are kept in the picture
                // table, as the service assumes when it deletes them.
                if (ai.Name.indexOf("Billed") > -1) {
                    String path = mDataAccess.getPicture(ti.TipId, ai.AttributeNameMapped);
                    // An empty path or a file that no longer exists skips the picture and adds
                    // nothing for that attribute.
                    if (!path.equals("") && new File(path).exists()) {
                        ImageView image = new ImageView(this);
                        image.setAdjustViewBounds(true);
                        mLayoutPictures.addView(image);
                        // The image is loaded in the background and scaled to fit inside a square
                        // as wide as the screen, keeping its shape. On a 1080 px wide screen, a
                        // 4000×3000 photo becomes 1080×810.
                        int width = Utils.getScreenSize(this).x;
                        Picasso.with(this).load(new File(path)).resize(width, width).centerInside().into(image);
                    }
                } else {
                    // Every attribute that is not a picture becomes a name/value row.
                    addRow(mLayoutAttributes, ai.Name, ai.Value);
                }
            }
        } catch (Exception e) {
            Utils.log(e.toString());
        }

        // The log is parsed in its own try, so a bad log does not hide the attributes, and bad
        // attributes do not hide the log.
        try {
            for (TipLogInfo log : ObjectParser.parseTipLog(ti.TipLog)) {
                addRow(mLayoutLog, log.Timestamp, log.Log);
            }
        } catch (Exception e) {
            Utils.log(e.toString());
        }
    }

    private void addRow(LinearLayout layout, String name, String value) {
        // The parent is passed so the row gets its layout params, but it is not attached until
        // addView below.
        View row = LayoutInflater.from(this).inflate(R.layout.list_tip_detail_item, layout, false);
        ((TextView) row.findViewById(R.id.text_detail_name)).setText(name);
        ((TextView) row.findViewById(R.id.text_detail_value)).setText(value);
        layout.addView(row);
    }

    private void makeDeleteDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.tip_detail_delete_title));
        alertDialogBuilder.setMessage(getString(R.string.tip_detail_delete_text));
        // Not cancelable, so the dialog closes only through Yes or No.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                showProgressDialog(getString(R.string.wait), getString(R.string.tip_detail_deleting));

                Intent intent = new Intent(getBaseContext(), BorgertipService.class);
                intent.addCategory("dk.evbefen.borgertip.DELETE_TIP");
                // CurrentTipId is read when Yes is tapped and sent as TIP_ID so the service knows
                // which tip to delete.
                intent.putExtra("TIP_ID", GlobalState.CurrentTipId);
                startService(intent);
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create().show();
    }

    private void showProgressDialog(String title, String message) {
        // The dialog cannot be cancelled by the user; only the receiver dismisses it.
        mProgressDialog = ProgressDialog.show(this, title, message);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Every one of the four actions closes the open dialog first. A failed dismiss is
            // logged and does not stop the handling below.
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    Utils.log("dialog " + e.toString());
                }
            }

            if (intent.getAction().equals("dk.evbefen.borgertip.GET_TIPS_OK")) {
                showTip();
            } else if (intent.getAction().equals("dk.evbefen.borgertip.GET_TIPS_FAILED")) {
                // The stored copy is shown when the tips could not be fetched.
                Utils.showToast(TipDetailActivity.this, getString(R.string.error_update_tips));
                showTip();
            } else if (intent.getAction().equals("dk.evbefen.borgertip.DELETE_TIP_OK")) {
                // The tip list refetches on its next resume instead of showing the deleted tip.
                mDataAccess.setCacheTime(0);
                finish();
            } else if (intent.getAction().equals("dk.evbefen.borgertip.DELETE_TIP_FAILED")) {
                // The screen stays open with the tip still shown, so the user can try again.
                Utils.showToast(TipDetailActivity.this, getString(R.string.tip_detail_delete_failed));
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up just closes this screen; the tip is not reloaded.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
