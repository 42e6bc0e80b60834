/*
 * Lets the user edit and save a profile with name, street, house number, postcode, city, phone and
 * email, all required. onResume fills the fields from DataAccess. The save button checks every
 * field and either reports the first failure, in an alert that also focuses that field, or sends
 * an intent asking BorgertipService to update the profile. A receiver, registered while the view
 * exists, turns the service's result actions into alerts. mProgress and mCurrentDialog are saved,
 * so a recreated fragment reopens whichever dialog was showing.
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
import android.widget.EditText;
import android.widget.FrameLayout;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.object.UserInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.util.ArrayList;

public class ProfileFvstFragment extends Fragment {
    /**
     * True while the save progress dialog is up; showProgressDialog sets it, and a validation
     * error or a result broadcast clears it.
     */
    private boolean mProgress = false;
    /**
     * Id of the open alert, using makeDialog's ids, or -1 when none is open.
     */
    private int mCurrentDialog = -1;
    private EditText mEditFirstName;
    private EditText mEditLastName;
    private EditText mEditStreetName;
    private EditText mEditHouseNo;
    private EditText mEditPostcode;
    private EditText mEditCity;
    private EditText mEditPhone;
    private EditText mEditEmail;
    private EditText mEditCode;
    private FloatingActionButton mFabSave;
    private DataAccess mDataAccess;
    private ProgressDialog mProgressDialog;

    private OnFragmentInteractionListener mListener;

    public static ProfileFvstFragment newInstance(String param1, String param2) {
        ProfileFvstFragment fragment = new ProfileFvstFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFvstFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    /**
     * Shows an alert by id: 0 is success with its own title; 1 and 2 are a failed save and a
     * rejected code; 3 to 10 are errors for first name, last name, street, house number, postcode,
     * city, phone and email, in that order. Every id except 0 keeps the error title, and an id
     * outside 0 to 10 gets an empty message. The id is stored so recreation can show the alert
     * again.
     */
    private void makeDialog(int id) {
        mCurrentDialog = id;
        String title = getString(R.string.error);
        String message = "";

        switch (id) {
            case 0:
                title = getString(R.string.update_ok);
                message = getString(R.string.update_text);
                break;
            case 1:
                message = getString(R.string.error_text_save);
                break;
            case 2:
                message = getString(R.string.error_text_code);
                break;
            case 3:
                message = getString(R.string.error_text_firstname);
                // Moving focus to the failing field lets the user type the correction right after
                // closing the alert.
                mEditFirstName.requestFocus();
                break;
            case 4:
                message = getString(R.string.error_text_lastname);
                mEditLastName.requestFocus();
                break;
            case 5:
                message = getString(R.string.error_text_street);
                mEditStreetName.requestFocus();
                break;
            case 6:
                message = getString(R.string.error_text_housenumber);
                mEditHouseNo.requestFocus();
                break;
            case 7:
                message = getString(R.string.error_text_zipcode);
                mEditPostcode.requestFocus();
                break;
            case 8:
                message = getString(R.string.error_text_city);
                mEditCity.requestFocus();
                break;
            case 9:
                message = getString(R.string.error_text_phone);
                mEditPhone.requestFocus();
                break;
            case 10:
                message = getString(R.string.error_text_email);
                mEditEmail.requestFocus();
                break;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        // Not cancelable, so OK is the only way to close it and the only place mCurrentDialog
        // returns to -1; a saved id would otherwise reopen the alert after recreation.
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mCurrentDialog = -1;
                dialog.dismiss();
                // Only the success alert asks MainActivity for the dashboard; validation alerts
                // leave the user on the form to correct it.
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
        // Read back in onCreateView; for example, rotating while alert 7 is open saves DIALOG=7,
        // and the postcode alert reappears with focus on that field.
        outState.putBoolean("PROGRESS", mProgress);
        outState.putInt("DIALOG", mCurrentDialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the fields are reloaded from stored data each time; if no user
        // is stored, the fields are left as they are.
        UserInfo ui = mDataAccess.getUser();
        if (ui != null) {
            mEditFirstName.setText(ui.FirstName);
            mEditLastName.setText(ui.LastName);
            mEditStreetName.setText(ui.StreetName);
            mEditHouseNo.setText(ui.HouseNo);
            mEditPostcode.setText(ui.Postcode);
            mEditCity.setText(ui.City);
            mEditEmail.setText(ui.Email);
            mEditPhone.setText(ui.Phone);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unregistering a receiver that is not registered throws, so the failure is logged and
            // teardown continues.
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Utils.log(e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_fvst, container, false);

        mEditFirstName = (EditText) rootView.findViewById(R.id.edit_first_name);
        mEditLastName = (EditText) rootView.findViewById(R.id.edit_last_name);
        mEditStreetName = (EditText) rootView.findViewById(R.id.edit_street_name);
        mEditHouseNo = (EditText) rootView.findViewById(R.id.edit_house_no);
        mEditPostcode = (EditText) rootView.findViewById(R.id.edit_district);
        mEditCity = (EditText) rootView.findViewById(R.id.edit_city);
        mEditPhone = (EditText) rootView.findViewById(R.id.edit_phone);
        mEditEmail = (EditText) rootView.findViewById(R.id.edit_email);
        mEditCode = (EditText) rootView.findViewById(R.id.edit_code);

        // Restored only once the fields exist, since makeDialog focuses them.
        if (savedInstanceState != null) {
            // The bundle is null on first creation, so restoring happens only after recreation.
            mProgress = savedInstanceState.getBoolean("PROGRESS");
            mCurrentDialog = savedInstanceState.getInt("DIALOG");

            if (mProgress) {
                showProgressDialog(getString(R.string.wait), getString(R.string.save));
            }
            if (mCurrentDialog > -1) {
                makeDialog(mCurrentDialog);
            }
        }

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

        mFabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog opens before validation, so the error branch below has to
                // dismiss it.
                showProgressDialog(getString(R.string.wait), getString(R.string.save));

                // Values are trimmed, so a field holding only spaces counts as empty and fails its
                // check.
                String firstName = mEditFirstName.getText().toString().trim();
                String lastName = mEditLastName.getText().toString().trim();
                String street = mEditStreetName.getText().toString().trim();
                String houseNo = mEditHouseNo.getText().toString().trim();
                String postCode = mEditPostcode.getText().toString().trim();
                String city = mEditCity.getText().toString().trim();
                String phone = mEditPhone.getText().toString().trim();
                String email = mEditEmail.getText().toString().trim();

                ArrayList<Integer> errors = new ArrayList<>();

                // Every check runs, so the list holds all failures in form order, from 3 up to 10.
                if (firstName.equals("")) {
                    errors.add(3);
                }
                if (lastName.equals("")) {
                    errors.add(4);
                }
                if (street.equals("")) {
                    errors.add(5);
                }
                if (houseNo.equals("")) {
                    errors.add(6);
                }
                // Postcode and phone must have exactly the lengths in their string resources; if
                // post_number_length were 4, "800" would add error 7, and so would an empty
                // postcode.
                if (postCode.length() != Integer.parseInt(getString(R.string.post_number_length))) {
                    errors.add(7);
                }
                if (city.equals("")) {
                    errors.add(8);
                }
                if (phone.length() != Integer.parseInt(getString(R.string.phone_number_length))) {
                    errors.add(9);
                }
                // Email is required too: it must match the platform address pattern.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    errors.add(10);
                }

                // Only the first error is shown; for example, an empty last name and a bad email
                // give [4, 10], so the last-name alert appears and focus moves to that field.
                if (errors.size() == 0) {
                    Intent intent = new Intent(getActivity().getBaseContext(), BorgertipService.class);
                    // The category marks this as a profile update; the result returns to mReceiver
                    // as one of the three actions registered below.
                    intent.addCategory("dk.evbefen.borgertip.UPDATE_PROFILE");
                    intent.putExtra("FIRSTNAME", firstName);
                    intent.putExtra("LASTNAME", lastName);
                    intent.putExtra("STREETNAME", street);
                    intent.putExtra("HOUSENO", houseNo);
                    intent.putExtra("ZIP", postCode);
                    intent.putExtra("CITY", city);
                    intent.putExtra("PHONE", phone);
                    intent.putExtra("EMAIL", email);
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
        // With the listener cleared, onButtonPressed becomes a no-op until the fragment attaches
        // again.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Ends the wait state for every result broadcast, then shows the alert for that action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mProgressDialog is null until a save starts in this instance; dismiss may throw if
            // its window is gone, so the error is logged and the alert is still shown.
            if (mProgressDialog != null) {
                mProgress = false;
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    Utils.log("dialog " + e.toString());
                }
            }
            // On success, the soft keyboard is hidden from the focused view before the alert,
            // whose OK then opens the dashboard.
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
     * The flag is set first so onSaveInstanceState records the dialog; each call replaces
     * mProgressDialog with a new dialog.
     */
    private void showProgressDialog(String title, String message) {
        mProgress = true;
        mProgressDialog = ProgressDialog.show(getActivity(), title, message);
    }
}
