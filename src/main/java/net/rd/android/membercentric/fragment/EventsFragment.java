/*
 * Shows the selected organization's events in a pull-to-refresh list, loads them in the
 * background, and opens a detail screen when a row is tapped. onCreateView sets up the list and
 * refresh handlers and starts the first load with a loading dialog. GetEventsTask fetches events
 * by tenant code off the main thread, then onPostExecute stores the result in the events field and
 * calls setUpView, which hands the list to the application manager and binds EventsAdapter. Each
 * row carries its event key as a view tag, and the click handler maps that key back to an index in
 * the same list. onPause cancels an unfinished load and onResume starts it again.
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

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.EventDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.Organization;

public class EventsFragment extends BaseFragment {

    private static final String TAG = "EventsFragment";
    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;
    private GetEventsTask getEventsTask;
    /**
     * Starts empty so the click handler and setUpView can read it before any load finishes;
     * onPostExecute replaces the reference rather than filling this list.
     */
    private ArrayList<Event> events = new ArrayList<>();
    /**
     * Set by onPause only when it cancels an unfinished load, so onResume knows to start a new
     * one.
     */
    private boolean resumeLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Organization org = getApplicationManager().getSelectedOrg();
        View vw;

        // Without a selected organization or a parent view there is nothing to bind, so a blank
        // view is returned, no load starts and the list fields stay null.
        if (org == null || container == null) {
            vw = new View(getActivity());
        }
        else {
            vw = inflater.inflate(R.layout.events_activity, container, false);

            ptrLayout = (SwipeRefreshLayout) vw.findViewById(R.id.ptr_layout);
            noItems = (TextView) vw.findViewById(R.id.eventsNoItems);
            listView = (ListView) vw.findViewById(R.id.eventsListView);
            // ListView shows this text on its own whenever the adapter has no rows.
            listView.setEmptyView(noItems);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tag is the event key set in EventsAdapter.getView, so rows are matched
                    // by key instead of position; the position counts the sponsorship header as
                    // well when one is added.
                    String selected = view.getTag().toString();
                    int selectedIdx = -1;

                    for (int i = 0; i < events.size(); i++) {
                        if (events.get(i).getEventKey().equals(selected)) {
                            selectedIdx = i;
                            break;
                        }
                    }

                    // An unmatched key leaves the index at -1 and nothing opens; a found index is
                    // the event's place in the list that setUpView handed to the application
                    // manager.
                    if (selectedIdx >= 0 && getActivity() != null) {
                        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                        intent.putExtra("idx", selectedIdx);
                        startActivity(intent);
                    }
                }
            });
            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Pull-to-refresh already shows its own spinner, so no loading dialog is shown
                    // here.
                    getEvents(false);
                }
            });
            ptrLayout.setColorSchemeColors(org.getMainColor());

            // The header is added after this call but still before any adapter is set, because the
            // task delivers its result on the main thread only after this method returns.
            getEvents(true);

            // Configure the sponsorship header
            FrameLayout sponsorshipContainer = configureSponsorship(inflater, org, null);
            if (sponsorshipContainer != null) {
                listView.addHeaderView(sponsorshipContainer);
            }
        }

        return vw;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load that was cancelled by onPause starts again here.
        if (resumeLoad) {
            // Cleared before reloading so a second onResume without a pause in between does not
            // load again.
            resumeLoad = false;
            getEvents(true);
        }
    }

    @Override
    public void onPause() {
        // Cancelling here keeps a running load from updating this fragment's views after it leaves
        // the screen. Its dialog and spinner are cleared, and onResume loads again.
        if (getEventsTask != null && getEventsTask.getStatus() != AsyncTask.Status.FINISHED) {
            resumeLoad = true;
            if (getActivity() != null) {
                LoadingDialog dlg = (LoadingDialog) getActivity()
                        .getSupportFragmentManager()
                        .findFragmentByTag("LoadingDialog");
                if (dlg != null) {
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .remove(dlg)
                            .commitAllowingStateLoss();
                }
            }
            // A cancelled task never reaches onPostExecute, so the refresh spinner is stopped here
            // instead.
            ptrLayout.setRefreshing(false);
        }
        cancelTasks();
        super.onPause();
    }

    @Override
    public void setUpView() {

        Organization org = getApplicationManager().getSelectedOrg();

        if (org == null || getActivity() == null) {
            return;
        }

        // The list is handed over before the views are bound, even when it is empty, so screens
        // reading it from the application manager see the rows in this order.
        getApplicationManager().setEvents(events);

        // An empty result hides the list and shows the placeholder text; otherwise a new adapter
        // replaces the old one.
        if (events == null || events.isEmpty()) {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            listView.setAdapter(new EventsAdapter(
                    getActivity(),
                    R.layout.events_list_item,
                    events,
                    org));
            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        }
    }

    /**
     * Each call replaces getEventsTask with a new task, so cancelTasks reaches only the latest
     * one. THREAD_POOL_EXECUTOR lets this load run beside other AsyncTasks instead of queueing
     * behind them on the serial executor.
     */
    private void getEvents(boolean showLoadingDlg) {

        if (getActivity() != null) {

            Organization org = getApplicationManager().getSelectedOrg();

            getEventsTask = new GetEventsTask(getActivity(), showLoadingDlg);
            GetEventsTask.Args args = getEventsTask.new Args(org.getTenantCode());
            getEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    protected void cancelTasks() {

        if (getEventsTask != null) {
            // cancel(true) interrupts the background request if it is running, and onPostExecute
            // is then skipped, so the views are not touched.
            getEventsTask.cancel(true);
            getEventsTask = null;
        }
    }

    /**
     * Non-static inner task, so its callbacks can reach the fragment's views, its fields and
     * getActivity.
     */
    public class GetEventsTask extends AsyncTask<
            GetEventsTask.Args,
            Void,
            NetworkResponse> {

        /**
         * The activity captured when the task was built; it is passed to NetworkManager for the
         * request.
         */
        private Context context;
        private boolean showLoadingDlg;

        public GetEventsTask(Context context, boolean showLoadingDlg) {
            this.context = context;
            this.showLoadingDlg = showLoadingDlg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is tagged "LoadingDialog" so that onPostExecute and onPause can find it
            // again and remove it.
            if (getActivity() != null && showLoadingDlg) {
                LoadingDialog dlg = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                dlg.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args arg = args[0];
            return NetworkManager.getInstance().getEvents(context, arg.tenantCode, null);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            // If the fragment has detached while the request ran, the result is dropped.
            if (getActivity() == null) {
                return;
            }

            // commitAllowingStateLoss lets the removal go through even when the activity has
            // already saved its state.
            LoadingDialog dlg = (LoadingDialog) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag("LoadingDialog");
            if (dlg != null && dlg.getActivity() != null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(dlg)
                        .commitAllowingStateLoss();
            }

            // Success replaces the events and rebinds. A message matching the invalid-credentials
            // text asks the user to log in again and leaves the list alone. Any other failure is
            // logged and the previous list is bound again. If result.data is not an ArrayList, the
            // cast throws and the previous list is bound as well.
            if (result.success) {

                try {
                    ArrayList<Event> events = (ArrayList<Event>) result.data;
                    EventsFragment.this.events = events;
                    setUpView();
                }
                catch (Exception e) {
                    setUpView();
                }
            }
            else if (!result.success
                    && result.message != null
                    && result.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                    && getActivity() != null) {
                ((BaseActivity) getActivity()).promptForLogin(getActivity());
            }
            else {
                Log.e(TAG, "GetEventsTask failed: " + result.message);
                setUpView();
            }

            // Reached on every path after the activity check, so a pull-to-refresh spinner always
            // stops here.
            ptrLayout.setRefreshing(false);
        }

        /**
         * Carries the tenant code from getEvents into doInBackground.
         */
        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }

    /**
     * Builds each row from the given layout, colours the title with the organization's main color,
     * and tags the row with the event key for the click handler.
     */
    private class EventsAdapter extends ArrayAdapter<Event> {

        int resource;
        Organization org;

        public EventsAdapter(Context context, int resource, ArrayList<Event> items, Organization org) {
            super(context, resource, items);
            this.resource = resource;
            this.org = org;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Event item = getItem(position);
            LinearLayout listItemView;
            TextView title;
            TextView date;
            TextView location;

            // New rows are a LinearLayout that wraps the inflated layout, which is why a recycled
            // convertView can be cast back to LinearLayout.
            if (convertView == null) {
                listItemView = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
                vi.inflate(resource, listItemView, true);
            }
            else {
                listItemView = (LinearLayout) convertView;
            }

            title = (TextView) listItemView.findViewById(R.id.eventsItemTitle);
            date = (TextView) listItemView.findViewById(R.id.eventsItemDate);
            location = (TextView) listItemView.findViewById(R.id.eventsItemLocation);

            title.setText(item.getTitle());
            title.setTextColor(org.getMainColor());
            date.setText(item.getFriendlyDateSpan());
            // A null or empty location hides the line. A present one sets it visible again
            // explicitly, because a reused row may have been hidden.
            if (item.getLocation() != null && item.getLocation().length() > 0) {
                location.setText(item.getLocation());
                location.setVisibility(View.VISIBLE);
            }
            else {
                location.setVisibility(View.GONE);
            }
            listItemView.setTag(item.getEventKey());

            return listItemView;
        }

    }
}
