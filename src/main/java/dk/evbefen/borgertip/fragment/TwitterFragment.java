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

import dk.evbefen.borgertip.R;

/**
 * The Twitter tab: shows the customer's Twitter page (twitter_url) in a WebView.
 * Activities that contain this fragment must implement the
 * {@link TwitterFragment.OnFragmentInteractionListener} interface.
 */
public class TwitterFragment extends Fragment 
{
	public interface OnFragmentInteractionListener 
	{
		public void onFragmentInteraction(Uri uri);
	}

	private OnFragmentInteractionListener mListener;
	private WebView mWebTwitter;

	public TwitterFragment() 
	{
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_twitter, container, false);

		mWebTwitter = (WebView)rootView.findViewById(R.id.web_twitter);
		// The page needs JavaScript, and its links open in this view, not in a browser.
		mWebTwitter.setWebViewClient(new WebViewClient());
		mWebTwitter.getSettings().setJavaScriptEnabled(true);
		mWebTwitter.loadUrl(getString(R.string.twitter_url));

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
