package dk.evbefen.borgertip.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.adapter.RssAdapter;
import dk.evbefen.borgertip.rss.RssItem;
import dk.evbefen.borgertip.rss.RssReader;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link dk.evbefen.borgertip.fragment.RssFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RssFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RssFragment extends Fragment
{
    //// Fields
    private FloatingActionButton mFabSync;
    private RssAdapter mAdapter;
    private ArrayList<RssItem> mItems=new ArrayList<>();
    private ListView mList;
    private ProgressDialog mProgressDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private OnFragmentInteractionListener mListener;
    private TextView mTitle;
    ////

    ////
    public RssFragment()
    {
        // Required empty public constructor
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RssFragment.
     */
    public static RssFragment newInstance(String param1, String param2)
    {
        RssFragment fragment = new RssFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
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
        // Inflate the layout for this fragment
        View rootView=inflater.inflate(R.layout.fragment_my_tips, container, false);

        mTitle=(TextView)rootView.findViewById(R.id.text_help_title);

        //// Swipe refresh
        mSwipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_list_tip);
        ////

        //// List
        mList=(ListView)rootView.findViewById(R.id.list_tips);
        // The adapter wraps mItems itself, so refilling that list and calling notifyDataSetChanged
        // is what updates the screen.
        mAdapter=new RssAdapter<>(getActivity().getBaseContext(), mItems);
        mList.setAdapter(mAdapter);
        ////

        //// Rss sync fab
        mFabSync=new FloatingActionButton.Builder(getActivity(), (FrameLayout)rootView.findViewById(R.id.fab_sync))
                .withDrawable(getResources().getDrawable(R.drawable.ic_sync_white_24dp))
                .withButtonColor(getResources().getColor(R.color.accent))
                .withGravity(Gravity.BOTTOM|Gravity.RIGHT)
                .withMargins(0, 0, 16, 16)
                .create();
        ////

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // pos indexes mItems directly because the adapter is backed by this same list.
                RssItem rssi=mItems.get(pos);

                String link=rssi.getLink();

                if(link.equals("")==false&&(link.contains("http://")||link.contains("https://")))
                {
                    Intent browserIntent=new Intent(Intent.ACTION_VIEW, Uri
                            .parse(rssi.getLink()));
                    startActivity(browserIntent);
                }
                else
                {
                    Utils.showToast(getActivity(), "Ugyldig link:\n"+link);
                }
            }
        });

        // OnClick
        mFabSync.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The sync button and the swipe gesture share one refresh path.
                RefreshList();
            }
        });

        // OnRefresh
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                RefreshList();
            }
        });

        return rootView;
    }

    /**
     * Starts the spinner first; the background task is what turns it off again.
     */
    private void RefreshList()
    {
        // Show swipe refresh icon

        mSwipeRefreshLayout.setRefreshing(true);

        // Get rss content
        new GetRssFeedLocal().execute(getString(R.string.rss_feed_address));
    }

    /**
     * on resume
     */
    @Override
    public void onResume()
    {
        super.onResume();

        //// on resume
        RefreshList();
        ////
    }

    /**
     * on pause
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Show progress dialog
     *
     * @param title
     * @param message
     */
    private void showProgressDialog(String title, String message)
    {
        mProgressDialog=ProgressDialog.show(getActivity(), title, message);
    }

    public void onButtonPressed(Uri uri)
    {
        if(mListener!=null)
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
            // A host that doesn't implement the listener fails here, at attach time, rather than
            // at first use.
            mListener=(OnFragmentInteractionListener)activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener=null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     */
    public interface OnFragmentInteractionListener
    {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Async get rss data
     */
    private class GetRssFeedLocal extends AsyncTask<String, Void, Void>
    {
        // Filled in the background and handed to mItems on the main thread, which the list reads.
        private ArrayList<RssItem> mNewItems=new ArrayList<>();

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                // Rss reader
                RssReader rssReader=new RssReader(params[0]);

                // Get items
                for(RssItem item : rssReader.getItems())
                {
                    mNewItems.add(item);
                }
            }
            catch(Exception e)
            {
                // On any failure the error is only logged; the list keeps whatever was added
                // before it failed, possibly nothing.
                Utils.log(e+"");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // The list is refilled in place because the adapter holds this exact instance.
            mItems.clear();
            mItems.addAll(mNewItems);

            // Refresh adapter
            mAdapter.notifyDataSetChanged();

            // Hide swipe refresh icon
            mSwipeRefreshLayout.setRefreshing(false);

            ////
            if(mItems.size()==0)
            {
                mTitle.setText(R.string.rss_page_title_alt);
            }
            else
            {
                mTitle.setText(R.string.rss_page_title);
            }
            ////
        }
    }
}
