package dk.evbefen.borgertip.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.object.CustomerInfo;

/**
 * The Info tab: shows the stored customer's Link in a WebView.
 * Activities that contain this fragment must implement the
 * {@link InfoFragment.OnFragmentInteractionListener} interface.
 */
public class InfoFragment extends Fragment 
{
	public interface OnFragmentInteractionListener 
	{
		public void onFragmentInteraction(Uri uri);
	}

	private OnFragmentInteractionListener mListener;
	private WebView mWebInfo;

	public InfoFragment() 
	{
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_info, container, false);

		mWebInfo = (WebView)rootView.findViewById(R.id.web_info);
		// Links on the page open in this view, not in a browser.
		mWebInfo.setWebViewClient(new WebViewClient());
		mWebInfo.getSettings().setJavaScriptEnabled(true);

		// The customer info is stored by the service at start-up; without it the page stays empty.
		CustomerInfo ci = new DataAccess(getActivity().getBaseContext()).getCustomerInfo();
		if (ci != null)
		{
			mWebInfo.loadUrl(ci.Link);
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		try 
		{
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
