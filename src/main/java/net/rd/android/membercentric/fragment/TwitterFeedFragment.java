/*
 * Shows a list of tweets fetched from a URL given in the fragment arguments, with an optional
 * sponsorship header above the list. getTweets parses the URL and starts GetTweetsTask on the
 * thread pool. The task's onPostExecute stores the result in tweets and calls setUpView, which
 * binds TwitterFeedAdapter or shows the empty message. onPause cancels an unfinished load and
 * remembers whether it was modal, and onResume restarts it the same way.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Tweet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TwitterFeedFragment extends BaseFragment {

    private static final String TAG = "TwitterFeedFragment";
    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;
    private GetTweetsTask getTweetsTask;
    /**
     * Set when onPause cancels an unfinished load. reloadAsModal keeps that load's asModal so the
     * restart matches it.
     */
    private boolean reloadOnResume = false;
    private boolean reloadAsModal = false;
    /**
     * The feed address from the "URL" argument, parsed again on every getTweets call.
     */
    String intentUrl;
    String intentName;

    /**
     * Starts empty and is replaced by each successful response.
     */
    private ArrayList<Tweet> tweets = new ArrayList<Tweet>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Read the fragment arguments
        intentUrl = getArguments().getString("URL");
        intentName = getArguments().getString("Name");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Organization currentOrg = getApplicationManager().getSelectedOrg();

        // Without a selected organization or a parent container, a blank View is returned and
        // nothing loads.
        if (currentOrg == null | container == null) {
            return new View(getActivity());
        }

        View rootView = inflater.inflate(R.layout.twitter_feed_activity, container, false);
        ptrLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.ptr_layout);
        listView = (ListView)rootView.findViewById(R.id.twitterFeedListView);
        noItems = (TextView)rootView.findViewById(R.id.twitterFeedNoItems);
        // setUpView also switches the empty view directly.
        listView.setEmptyView(noItems);

        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getTweets(false);
            }
        });
        ptrLayout.setColorSchemeColors(currentOrg.getMainColor());

        // Inject the sponsorship ad header view
        FrameLayout ad = super.configureSponsorship(inflater, currentOrg, null);
        if (ad != null) {
            listView.addHeaderView(ad);
        }

        // The first load is modal and shows the loading dialog.
        getTweets(true);

        return rootView;
    }

    @Override
    public void onPause() {
        // A load still running is cancelled here; its dialog and spinner are cleared, and onResume
        // starts it again.
        if (getTweetsTask != null && getTweetsTask.getStatus() != AsyncTask.Status.FINISHED) {
            reloadOnResume = true;
            // asModal is read before cancelTasks clears getTweetsTask.
            reloadAsModal = getTweetsTask.asModal;
            LoadingDialog dialog = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }
        cancelTasks();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reloadOnResume) {
            reloadOnResume = false;
            getTweets(reloadAsModal);
        }
    }

    @Override
    public void setUpView() {
        if (getActivity() == null) {
            return;
        }

        // A null tweets list, for example from null response data, goes to the empty branch.
        if (tweets != null && !tweets.isEmpty()) {
            listView.setAdapter(new TwitterFeedAdapter(getActivity(), R.layout.twitter_feed_list_item, tweets, getApplicationManager().getSelectedOrg()));
            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        } else { // No results
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

    }


    /**
     * Each call starts a new task and overwrites getTweetsTask, whether or not a load is already
     * running.
     */
    private void getTweets(boolean asModal) {
        if (getActivity() == null) { return; }

        URL url = null;
        try {
            // A null or unparsable URL is logged, and no request is made.
            url = new URL(intentUrl);
        } catch (Exception e) {
           Log.e(TAG, "Unable to parse URL: " + intentUrl);
           return;
        }

        getTweetsTask = new GetTweetsTask(getActivity(), asModal);
        GetTweetsTask.Args args = getTweetsTask.new Args(url);
        getTweetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Fetches the feed off the main thread and hands the list back through the fragment's tweets
     * field.
     */
    public class GetTweetsTask extends AsyncTask<GetTweetsTask.Args, Void, NetworkResponse> {

        private Context context;
        private boolean asModal = true;

        public GetTweetsTask(Context context, boolean asModal) {
            super();
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show the loading dialog when running modally
            if (getActivity() != null && asModal) {
                LoadingDialog newFragment = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                // The dialog is tagged "LoadingDialog" so that onPostExecute and onPause can find
                // and remove it.
                newFragment.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // Only the first Args is read, on a background thread.
            return NetworkManager.getInstance().getTweets(context, args.url);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);
            // If the fragment is detached, the result is discarded.
            if (getActivity() == null) {
                return;
            }

            // Remove loading dialog if shown
            LoadingDialog dialog = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }

            // Check result
            if (networkResponse.success) {
                // Load the list content
                try {
                    // If the cast fails, the assignment never happens, so tweets keeps the
                    // previous list and setUpView redraws it.
                    tweets = (ArrayList<Tweet>) networkResponse.data;
                    setUpView();
                } catch (Exception e) {
                    setUpView();
                }
            } else { // Otherwise some other error happened
                // A failure leaves tweets unchanged, so any earlier results stay on screen.
                Log.e(TAG, "GetTweetsTask failed: " + networkResponse.message);
                setUpView();
            }
            // Stops the pull-to-refresh spinner on every attached path.
            ptrLayout.setRefreshing(false);
        }
        protected class Args {
            public URL url;
            public Args(URL url) {
                this.url = url;
            }
        }
    }

    /**
     * Each row shows the posting time as a title in the main color and the message body with links
     * in the highlight color.
     */
    private class TwitterFeedAdapter extends ArrayAdapter<Tweet> {
        private int resource;
        private Organization org;


        public TwitterFeedAdapter(Context context, int resource, ArrayList<Tweet> objects, Organization org) {
            super(context, resource, objects);
            this.resource = resource;
            this.org = org;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Tweet item = getItem(position);

            LinearLayout linearLayout;
            // Recycled rows are cast back, so they must be LinearLayouts built here.
            if (convertView == null) {
                linearLayout = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, linearLayout, true);
            } else {
                linearLayout = (LinearLayout)convertView;
            }

            // Sub elements
            TextView title = (TextView)linearLayout.findViewById(R.id.tweetTitle);
            TextView body = (TextView)linearLayout.findViewById(R.id.tweetBody);

            // Apply colors
            body.setLinkTextColor(org.getHlColor());

            // Apply content
            DateTime postDate = new DateTime(item.getPostedAt(), DateTimeZone.getDefault());
            title.setText(postDate.toString("MMM d 'at' h:mm a"));
            title.setTextColor(org.getMainColor());
            body.setText(item.getMessage());

            return linearLayout;
        }
    }


    /**
     * cancel(true) may interrupt the request. Clearing the field lets onPause tell that no task is
     * pending.
     */
    protected void cancelTasks() {
        if (getTweetsTask != null) {
            getTweetsTask.cancel(true);
            getTweetsTask = null;
        }
    }

}
