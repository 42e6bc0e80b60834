/*
 * Runs a page-by-page form for the selected feature. Each time the activity resumes, it rebuilds
 * one ViewFlipper page per attribute (text, date, list or file), restores stored values from
 * DataAccess, and records each page's title and any required-field message under that page's
 * index. The next button and the back key move between pages and save the current index as the
 * breadcrumb; moving past the last page opens LocationActivity. File pages take a photo or pick
 * one from the gallery, save the target attribute in shared preferences, pass the image path to
 * BorgertipService, and show a progress bar until a broadcast reports the result. The shared
 * button and image fields refer to one date or file page at a time, so selectDatePage and
 * selectImagePage repoint them before any visibility change.
 */
package dk.evbefen.borgertip.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.adapter.AttrInfoAdapter;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.UserInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class TipActivity extends BaseActivity {

    /**
     * When empty, page titles start with "Angiv "; onCreate fills it from the subject_prefix
     * string resource only if that resource is non-empty.
     */
    private String mSubjectPrefix = "";
    private ViewFlipper mViewFlipper;
    private Toolbar mToolbar;
    /**
     * Maps a page index to its toolbar title. The key is the child count just before the page is
     * added, so it matches getDisplayedChild and the breadcrumb later.
     */
    private HashMap<Integer, String> mViewTitles;
    /**
     * mFabNext is created once in onCreate. The other five are reassigned for every date or file
     * page built, so after onResume they refer to the last page of that kind until a select method
     * repoints them.
     */
    private FloatingActionButton mFabNext,mFabDateAdd,mFabDateRemove,mFabImageCapture,mFabImageGallery,mFabImageRemove;
    private DataAccess mDataAccess;
    private ImageView mImageView;
    /**
     * The "BORGERTIP" preferences carry ATTRIBUTE_ID and ATTRIBUTE_NAME across the camera or
     * gallery round trip, because onActivityResult has no access to the attribute the button was
     * built for.
     */
    private SharedPreferences m_Pref;
    private SharedPreferences.Editor m_Editor;
    /**
     * These permission request codes tell onRequestPermissionsResult which action to resume. The
     * activity results themselves use the separate literals 5656 (camera) and 5757 (gallery).
     */
    private final int REQUEST_CODE_ASK_PERMISSION_IMAGE_CAPTURE = 124;
    private final int REQUEST_CODE_ASK_PERMISSION_IMAGE_GALLERY = 125;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        m_Pref = getSharedPreferences("BORGERTIP", MODE_PRIVATE);
        m_Editor = m_Pref.edit();

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);

        mDataAccess = new DataAccess(getBaseContext());
        mViewTitles = new HashMap<>();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        FrameLayout container = (FrameLayout) findViewById(R.id.fab_next);
        mFabNext = new FloatingActionButton.Builder(this,container)
                .withDrawable(getResources().getDrawable(R.drawable.ic_next_white))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();

        mFabNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A required message stored under the displayed page index blocks moving on and is
                // shown as a toast instead.
                if(GlobalState.CurrentRequiredMessages.containsKey(mViewFlipper.getDisplayedChild()))
                    Utils.showToast(getBaseContext(),GlobalState.CurrentRequiredMessages.get(mViewFlipper.getDisplayedChild()));
                else
                    moveToNext();
            }
        });



        if(getString(R.string.subject_prefix) != null && !getString(R.string.subject_prefix).equals(""))
            mSubjectPrefix = getString(R.string.subject_prefix);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                moveToPrevious();
                return false;

            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    private void moveToPrevious(){

        // The breadcrumb is saved before flipping so the title lookup uses the new index. For
        // example, on page 2 the breadcrumb becomes 1, the title becomes mViewTitles.get(1), and
        // then the flipper shows page 1.
        if(mViewFlipper.getDisplayedChild() > 0) {
            mDataAccess.setBreadcrum(mViewFlipper.getDisplayedChild() - 1);
            getSupportActionBar().setTitle(mViewTitles.get(mDataAccess.getBreadcrum()));
            mViewFlipper.showPrevious();
        }
        else
            finish();
    }

    private void moveToNext(){

        int antal = mViewFlipper.getChildCount();

        // With 4 pages, pages 0 to 2 advance. On page 3 LocationActivity starts and the breadcrumb
        // stays at 3, so the rebuild on return shows the last page again.
        if(mViewFlipper.getDisplayedChild() < antal-1) {
            mDataAccess.setBreadcrum(mViewFlipper.getDisplayedChild() + 1);
            getSupportActionBar().setTitle(mViewTitles.get(mDataAccess.getBreadcrum()));
            mViewFlipper.showNext();
        }
        else {
            Utils.log("show map");
            Intent intent = new Intent(getBaseContext(), LocationActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Utils.log("onResume()");
        final UserInfo ui = mDataAccess.getUser();
        if(ui != null) {
            // Reports from Crashlytics are tagged with the stored user's code, name and email only
            // when a user exists.
            Crashlytics.setUserIdentifier(ui.Code);
            Crashlytics.setUserName(ui.FirstName+" "+ui.LastName);
            Crashlytics.setUserEmail(ui.Email);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("dk.evbefen.borgertip.HANDLE_IMAGE_OK");
        filter.addAction("dk.evbefen.borgertip.HANDLE_IMAGE_FAILED");
        registerReceiver(mReceiver, filter);

        if(!GlobalState.HasJustSubmitted) {
            FeatureInfo feature = mDataAccess.getSelectedFeature();

            mViewFlipper.removeAllViews();
            GlobalState.CurrentRequiredMessages.clear();

            for (final AttributeInfo ai : feature.Attributes) {

                switch (ai.Type) {
                    case "text":
                        final RelativeLayout rowLayout = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.attribute_text, mViewFlipper, false);

                        // The check runs before addView, so getChildCount is this page's index;
                        // the third page built is stored under key 2. An empty stored value means
                        // nothing has been entered yet.
                        if(ai.Required.equals("required") && mDataAccess.getAttributeValue(ai.AttributeId).equals(""))
                            GlobalState.CurrentRequiredMessages.put(mViewFlipper.getChildCount(), getString(R.string.required_attribute).replace("{ATTNAME}", ai.Name));

                        if(mSubjectPrefix.equals(""))
                            mViewTitles.put(mViewFlipper.getChildCount(), "Angiv " + ai.Name.toLowerCase() );
                        else
                            mViewTitles.put(mViewFlipper.getChildCount(), mSubjectPrefix + " " + ai.Name.toLowerCase());


                        final EditText et = (EditText) rowLayout.findViewById(R.id.edit_input);

                        et.requestFocus();

                        String val = mDataAccess.getAttributeValue(ai.AttributeId);

                        // The stored text is restored before the watcher is attached, so this
                        // setText neither writes back to DataAccess nor changes the required
                        // messages.
                        if (!val.equals("")) {
                            et.setText(val);
                        }

                        et.addTextChangedListener(new TextWatcher() {

                            public void afterTextChanged(Editable s) {

                                // Every edit stores the whole current text at once, including the
                                // empty string when the field is cleared.
                                mDataAccess.addAttributeValue(ai.AttributeId, ai.AttributeNameMapped, "", s.toString());

                                // Non-empty text clears the page's required message, and
                                // deleting all of it puts the message back.
                                if(!s.toString().equals("")) {
                                    GlobalState.CurrentRequiredMessages.remove(mViewFlipper.getDisplayedChild());
                                    // The value is also recorded as a Crashlytics key named after
                                    // the attribute.
                                    Crashlytics.setString(ai.Name,s.toString());
                                }
                                else if(ai.Required.equals("required"))
                                    GlobalState.CurrentRequiredMessages.put(mViewFlipper.getDisplayedChild(), getString(R.string.required_attribute).replace("{ATTNAME}", ai.Name));
                            }

                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }
                        });

                        et.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                            public void onFocusChange(View v,boolean hasFocus) {
                                // The soft keyboard follows focus: it is shown when the field
                                // gains focus and hidden when it loses it.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (hasFocus) {
                                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                                }
                                else {
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                }
                            }
                        });

                        mViewFlipper.addView(rowLayout);

                        break;

                    case "date":
                        final RelativeLayout rowLayout2 = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.attribute_date, mViewFlipper, false);

                        // As with text pages, the page index is taken from the child count before
                        // this page is added.
                        if(ai.Required.equals("required") && mDataAccess.getAttributeValue(ai.AttributeId).equals(""))
                                GlobalState.CurrentRequiredMessages.put(mViewFlipper.getChildCount(), getString(R.string.required_attribute).replace("{ATTNAME}", ai.Name));

                        if(mSubjectPrefix.equals(""))
                            mViewTitles.put(mViewFlipper.getChildCount(), "Angiv " + ai.Name.toLowerCase());
                        else
                            mViewTitles.put(mViewFlipper.getChildCount(), mSubjectPrefix + " " + ai.Name.toLowerCase());

                        FrameLayout container = (FrameLayout) rowLayout2.findViewById(R.id.fab_date);
                        // Each date page gets its own add and remove buttons in its own
                        // containers. Building them reassigns the shared fields to this page.
                        mFabDateAdd = new FloatingActionButton.Builder(this,container)
                                .withDrawable(getResources().getDrawable(R.drawable.ic_today_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 16, 16, 0)
                                .create();

                        FrameLayout container2 = (FrameLayout) rowLayout2.findViewById(R.id.fab_remove);
                        mFabDateRemove = new FloatingActionButton.Builder(this,container2)
                                .withDrawable(getResources().getDrawable(R.drawable.ic_delete_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 16, 16, 0)
                                .create();

                        final TextView tvd = (TextView) rowLayout2.findViewById(R.id.text_the_date);
                        tvd.setId(ai.AttributeId);
                        // Shows the stored date, or nothing when none is stored.
                        tvd.setText(mDataAccess.getAttributeValue(ai.AttributeId));

                        mFabDateAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The dialog opens on today's date.
                                Calendar c = Calendar.getInstance();
                                int y = c.get(Calendar.YEAR);
                                int m = c.get(Calendar.MONTH);
                                int d = c.get(Calendar.DAY_OF_MONTH);

                                DatePickerDialog.OnDateSetListener onDateSetListener= new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                        // DatePicker months are zero-based, so 1 is added. Day and
                                        // month are then padded to two digits; day 5 with
                                        // monthOfYear 2 gives "05-03-" followed by the year.
                                        int current_m = monthOfYear + 1;
                                        String _curd;
                                        String _curm;

                                        if (dayOfMonth < 10)
                                            _curd = "0" + dayOfMonth;
                                        else
                                            _curd = dayOfMonth + "";

                                        if (current_m < 10)
                                            _curm = "0" + current_m;
                                        else
                                            _curm = current_m + "";

                                        String date = _curd + "-" + _curm + "-" + year;
                                        tvd.setText(date);
                                        // Another date page may have been built later and now own
                                        // the shared fields, so they are pointed back at this
                                        // page's buttons before the add button is hidden and the
                                        // remove button shown.
                                        selectDatePage(rowLayout2);
                                        manageDateFabVisibility(false);

                                        // The built string is never empty, so choosing a date
                                        // always clears the required message of the displayed
                                        // page.
                                        if(!date.equals("")) {
                                            GlobalState.CurrentRequiredMessages.remove(mViewFlipper.getDisplayedChild());
                                            Crashlytics.setString(ai.Name,date);
                                        }


                                        mDataAccess.addAttributeValue(ai.AttributeId, ai.AttributeNameMapped, "", date);
                                    }

                                };

                                // initiate the date picker
                                DatePickerDialog dpd = new DatePickerDialog(v.getContext(), onDateSetListener, y, m, d);
                                // ensure you're not allowed to select a future date
                                dpd.getDatePicker().setMaxDate(new Date().getTime());
                                dpd.show();

                            }
                        });

                        mFabDateRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Clearing stores an empty string rather than deleting the value,
                                // and restores the required message when the attribute is
                                // required.
                                mDataAccess.addAttributeValue(ai.AttributeId, ai.AttributeNameMapped, "", "");
                                tvd.setText("");

                                if(ai.Required.equals("required"))
                                    GlobalState.CurrentRequiredMessages.put(mViewFlipper.getDisplayedChild(),getString(R.string.required_attribute).replace("{ATTNAME}",ai.Name));

                                selectDatePage(rowLayout2);
                                manageDateFabVisibility(true);
                            }
                        });

                        // The buttons start from the restored text: add shows when no date is
                        // stored, remove when one is. The fields still belong to this page at this
                        // point.
                        manageDateFabVisibility(tvd.getText().equals(""));
                        mViewFlipper.addView(rowLayout2);

                        break;

                    case "list":
                        final RelativeLayout rowLayout3 = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.attribute_list, mViewFlipper, false);

                        // List pages use the required_attribute_list message, and their title
                        // always uses the select string, whatever the subject prefix is.
                        if(ai.Required.equals("required") && mDataAccess.getAttributeValue(ai.AttributeId).equals(""))
                            GlobalState.CurrentRequiredMessages.put(mViewFlipper.getChildCount(), getString(R.string.required_attribute_list).replace("{ATTNAME}",ai.Name));

                        mViewTitles.put(mViewFlipper.getChildCount(), getString(R.string.select) + " " + ai.Name.toLowerCase());

                        final ArrayList<String> items = new ArrayList<>();
                        ListView listView = (ListView) rowLayout3.findViewById(R.id.list_input);

                        try
                        {
                            // ListValues is read as a JSON array of strings. If parsing fails, the
                            // error is logged and the list keeps the items added before the
                            // failure, which may be none.
                            JSONArray array = new JSONArray(ai.ListValues);

                            for (int i = 0; i < array.length(); i++)
                                items.add(array.getString(i));
                        }
                        catch(Exception ex)
                        {
                            Utils.log("JSON FEJL " + ex.toString());
                        }

                        AttrInfoAdapter adapter = new AttrInfoAdapter(getBaseContext(), items);

                        listView.setAdapter(adapter);

                        adapter.notifyDataSetChanged();

                        String val3 = mDataAccess.getAttributeValue(ai.AttributeId);

                        // Scrolls to the item whose full text equals the stored value. When
                        // several items match, the last one wins.
                        if(!val3.equals("")) {
                            for(int p=0;p<items.size();p++)
                            {
                                if(items.get(p).equals(val3))
                                    listView.setSelection(p);
                            }
                        }

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                                String val = items.get(pos);

                                // Only the text before the first ';' is stored, so an item "x;y"
                                // saves "x".
                                if(val.contains(";"))
                                    val = val.split(";")[0];

                                mDataAccess.addAttributeValue(ai.AttributeId,ai.AttributeNameMapped,"",val);
                                // A choice satisfies the page and advances at once, which on the
                                // last page opens LocationActivity.
                                GlobalState.CurrentRequiredMessages.remove(mViewFlipper.getDisplayedChild());

                                Crashlytics.setString(ai.Name,val);

                                moveToNext();
                            }
                        });

                        mViewFlipper.addView(rowLayout3);

                        break;

                    case "file":
                        final RelativeLayout rowLayout4 = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.attribute_file, mViewFlipper, false);

                        // On file pages the required check waits until it is known whether a file
                        // name is stored.
                        if(mSubjectPrefix.equals(""))
                            mViewTitles.put(mViewFlipper.getChildCount(), "Angiv " + ai.Name.toLowerCase());
                        else
                            mViewTitles.put(mViewFlipper.getChildCount(), mSubjectPrefix + " " + ai.Name.toLowerCase());

                        FrameLayout container2a = (FrameLayout) rowLayout4.findViewById(R.id.fab_capture);
                        mFabImageCapture = new FloatingActionButton.Builder(this,container2a)
                                .withDrawable(getResources().getDrawable(R.drawable.ic_photo_camera_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 16, 16, 0)
                                .create();

                        FrameLayout container2b = (FrameLayout) rowLayout4.findViewById(R.id.fab_gallery);
                        // The gallery button sits 95 below the top so it stacks under the camera
                        // button. The remove button shares the camera button's position and is
                        // shown only when the other two are hidden.
                        mFabImageGallery = new FloatingActionButton.Builder(this,container2b)
                                .withDrawable(getResources().getDrawable(R.drawable.ic_insert_photo_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 95, 16, 0)
                                .create();

                        FrameLayout container2c = (FrameLayout) rowLayout4.findViewById(R.id.fab_remove);
                        mFabImageRemove = new FloatingActionButton.Builder(this,container2c)
                                .withDrawable(getResources().getDrawable(R.drawable.ic_delete_white_24dp))
                                .withButtonColor(getResources().getColor(R.color.primary))
                                .withGravity(Gravity.TOP | Gravity.LEFT)
                                .withMargins(0, 16, 16, 0)
                                .create();


                        mImageView = (ImageView) rowLayout4.findViewById(R.id.image_input);
                        // The image view takes the attribute id so the receiver and the remove
                        // button can find this page's image by id.
                        mImageView.setId(ai.AttributeId);

                        ProgressBar progressBar = (ProgressBar) rowLayout4.findViewById(R.id.progressBar);
                        // The bar's id is the attribute id plus 70000, which is the value
                        // onActivityResult stores in CurrentProgressBarId; attribute 12 gives
                        // 70012. This keeps the spinner visible on the rebuilt page while the
                        // service is still working.
                        progressBar.setId(ai.AttributeId+70000);

                        if(progressBar.getId() == GlobalState.CurrentProgressBarId)
                            progressBar.setVisibility(View.VISIBLE);
                        else
                            progressBar.setVisibility(View.GONE);

                        String filename = mDataAccess.getAttributeValue(ai.AttributeId);

                        if (filename.equals("")) {
                            if(ai.Required.equals("required"))
                                GlobalState.CurrentRequiredMessages.put(mViewFlipper.getChildCount(), getString(R.string.required_attribute).replace("{ATTNAME}",ai.Name));
                        }
                        else {
                            // The page is not laid out yet, so the width is usually 0 and the
                            // screen size is used as the resize target instead.
                            int targetW = mImageView.getWidth();
                            int targetH = mImageView.getHeight();

                            if (mImageView.getWidth() == 0) {
                                DisplayMetrics metrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                targetW = metrics.widthPixels;
                                targetH = metrics.heightPixels;
                            }
                            Picasso.with(this).load(new File(filename)).resize(targetW, targetH).centerInside().into(mImageView);
                        }

                        mFabImageCapture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The target attribute is written synchronously with commit before
                                // leaving the app, because onActivityResult reads it back from
                                // preferences.
                                m_Editor.putInt("ATTRIBUTE_ID", ai.AttributeId);
                                m_Editor.putString("ATTRIBUTE_NAME", ai.AttributeNameMapped);
                                m_Editor.commit();

                                // On Android 6.0 and later a missing storage permission is
                                // requested first. The action then continues in
                                // onRequestPermissionsResult, which uses the request code to know
                                // which one.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    int hasPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSION_IMAGE_CAPTURE);
                                        return;
                                    }
                                }

                                InitializeCamera();
                            }
                        });

                        mFabImageGallery.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                m_Editor.putInt("ATTRIBUTE_ID", ai.AttributeId);
                                m_Editor.putString("ATTRIBUTE_NAME", ai.AttributeNameMapped);
                                m_Editor.commit();

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                 int hasPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                   if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSION_IMAGE_GALLERY);
                                    return;
                                     }
                                }

                                // Opens the picker on external images. Its result arrives in
                                // onActivityResult with code 5757.
                                Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                startActivityForResult(intent,5757);
                            }
                        });

                        mFabImageRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Removing deletes the stored value outright, unlike the date
                                // page, and then repoints the shared fields to this page before
                                // showing the capture buttons and the placeholder.
                                mDataAccess.deleteAttributeValue(ai.AttributeId);
                                if(ai.Required.equals("required"))
                                    GlobalState.CurrentRequiredMessages.put(mViewFlipper.getDisplayedChild(),getString(R.string.required_attribute).replace("{ATTNAME}",ai.Name));
                                selectImagePage((ImageView) rowLayout4.findViewById(ai.AttributeId));
                                manageImageFabVisibility(true);
                            }
                        });

                        // The initial button state follows whether a file is stored, and the
                        // placeholder is drawn only when none is.
                        manageImageFabVisibility(filename.equals(""));
                        mViewFlipper.addView(rowLayout4);
                        break;

                }
            }

            // After the rebuild, the page and title from the breadcrumb are shown, so returning to
            // the activity resumes where the user left off.
            mViewFlipper.setDisplayedChild(mDataAccess.getBreadcrum());

            getSupportActionBar().setTitle(mViewTitles.get(mDataAccess.getBreadcrum()));
        }
        else {
            // After a submission, resuming closes this activity instead of rebuilding the form.
            finish();
        }
    }

    private void InitializeCamera(){
        // The camera writes its image to the file given as EXTRA_OUTPUT, and the result intent
        // carries no path. The path is therefore kept in GlobalState.CurrentPicture for
        // onActivityResult to read under code 5656.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File dir = new File(Environment.getExternalStorageDirectory(),getString(R.string.app_dir));

        // mkdir creates only the last directory level, directly under external storage.
        if(!dir.exists())
        {
            dir.mkdir();
            Utils.log("Directory created " + dir.getAbsolutePath() );
        }
        else
            Utils.log("Directory exists " + dir.getAbsolutePath());

        // Each capture gets a new file named from Utils.getUID() with a .png extension.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_dir) + "/", Utils.getUID() + ".png");

        GlobalState.CurrentPicture = file.getAbsolutePath();

        Uri uri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // start the image capture Intent
        startActivityForResult(intent, 5656);

    }

    /**
     * Handles the results of image processing sent as broadcasts while the activity is resumed. OK
     * hides the pending spinner and, if a value is now stored for the attribute in extra AID,
     * shows it on that attribute's page. FAILED only hides the spinner and leaves the stored value
     * and buttons as they were.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context c, Intent intent){
            if(intent.getAction().equals("dk.evbefen.borgertip.HANDLE_IMAGE_OK")){
                int aid = intent.getIntExtra("AID",-1);
                if(aid > -1){
                    // No bar is found when a later activity result already reset the id to -1.
                    ProgressBar progressBar = (ProgressBar)findViewById(GlobalState.CurrentProgressBarId);
                    if(progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    GlobalState.CurrentProgressBarId = -1;

                    // The receiver shows whatever DataAccess now stores for the attribute, not the
                    // path that was sent.
                    String filename = mDataAccess.getAttributeValue(aid);

                    Utils.log("VAL IS " + filename);

                    if (!filename.equals("")) {

                        // The shared fields are repointed to the page whose image view has this
                        // attribute id, so the load and the button change apply to that page.
                        selectImagePage((ImageView) findViewById(aid));
                        Picasso.with(c).load(new File(filename)).resize(mImageView.getWidth(), mImageView.getHeight()).centerInside().into(mImageView);
                        manageImageFabVisibility(false);

                        // The required message is removed for the displayed page, not looked up by
                        // the attribute.
                        GlobalState.CurrentRequiredMessages.remove(mViewFlipper.getDisplayedChild());
                    }
                }
                else {
                    Utils.log("ID ER " + aid);
                }
            }
            else if(intent.getAction().equals("dk.evbefen.borgertip.HANDLE_IMAGE_FAILED")){
                ProgressBar progressBar = (ProgressBar)findViewById(GlobalState.CurrentProgressBarId);
                if(progressBar != null)
                    progressBar.setVisibility(View.GONE);
                GlobalState.CurrentProgressBarId = -1;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // exception is logged and ignored.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Utils.log(e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The spinner id is reset first, so cancelled or unknown results leave no spinner pending.
        // onActivityResult runs before onResume, so an id set below makes the rebuild show that
        // page's progress bar.
        GlobalState.CurrentProgressBarId = -1;

        if (requestCode == 5656 && resultCode == Activity.RESULT_OK) {

            try{
                // The attribute comes from preferences and the path from CurrentPicture. Both go
                // to the service as ID, MAPPED and PATH, and the path is also recorded in
                // CurrentImagePaths under the attribute id.
                int AID = m_Pref.getInt("ATTRIBUTE_ID", -1);
                String MAPPED = m_Pref.getString("ATTRIBUTE_NAME","");

                GlobalState.CurrentProgressBarId = AID+70000;

                Intent intent = new Intent(getBaseContext(), BorgertipService.class );
                intent.addCategory("dk.evbefen.borgertip.HANDLE_IMAGE");
                GlobalState.CurrentImagePaths.put(AID,GlobalState.CurrentPicture);
                intent.putExtra("PATH", GlobalState.CurrentPicture);
                intent.putExtra("ID", AID);
                intent.putExtra("MAPPED", MAPPED);
                startService(intent);
            }
            catch (Exception e){
                Utils.log(e.toString());
            }

        }
        else if(requestCode == 5757 && resultCode == Activity.RESULT_OK) {
            try
            {
                // A null intent or a path that cannot be resolved lands in the catch, which
                // cancels the spinner and shows a failure toast.
                Uri selectedImage = data.getData();

                int AID = m_Pref.getInt("ATTRIBUTE_ID", -1);
                String MAPPED = m_Pref.getString("ATTRIBUTE_NAME","");

                GlobalState.CurrentProgressBarId = AID+70000;

                Intent intent = new Intent(getBaseContext(), BorgertipService.class );
                intent.addCategory("dk.evbefen.borgertip.HANDLE_IMAGE");

                String path = getPath(selectedImage);

                GlobalState.CurrentImagePaths.put(AID,path);
                intent.putExtra("PATH", path);
                intent.putExtra("ID", AID);
                intent.putExtra("MAPPED", MAPPED);
                startService(intent);
            }
            catch (Exception e){
                Utils.log(e.toString());
                // No image reaches the service, so no spinner is shown for it.
                GlobalState.CurrentProgressBarId = -1;
                Utils.showToast(this, getString(R.string.image_failed));
            }
        } else {
            // cancelled or unknown request
            Utils.log("CANCEL PICTURE");
        }

        // super is called for every request code and result.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Resolves a content Uri to a file path by reading the DATA column of the first row, and
     * closes the cursor in finally. With no cursor it falls back to the Uri's own path, and a null
     * Uri gives null. An empty cursor makes getString throw, which the caller's catch handles.
     */
    private String getPath(Uri uri) {
        String res = null;
        if (uri != null) {

            String[] proj = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);

            if (cursor != null) {

                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                    cursor.moveToFirst();

                    res = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            }
            else
                res = uri.getPath();

        }
        return res;

    }

    private void manageNextFabVisibility(){
        // Hides the next button only when the breadcrumb page has a required message containing
        // "list"; otherwise the button is shown.
        if(GlobalState.CurrentRequiredMessages.containsKey(mDataAccess.getBreadcrum()) && GlobalState.CurrentRequiredMessages.get(mDataAccess.getBreadcrum()).contains("list"))
            mFabNext.setVisibility(View.GONE);
        else
            mFabNext.setVisibility(View.VISIBLE);
    }

    /**
     * Points the date fields at the buttons of the given date page.
     */
    private void selectDatePage(View page){
        // Takes each container's first child as its button.
        mFabDateAdd = (FloatingActionButton) ((ViewGroup) page.findViewById(R.id.fab_date)).getChildAt(0);
        mFabDateRemove = (FloatingActionButton) ((ViewGroup) page.findViewById(R.id.fab_remove)).getChildAt(0);
    }

    /**
     * Points the image fields at the file page that holds the given image view.
     */
    private void selectImagePage(ImageView imageView){
        // The page is taken as the image view's direct parent, so the image view must sit directly
        // in the page layout.
        View page = (View) imageView.getParent();
        mImageView = imageView;
        mFabImageCapture = (FloatingActionButton) ((ViewGroup) page.findViewById(R.id.fab_capture)).getChildAt(0);
        mFabImageGallery = (FloatingActionButton) ((ViewGroup) page.findViewById(R.id.fab_gallery)).getChildAt(0);
        mFabImageRemove = (FloatingActionButton) ((ViewGroup) page.findViewById(R.id.fab_remove)).getChildAt(0);
    }

    /**
     * This works on the fields, which hold the buttons of the date page built last in onResume,
     * or of the page that selectDatePage chose. Add and remove are always opposite: true shows add
     * and hides remove.
     */
    private void manageDateFabVisibility(boolean visible){

        mFabDateAdd.setVisibility(visible ? View.VISIBLE : View.GONE );
        mFabDateRemove.setVisibility(!visible ? View.VISIBLE : View.GONE);
    }

    /**
     * This works on the fields, which hold the image buttons and view of the file page built last,
     * or of the page that selectImagePage chose. When true, the placeholder is drawn at full screen
     * size in place of the image.
     */
    private void manageImageFabVisibility(boolean visible){
        mFabImageCapture.setVisibility(visible ? View.VISIBLE : View.GONE );
        mFabImageGallery.setVisibility(visible ? View.VISIBLE : View.GONE);
        mFabImageRemove.setVisibility(!visible ? View.VISIBLE : View.GONE);

        if(visible) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Picasso.with(this).load(R.drawable.placeholder).resize(metrics.widthPixels, metrics.heightPixels).centerInside().into(mImageView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSION_IMAGE_CAPTURE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    InitializeCamera();
                }
                else {
                    Utils.showToast(this,getString(R.string.permission_reject_message_capture).replace("Borgertip",getString(R.string.app_name)));
                }
                break;
            case REQUEST_CODE_ASK_PERMISSION_IMAGE_GALLERY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent,5757);
                }
                else {
                    Utils.showToast(this,getString(R.string.permission_reject_message_gallery).replace("Borgertip",getString(R.string.app_name)));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
