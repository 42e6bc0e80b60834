/*
 * Shows one large centred floating button that starts reporting a new tip. Its click handler picks
 * a route. It checks the app adaptation and the user's profile, and sends an incomplete FVST or
 * Lolland profile to a blocking dialog that opens the "profile" fragment. Otherwise it goes to
 * CategoryActivity, TipActivity or CreateTipActivity, based on a resource flag and the number of
 * features. makeDialog builds every dialog this fragment shows, chosen by a case number. The host
 * activity must implement OnFragmentInteractionListener, and the profile dialogs also cast it to
 * MainActivity.
 */
package dk.evbefen.borgertip.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.activity.CategoryActivity;
import dk.evbefen.borgertip.activity.CreateTipActivity;
import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.activity.TipActivity;
import dk.evbefen.borgertip.object.AppAdaptation;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.UserInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DashboardFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DashboardFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class DashboardFragment extends Fragment 
{
	public interface OnFragmentInteractionListener 
	{
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * Set in onAttach and cleared in onDetach, so it is only non-null while the fragment is
	 * attached.
	 */
	private OnFragmentInteractionListener mListener;

	private FloatingActionButton mFabCreate;
	private DataAccess mDataAccess;
	private LocationManager mLocationManager;

	/**
	 * Both parameters are ignored, and the fragment always gets an empty argument Bundle.
	 */
	public static DashboardFragment newInstance(String param1, String param2) 
	{
		DashboardFragment fragment = new DashboardFragment();
		
		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		return fragment;
	}

	public DashboardFragment() 
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null) 
		{

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
		// Created with each new view. The click handler below depends on this instance.
		mDataAccess = new DataAccess(getActivity().getBaseContext());
		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		mFabCreate = new FloatingActionButton.Builder(getActivity(), 
				(FrameLayout) rootView.findViewById(R.id.fab_create))
				.withDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp))
				.withButtonColor(getResources().getColor(R.color.accent))
				.withGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
				.withButtonSize(100)
				.withMargins(0, 0, 0, 0)
				.create();

		mFabCreate.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Cleared on every press before any routing, whichever branch is taken.
				GlobalState.HasJustSubmitted = false;
				// Features for the selected data dictionary are fetched up front. Only the
				// single-feature branch uses them.
				ArrayList<FeatureInfo> features = mDataAccess.getFeatures(mDataAccess.getSelectedDataDictionary());
				
				// The profile check is applied only for the FVST and Lolland adaptations. Every
				// other adaptation goes straight to the routing below.
				if (AppAdaptation.getAdaptation(getString(R.string.app_dir)) == AppAdaptation.FVST 
					&& userProfileIncomplete(mDataAccess.getUser()))
				{
					makeDialog(2);
				}
				else if (AppAdaptation.getAdaptation(getString(R.string.app_dir)) == AppAdaptation.Lolland 
						&& userProfileIncomplete(mDataAccess.getUser()))
				{
					makeDialog(3);						
				}
				else 
				{
					// parseBoolean is true only for the text "true", in any letter case. Any other
					// resource value falls through to the feature-count routing.
					boolean use_categories = Boolean.parseBoolean(getString(R.string.use_categories));

					if (use_categories)
					{
						Intent intent = new Intent(v.getContext(), CategoryActivity.class);
						startActivity(intent);				
					}
					else if (features.size() == 1)
					{
						FeatureInfo f = features.get(0);

						mDataAccess.setBreadcrum(0);
						mDataAccess.deleteAttributeValues();
						mDataAccess.setSelectedFeature(f.FeatureId);

						Intent intent = new Intent(v.getContext(), TipActivity.class);
						startActivity(intent);			
					}
					else
					{
						Intent intent = new Intent(v.getContext(), CreateTipActivity.class);
						startActivity(intent);			
					}	
				}
			}
			// Incomplete means there is no stored user, or the first name, last name or phone is
			// null or empty. For example, a user with both names but an empty phone counts as
			// incomplete.
			private boolean userProfileIncomplete(UserInfo user)
			{
				return user == null || user.FirstName == null 
						|| user.FirstName.length() == 0 || user.LastName == null 
						|| user.LastName.length() == 0 || user.Phone == null 
						|| user.Phone.length() == 0;
			}
		});

		// Runs on every view creation, so on devices below API 9 the warning shows each time the
		// dashboard is built.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			makeDialog(1);

		return rootView;
	}

	/**
	 * Case 1 warns about an old Android version. Cases 2 and 3 report an incomplete profile with
	 * FVST or Lolland wording. All three dialogs are not cancelable, so the OK button is the only
	 * way to close them.
	 */
	private void makeDialog(int dialog_case)
	{
		AlertDialog dialog;
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		switch(dialog_case)
		{
			case 1:
				alertBuilder.setTitle("Vigtigt!");
				alertBuilder.setMessage("Vi kan se at din telefon anvender en æ" +
						"ldre version end Android 2.3, du vil derfor måske opleve problemer med indberetningen.");
				alertBuilder.setCancelable(false);
				alertBuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
					}
				});
				break;
			case 2: //Tilfaeldet profilen er ufuldstaendig
				alertBuilder.setTitle(getString(R.string.profile_incomplete_title));
				alertBuilder.setMessage(getString(R.string.profile_incomplete_text_fvst));
				alertBuilder.setCancelable(false);
				alertBuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();

						((MainActivity) getActivity()).showFragment("profile");
					}
				});
				break;
			case 3: 
				alertBuilder.setTitle(getString(R.string.profile_incomplete_title));
				alertBuilder.setMessage(getString(R.string.profile_incomplete_text_lollandforsyning));
				alertBuilder.setCancelable(false);
				alertBuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();

						((MainActivity) getActivity()).showFragment("profile");
					}
				});
				break;
		}
		dialog = alertBuilder.create();			
		dialog.show();		
	}


	public void onButtonPressed(Uri uri) 
	{
		// Forwards the Uri only while a listener is attached; otherwise the call does nothing.
		if (mListener != null) 
		{
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		try 
		{
			// Turns a host that lacks the interface into a ClassCastException with a readable
			// message, thrown as soon as the fragment attaches.
			mListener = (OnFragmentInteractionListener) activity;
		} 
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
		mListener = null;
	}
}
