/*
 * Lets the user edit and save a profile of name, phone, email and a code, plus a help-popup
 * setting. onResume fills the fields from DataAccess. The save button checks email and phone
 * locally, then sends an intent asking BorgertipService to update the profile. A broadcast
 * receiver, registered while the view exists, turns the service's three result actions into alert
 * dialogs. The fields mProgress and mCurrentDialog record which dialog is open, so
 * onSaveInstanceState and onCreateView can reopen it after the fragment is recreated.
 */
package dk.evbefen.borgertip.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.object.UserInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.util.ArrayList;

public class ProfileFragment extends Fragment {
    /**
     * True while the save progress dialog is showing; showProgressDialog sets it, and a validation
     * error or any result broadcast clears it.
     */
    private boolean mProgress = false;
    /**
     * Id of the open alert, using makeDialog's ids, or -1 when no alert is open.
     */
    private int mCurrentDialog = -1;
    private EditText mEditFirstName;
    private EditText mEditLastName;
    private EditText mEditPhone;
    private EditText mEditEmail;
    private EditText mEditCode;
    private CheckBox mCheckHelp;
    private LinearLayout mContainerCode;
    private FloatingActionButton mFabSave;
    private DataAccess mDataAccess;
    private ProgressDialog mProgressDialog;

    private OnFragmentInteractionListener mListener;

    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    /**
     * Shows an alert chosen by id: 0 is a successful update, 1 a failed save, 2 a rejected code, 3
     * an invalid email and 4 a wrong-length phone number. Any other id gives an empty title and
     * message. The id is stored first so a recreated fragment can show the same alert again.
     */
    private void makeDialog(int id) {
        mCurrentDialog = id;
        String title = "";
        String message = "";

        if (id == 0) {
            title = getString(R.string.update_ok);
            message = getString(R.string.update_text);
        } else if (id == 1) {
            title = getString(R.string.error);
            message = getString(R.string.error_text_save);
        } else if (id == 2) {
            title = getString(R.string.error);
            message = getString(R.string.error_text_code);
        } else if (id == 3) {
            title = getString(R.string.error);
            message = getString(R.string.error_text_email);
        } else if (id == 4) {
            title = getString(R.string.error);
            message = getString(R.string.error_text_phone);
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        // Not cancelable, so OK is the only way to close it and the only place mCurrentDialog
        // returns to -1.
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mCurrentDialog = -1;
                dialog.dismiss();
                // Only the success alert leaves the screen, asking MainActivity for the dashboard;
                // error alerts keep the user on the form.
                if (id == 0) {
                    ((MainActivity) getActivity()).showFragment("dashboard");
                }
            }
        });
        alertBuilder.create().show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreateView; for example, rotating while alert 4 is open
        // saves DIALOG=4, and the phone alert is rebuilt.
        outState.putBoolean("PROGRESS", mProgress);
        outState.putInt("DIALOG", mCurrentDialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the fields are reloaded from stored data each time; when no
        // user is stored, the fields keep their current text.
        mCheckHelp.setChecked(mDataAccess.getShowHelpPopups());
        UserInfo ui = mDataAccess.getUser();
        if (ui != null) {
            mEditCode.setText(ui.Code);
            mEditEmail.setText(ui.Email);
            mEditFirstName.setText(ui.FirstName);
            mEditLastName.setText(ui.LastName);
            mEditPhone.setText(ui.Phone);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering a receiver that is not registered throws, so the failure is logged and
        // teardown continues.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Utils.log(e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // The bundle is null on first creation, so a dialog is reopened only after recreation.
        if (savedInstanceState != null) {
            mProgress = savedInstanceState.getBoolean("PROGRESS");
            mCurrentDialog = savedInstanceState.getInt("DIALOG");

            if (mProgress) {
                showProgressDialog(getString(R.string.wait), getString(R.string.save));
            }
            if (mCurrentDialog > -1) {
                makeDialog(mCurrentDialog);
            }
        }

        // Defaults to showing the code field; Boolean.parseBoolean keeps it visible only for a
        // case-insensitive "true", and any other text hides it.
        boolean show_code = true;
        if (getString(R.string.show_code) != null) {
            show_code = Boolean.parseBoolean(getString(R.string.show_code));
        }

        mEditFirstName = (EditText) rootView.findViewById(R.id.edit_first_name);
        mEditLastName = (EditText) rootView.findViewById(R.id.edit_last_name);
        mEditPhone = (EditText) rootView.findViewById(R.id.edit_phone);
        mEditEmail = (EditText) rootView.findViewById(R.id.edit_email);
        mCheckHelp = (CheckBox) rootView.findViewById(R.id.check_help);
        mEditCode = (EditText) rootView.findViewById(R.id.edit_code);
        mContainerCode = (LinearLayout) rootView.findViewById(R.id.container_code);
        mFabSave = new FloatingActionButton
                .Builder(getActivity(),
                (FrameLayout) rootView.findViewById(R.id.fab_save))
                .withDrawable(getResources().getDrawable(R.drawable.ic_save_white_24dp))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();

        // Created here because onResume and the save handler both run after this method and use
        // it.
        mDataAccess = new DataAccess(getActivity().getBaseContext());

        if (!show_code) {
            mContainerCode.setVisibility(View.GONE);
        }

        mFabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog opens before validation, so the error branch below must
                // dismiss it again.
                showProgressDialog(getString(R.string.wait), getString(R.string.save));
                boolean cb = mCheckHelp.isChecked();
                // The help-popup choice is stored at once and is not undone if validation fails or
                // the service reports an error.
                mDataAccess.setShowHelpPopups(cb);

                // Values are trimmed, so a field holding only spaces counts as empty and skips
                // validation.
                String fn = mEditFirstName.getText().toString().trim();
                String ln = mEditLastName.getText().toString().trim();
                String ph = mEditPhone.getText().toString().trim();
                String em = mEditEmail.getText().toString().trim();
                String co = mEditCode.getText().toString().trim();

                ArrayList<Integer> errors = new ArrayList<>();

                // Email is optional: an empty value passes, and a non-empty one must match the
                // platform email pattern.
                if (!em.equals("") && !Patterns.EMAIL_ADDRESS.matcher(em).matches()) {
                    errors.add(3);
                }

                // The required phone length comes from a string resource; if it were 8, "1234567"
                // (7 characters) would add error 4, while an empty phone is skipped.
                if (!ph.equals("")
                        && ph.length() != Integer.parseInt(getString(R.string.phone_number_length))) {
                    errors.add(4);
                }

                // Only the first collected error is shown; email is checked before phone, so with
                // both wrong the list is [3, 4] and the email alert appears.
                if (errors.size() == 0) {
                    Intent intent = new Intent(getActivity().getBaseContext(), BorgertipService.class);
                    // The category marks this as a profile update; the result comes back to
                    // mReceiver as one of the three actions registered below.
                    intent.addCategory("dk.evbefen.borgertip.UPDATE_PROFILE");
                    intent.putExtra("FIRSTNAME", fn);
                    intent.putExtra("LASTNAME", ln);
                    intent.putExtra("PHONE", ph);
                    intent.putExtra("EMAIL", em);
                    intent.putExtra("CODE", co);
                    getActivity().startService(intent);
                } else {
                    // Clearing the flag stops a later recreation from reopening the progress
                    // dialog.
                    mProgress = false;
                    mProgressDialog.dismiss();
                    makeDialog(errors.get(0));
                }
            }
        });

        // Registered as long as the view lives and paired with onDestroyView, so a result sent
        // while the screen is paused still closes the progress dialog.
        IntentFilter filter = new IntentFilter();
        // mReceiver maps each action to an alert: OK to 0, FAILED to 1, CODE_FAILED to 2.
        filter.addAction("dk.evbefen.borgertip.UPDATE_PROFILE_OK");
        filter.addAction("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED");
        filter.addAction("dk.evbefen.borgertip.UPDATE_PROFILE_CODE_FAILED");
        getActivity().registerReceiver(mReceiver, filter);

        return rootView;
    }

    /**
     * Forwards to the host activity only while attached; after onDetach the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener, otherwise attaching fails with a
        // ClassCastException that names the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Ends the wait state for each result broadcast, then shows the matching alert.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mProgressDialog is null until a save starts in this instance; dismiss may throw if
            // its window is gone, so the error is logged and the result is still shown.
            if (mProgressDialog != null) {
                mProgress = false;
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    Utils.log("dialog " + e.toString());
                }
            }
            // On success, the soft keyboard is hidden from the focused view before the alert,
            // whose OK leads to the dashboard.
            if (intent.getAction().equals("dk.evbefen.borgertip.UPDATE_PROFILE_OK")) {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                makeDialog(0);
            } else if (intent.getAction().equals("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED")) {
                makeDialog(1);
            } else if (intent.getAction().equals("dk.evbefen.borgertip.UPDATE_PROFILE_CODE_FAILED")) {
                makeDialog(2);
            }
        }
    };

    /**
     * The flag is set before showing so onSaveInstanceState records the dialog; each call replaces
     * mProgressDialog with a new dialog.
     */
    private void showProgressDialog(String title, String message) {
        mProgress = true;
        mProgressDialog = ProgressDialog.show(getActivity(), title, message);
    }
}
