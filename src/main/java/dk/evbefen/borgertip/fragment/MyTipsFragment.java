/*
 * Lists the user's submitted tips, read from DataAccess.getTips, through a TipAdapter bound to
 * mItems. A refresh comes from the sync button, a swipe, or onResume when the cache time is older
 * than 5000 ms. It registers mReceiver for the OK and FAILED broadcasts and starts
 * BorgertipService with the GET_TIPS category. An OK broadcast reloads the list from DataAccess,
 * while FAILED only stops the spinner and shows a toast. The receiver is registered on each
 * refresh and removed in onPause. Tapping a row stores its TipId in GlobalState.CurrentTipId and
 * opens TipDetailActivity.
 */
package dk.evbefen.borgertip.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.activity.TipDetailActivity;
import dk.evbefen.borgertip.adapter.TipAdapter;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MyTipsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MyTipsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class MyTipsFragment extends Fragment 
{
	public interface OnFragmentInteractionListener 
	{
		public void onFragmentInteraction(Uri uri);
	}

	private ProgressDialog mProgressDialog;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView mTitle;
	private FloatingActionButton mFabSync;
	private ListView mListTips;
	/**
	 * The same list instance is passed to the adapter. Replacing this reference instead of
	 * changing it in place would leave the adapter showing stale data.
	 */
	private ArrayList<TipInfo> mItems = new ArrayList<TipInfo>();

	private OnFragmentInteractionListener mListener;
	private TipAdapter mAdapter;
	private DataAccess mDataAccess;

	/**
	 * Both parameters are ignored, and the fragment always gets an empty argument Bundle.
	 */
	public static MyTipsFragment newInstance(String param1, String param2) 
	{
		MyTipsFragment fragment = new MyTipsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		return fragment;
	}

	public MyTipsFragment() 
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
		View rootView = inflater.inflate(R.layout.fragment_my_tips, container, false);

		mDataAccess = new DataAccess(getActivity().getBaseContext());

		mTitle = (TextView)rootView.findViewById(R.id.text_help_title);
		mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_list_tip);
		mListTips = (ListView)rootView.findViewById(R.id.list_tips);

		mAdapter = new TipAdapter(getActivity().getBaseContext(), mItems); 
		mListTips.setAdapter(mAdapter);

		mFabSync = new FloatingActionButton.Builder(getActivity(), 
				(FrameLayout) rootView.findViewById(R.id.fab_sync))
				.withDrawable(getResources().getDrawable(R.drawable.ic_sync_white_24dp))
				.withButtonColor(getResources().getColor(R.color.accent))
				.withGravity(Gravity.BOTTOM | Gravity.RIGHT)
				.withMargins(0, 0, 16, 16)
				.create();

		mListTips.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos,	long id) 
			{
				// pos indexes mItems directly, which matches the adapter because both share the
				// same list.
				TipInfo ti = mItems.get(pos);
				GlobalState.CurrentTipId = ti.TipId;

				Intent intent = new Intent(view.getContext(), TipDetailActivity.class);
				startActivity(intent);
			}
		});	

		mFabSync.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				RefreshList();
			}
		});		

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{				
			public void onRefresh() 
			{
				RefreshList();
			}
		});	

		return rootView;
	}

	private void RefreshList()
	{
		// The spinner is turned on for every refresh source, including the button and onResume.
		// Only loadTips or a FAILED broadcast turns it off again.
		mSwipeRefreshLayout.setRefreshing(true);

		IntentFilter filter = new IntentFilter();
		filter.addAction("dk.evbefen.borgertip.GET_TIPS_OK");
		filter.addAction("dk.evbefen.borgertip.GET_TIPS_FAILED");
		// Registered on the activity, so onPause must unregister it on the same activity.
		getActivity().registerReceiver(mReceiver, filter);

		Intent intent = new Intent(getActivity().getBaseContext(), BorgertipService.class);
		// The category, not an action, tells the service which request to run. The result comes
		// back only as one of the two broadcasts registered above.
		intent.addCategory("dk.evbefen.borgertip.GET_TIPS");
		getActivity().startService(intent);
	}

	public void onResume()
	{
		super.onResume();

		//Check cache
		long msek = mDataAccess.getCacheTime();
		long now = Calendar.getInstance().getTimeInMillis();
		// Refetches when no cache time is stored (0) or the last request is over 5000 ms old. With
		// cache time T, resuming at T+3000 shows the stored tips and at T+6000 refetches.
		if (msek == 0 || msek + 5000 < now)  
		{
			//5sek gammel cache --> hent
			msek = Calendar.getInstance().getTimeInMillis();
			mDataAccess.setCacheTime(msek);
			RefreshList();
		}		
		else
		{
			loadTips();
		}
	}

	public void onPause()
	{
		super.onPause();

		// Unregistering a receiver that was never registered throws, for example when the fragment
		// pauses without having refreshed. The exception is logged and ignored.
		try
		{
			//Clean
			getActivity().unregisterReceiver(mReceiver);
		}
		catch(Exception e)
		{
			Utils.log(e.toString());
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			// Dismiss failures are logged so that the broadcast is still handled below.
			if (mProgressDialog != null)
			{
				try
				{
					mProgressDialog.dismiss();
				}
				catch(Exception e)
				{
					Utils.log("dialog " + e.toString());
				}
			}

			if (intent.getAction().equals("dk.evbefen.borgertip.GET_TIPS_OK")) 
			{
				loadTips();
			} 
			else if (intent.getAction().equals("dk.evbefen.borgertip.GET_TIPS_FAILED")) 
			{
				// On failure, the list keeps whatever items it showed before.
				mSwipeRefreshLayout.setRefreshing(false);
				Utils.showToast(getActivity(), getString(R.string.error_update_tips));
			}
		}
	};

	private void loadTips()
	{	
		ArrayList<TipInfo> tips = mDataAccess.getTips();

		// The shared list is cleared and refilled in place, then the adapter is notified, so the
		// ListView redraws from the new contents.
		mItems.clear();

		for(TipInfo ti: tips)
		{
			mItems.add(ti);
		}

		mAdapter.notifyDataSetChanged();

		// An empty result switches to the alternate title text. For example, zero stored tips
		// shows my_tips_page_title_alt.
		if(mItems.size() == 0)
			mTitle.setText(R.string.my_tips_page_title_alt);
		else
			mTitle.setText(R.string.my_tips_page_title);


		mSwipeRefreshLayout.setRefreshing(false);
	}

	private void showProgressDialog(String title, String message)
	{
		// The dialog is kept so that the receiver can dismiss it when a result broadcast arrives.
		mProgressDialog = ProgressDialog.show(getActivity(), title, 
				message);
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
