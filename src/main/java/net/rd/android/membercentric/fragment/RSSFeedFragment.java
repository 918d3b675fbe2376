/*
 * Loads an RSS feed from the URL in the fragment arguments, lists its articles and opens the
 * detail screen for a tapped one. onCreateView wires the list, pull-to-refresh and an optional
 * sponsorship header, then starts a modal load. GetArticlesTask fetches the feed on a background
 * thread and, back on the UI thread, removes the loading dialog, replaces rssItems and calls
 * setUpView. setUpView hands the list to the application manager, and the detail screens index
 * into it. onPause cancels an unfinished load and records how it was shown, and onResume starts it
 * again the same way.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pkmmte.pkrss.Article;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.RSSDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.EllipsizingTextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jsoup.Jsoup;

public class RSSFeedFragment extends BaseFragment {

    private static final String TAG = "RSSFeedFragment";

    private SwipeRefreshLayout ptrLayout;
    private TextView noItems;
    private ListView listView;
    /**
     * Replaced wholesale by each successful load; setUpView hands this same list to the
     * application manager, so the index sent to RSSDetailActivity refers to its order.
     */
    private ArrayList<Article> rssItems = new ArrayList<>();
    /**
     * Most recently started load; cancelTasks nulls it.
     */
    private GetArticlesTask getArticlesTask;
    /**
     * Set in onPause when a load was interrupted; reloadModal records whether that load showed the
     * blocking dialog, so onResume restarts it in the same style.
     */
    private boolean reloadOnResume;
    private boolean reloadModal;

    private String url;
    private String name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        // The feed URL drives each load; the name is forwarded to the detail activity.
        url = getArguments().getString("URL");
        name = getArguments().getString("Name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();
        if(org == null || container == null) {
            return new View(getActivity());
        }

        // Inflate the layout container.
        View v = inflater.inflate(R.layout.rss_feed_activity, container, false);

        noItems = (TextView) v.findViewById(R.id.rssFeedNoItems);
        ptrLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);

        listView = (ListView) v.findViewById(R.id.rssFeedListView);
        listView.setEmptyView(noItems);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row tag is the article id as a decimal string, set in
                // RSSFeedAdapter.getView. The click position also counts the sponsorship header
                // when there is one, so the article is found by matching ids instead. For example,
                // tag "42" selects the first article whose id is 42. Duplicate ids resolve to the
                // first match, and no match leaves idx at -1 and opens nothing.
                String idString = view.getTag().toString();

                int idx = -1;
                for(int i = 0; i < rssItems.size(); i ++) {
                    String thisObjId = String.format("%d", rssItems.get(i).getId());
                    if(thisObjId.equals(idString)) {
                        idx = i;
                        break;
                    }
                }

                if(idx >= 0) {
                    Intent i = new Intent(getActivity(), RSSDetailActivity.class);
                    i.putExtra("idx", idx);
                    i.putExtra("Name", name);
                    startActivity(i);
                }
            }
        });

        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refresh is non-modal: only the swipe spinner shows, with no loading
                // dialog.
                getArticles(false);
            }
        });
        ptrLayout.setColorSchemeColors(org.getMainColor());

        // The sponsorship header is added only when configureSponsorship returns a view.
        FrameLayout sponsorshipView = super.configureSponsorship(inflater, org, null);
        if(sponsorshipView != null) {
            listView.addHeaderView(sponsorshipView);
        }

        // The first load is modal, so onPreExecute shows the loading dialog.
        getArticles(true);

        return v;
    }

    @Override
    public void onPause() {
        // cancel(true) means onPostExecute is skipped, so a result that arrives after pausing
        // never touches the views. An unfinished load is closed out here and run again on resume.
        if (getArticlesTask != null && getArticlesTask.getStatus() != AsyncTask.Status.FINISHED) {
            reloadOnResume = true;
            reloadModal = getArticlesTask.modal;
            // The dialog is removed with commitAllowingStateLoss because a pause can come after
            // the state is saved, when a plain commit would throw.
            LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager()
                    .findFragmentByTag("LoadingDialog");
            if (d != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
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
            // For a non-modal reload no swipe gesture started the spinner, so it is turned on
            // here; a modal reload shows the dialog instead.
            if (!reloadModal) {
                ptrLayout.setRefreshing(true);
            }
            getArticles(reloadModal);
        }
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if(org == null || getActivity() == null) {
            return;
        }

        // The list is shared before the empty check, so the detail screens always see exactly what
        // this screen shows.
        getApplicationManager().setRSSItems(rssItems);

        // A null or empty list shows the "no items" text and hides the list.
        if (rssItems == null || rssItems.isEmpty()) {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            // A new adapter is built on each call, bound to the current list and organization
            // colours.
            RSSFeedAdapter adapter = new RSSFeedAdapter(getActivity(), R.layout.rss_feed_list_item, rssItems, getApplicationManager().getSelectedOrg());
            listView.setAdapter(adapter);

            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        }
    }

    private void getArticles(boolean modal) {
        // Without an attached activity there is no context for the task or the dialog, so no load
        // starts.
        if (getActivity() == null) {
            return;
        }

        getArticlesTask = new GetArticlesTask(getActivity(), modal);

        // Args is an inner class of the task and needs a task instance. THREAD_POOL_EXECUTOR lets
        // the fetch run alongside other AsyncTasks instead of queueing on the default serial
        // executor.
        final GetArticlesTask.Args o = getArticlesTask.new Args(url);
        getArticlesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, o);
    }

    protected void cancelTasks() {
        if (getArticlesTask != null) {
            // cancel(true) may interrupt the fetch, and AsyncTask then skips onPostExecute.
            // Nulling the field makes a later onPause see no task.
            getArticlesTask.cancel(true);
            getArticlesTask = null;
        }
    }

    private class RSSFeedAdapter extends ArrayAdapter<Article> {

        private int resource;
        private Organization org;

        public RSSFeedAdapter(Context context,  int textViewResourceId, ArrayList<Article> objects, Organization o) {
            super(context, textViewResourceId, objects);

            this.resource = textViewResourceId;
            this.org = o;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            Article rssItem = getItem(position);

            // A fresh row is a LinearLayout wrapping the inflated item layout; a recycled row is
            // reused and every field is rebound below.
            if (convertView == null) {
                v = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, (LinearLayout) v, true);
            } else {
                v = convertView;
            }

            TextView title = (TextView) v.findViewById(R.id.rssTitle);
            TextView date = (TextView) v.findViewById(R.id.rssDate);
            EllipsizingTextView body = (EllipsizingTextView) v.findViewById(R.id.rssBody);

            title.setText(rssItem.getTitle());
            title.setTextColor(org.getMainColor());

            if(rssItem.getDate() > 0) {
                String dateText = new DateTime(rssItem.getDate(), DateTimeZone.getDefault()).toString("MMM d 'at' h:mm a");
                date.setText(dateText);
                // Recycled rows may have had the date hidden.
                date.setVisibility(View.VISIBLE);
            } else {
                date.setVisibility(View.GONE);
            }

            String textToSet = "";
            if(rssItem.getContent() != null && rssItem.getContent().length() > 0) {
                textToSet = rssItem.getContent();
            } else if(rssItem.getDescription() != null && rssItem.getDescription().length() > 0) {
                textToSet = rssItem.getDescription();
            }

            // Jsoup.parse(...).text() removes all markup, leaving plain text for a preview capped
            // at four lines.
            body.setText(Jsoup.parse(textToSet).text());
            body.setMaxLines(4);

            // This tag is what the item click listener matches against rssItems.
            v.setTag(String.format("%d", rssItem.getId()));

            return v;
        }

    }

    public class GetArticlesTask extends AsyncTask<GetArticlesTask.Args, Void, NetworkResponse> {

        private Context context;
        private boolean modal;

        public GetArticlesTask(Context context, boolean modal) {
            this.context = context;
            this.modal = modal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only modal loads show the dialog; swipe refreshes rely on the swipe spinner.
            if (getActivity() == null || !modal) {
                return;
            }

            LoadingDialog.newInstance(getString(R.string.DialogMessageLoading))
                    .show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args o = params[0];
            // Only the first Args is used; the fetch runs off the UI thread through
            // NetworkManager.
            return NetworkManager.getInstance().getRSS(context, o.feedUrl);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Once the fragment is detached, the result is dropped and the views are left
            // untouched.
            if (getActivity() == null) {
                return;
            }

            LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager()
                    .findFragmentByTag("LoadingDialog");
            // The dialog is removed only while it is still attached to an activity.
            if(d != null && d.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
            }

            // On success, data is cast to ArrayList<Article>. If the cast or setUpView throws,
            // setUpView runs again with the previous list. On failure the message is logged and
            // the previous list stays on screen.
            if(response.success) {
                try {
                    rssItems = (ArrayList<Article>) response.data;
                    setUpView();
                } catch(Exception e) {
                    setUpView();
                }
            } else {
                Log.e(TAG, "GetArticlesTask failed: " + response.message);
                setUpView();
            }

            // The swipe spinner is stopped after every outcome that reaches this point.
            ptrLayout.setRefreshing(false);
        }

        public class Args {
            public String feedUrl;
            public Args(String feedUrl) {
                this.feedUrl = feedUrl;
            }
        }

    }

}
