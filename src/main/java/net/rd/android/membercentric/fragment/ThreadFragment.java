/*
 * Shows the posts of one discussion thread in a pull-to-refresh list, loaded in the background for
 * the selected organization and the thread key from the fragment arguments. getPosts starts
 * GetPostsTask, whose onPostExecute stores the result in apiMessages and calls setUpView;
 * setUpView picks the rows through postsForlist and binds them with DiscussionsAdapter. Threads of
 * four or more posts start collapsed to the first post, a button and the last two replies, and the
 * button switches on showExpandedView and rebuilds the list. Tapping a post stores the whole
 * thread in the application manager and opens the detail screen at that post's index. onPause
 * cancels an unfinished load and onResume starts it again.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.DiscussionsDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;

public class ThreadFragment extends BaseFragment {

    private static final String TAG = "ThreadFragment";
    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;
    private GetPostsTask getPostsTask;
    /**
     * The full thread as returned by the server, original post first. It is null after a failed
     * request or a response that could not be cast.
     */
    private ArrayList<DiscussionMessage> apiMessages;
    /**
     * The rows handed to the adapter: either all of apiMessages or the four-entry collapsed
     * selection. The same list object is reused across setUpView calls.
     */
    private ArrayList<DiscussionMessage> listContent;
    private ListAdapter adapter;
    private String threadKey = "";
    private String discussionKey = "";
    /**
     * The key and author of apiMessages[0], filled in by setUpView and passed to the detail screen
     * on tap. Both stay empty until the first successful load.
     */
    private String originalMessageKey = "";
    private String threadAuthorKey = "";
    /**
     * Set when any successful response arrives. Until then setUpView stops after setting the
     * title, and onResume uses it to decide whether a restarted load is modal.
     */
    private boolean hasLoaded = false;
    /**
     * Set by onPause when it cancels a running load, and consumed once by onResume.
     */
    private boolean reloadOnResume = false;
    /**
     * Only ever set to true in this class: by postsForlist for threads under four posts, or by the
     * show-all button. Once set, the list stays expanded.
     */
    private boolean showExpandedView = false; // Determines whether to display all posts in the thread or only a preview/collapsed view

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // The thread key is both the request parameter for GetPostsTask and the key under which
        // messages are stored in the application manager.
        threadKey = getArguments().getString("ThreadKey");
        discussionKey = getArguments().getString("DiscussionKey");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Organization currentOrg = getApplicationManager().getSelectedOrg();

        // Without an activity, a selected organization or a parent container, a blank View is
        // returned and no load starts.
        if (getActivity() == null | currentOrg == null | container == null) {
            return new View(getActivity());
        }

        View rootView = inflater.inflate(R.layout.thread_activity, container, false);
        ptrLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.ptr_layout);
        listView = (ListView)rootView.findViewById(R.id.threadListView);
        noItems = (TextView)rootView.findViewById(R.id.threadListNoItems);

        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh loads without the modal dialog. onPostExecute stops the spinner.
                getPosts(false);
            }
        });
        ptrLayout.setColorSchemeColors(currentOrg.getMainColor());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null) { return; }
                // The row tag is the post key set at the end of DiscussionsAdapter.getView.
                String postKey = view.getTag().toString();
                if (postKey.length() > 0) {
                    getApplicationManager().setDiscussionMessages(threadKey, new ArrayList<DiscussionMessage>(apiMessages)); // Instead of passing data via the intent, load it into the ApplicationManager instead
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder token = listView.getWindowToken();
                    // Hides any open soft keyboard before leaving the screen.
                    imm.hideSoftInputFromWindow(token, 0);
                    // The full apiMessages is searched by key instead of using position, because
                    // collapsed rows do not line up with message indices: with six posts, row 2
                    // shows message 4.
                    int dmIdx = -1;
                    for (int i=0; i<apiMessages.size(); i++) {
                        if (apiMessages.get(i).getDiscussionPostKey().equals(postKey)) {
                            dmIdx = i;
                            break;
                        }
                    }
                    // If no message has the tapped key, no screen opens.
                    if (dmIdx >= 0) {
                        Intent intent = new Intent(getActivity(), DiscussionsDetailActivity.class);
                        intent.putExtra("idx", dmIdx);
                        intent.putExtra("ThreadKey", threadKey);
                        intent.putExtra("DiscussionKey", discussionKey);
                        intent.putExtra("DiscussionOriginalMessageKey", originalMessageKey);
                        intent.putExtra("DiscussionThreadAuthorKey", threadAuthorKey);
                        startActivity(intent);
                    }
                }
            }
        });


        // The first load is modal and shows the loading dialog.
        getPosts(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the data if a refresh was requested
        if (getApplicationManager().isRefreshThreadList()) {
            // The shared flag triggers a quiet reload and is then cleared, so it acts only once.
            getPosts(false);
            getApplicationManager().setRefreshThreadList(false);
        }
        if (reloadOnResume) {
            reloadOnResume = false;
            // The restart is modal only if no load has succeeded yet. If the flag above already
            // started a task, getPosts sees it running and this call does nothing.
            getPosts(!hasLoaded);
        }
        // Passes this fragment's context and 0 to the inherited cancelNotification.
        cancelNotification(getContext(), 0);
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask does not run onPostExecute, so a load still in flight at pause is
        // dropped here and started again on resume. The refresh flag is cleared as well.
        boolean wasLoading = getPostsTask != null && getPostsTask.getStatus() == AsyncTask.Status.RUNNING;
        // The status is read before cancelTasks, which clears getPostsTask.
        cancelTasks();
        if (wasLoading) {
            reloadOnResume = true;
            // The dialog of a modal load is removed here because onPostExecute will not run to
            // remove it. commitAllowingStateLoss keeps the removal from failing if state has
            // already been saved.
            LoadingDialog dialog = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }
        getApplicationManager().setRefreshThreadList(false);
        super.onPause();
    }

    @Override
    public void setUpView() {
        if (getActivity() == null) {
            return;
        }

        // This assumes the host activity is a BaseActivity with a support action bar.
        ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();

        // Set title, subtitle text
        actionBar.setTitle(getString(R.string.ThreadActivityLabel));

        // The title is set even before data arrives. The subtitle and the list wait for the first
        // successful response.
        if (!hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        if (apiMessages != null && !apiMessages.isEmpty()) {
            // The first message is the thread's original post. Its discussion name becomes the
            // subtitle, and its key and author are kept for the detail screen.
            DiscussionMessage originalMessage = apiMessages.get(0);
            actionBar.setSubtitle(originalMessage.getDiscussionName());
            originalMessageKey = originalMessage.getDiscussionPostKey();
            threadAuthorKey = originalMessage.getAuthorContactKey();
            getApplicationManager().setDiscussionMessages(threadKey, new ArrayList<DiscussionMessage>(apiMessages)); // Instead of passing data via the intent, load it into the ApplicationManager instead

            if (listContent == null) {
                listContent = new ArrayList<DiscussionMessage>(postsForlist());
            } else {
                listContent.clear();
                listContent.addAll(postsForlist());
            }
            // A new adapter is built on every call, so it picks up the current value of
            // showExpandedView.
            adapter = new DiscussionsAdapter(getActivity(), R.layout.thread_list_item, listContent, getApplicationManager().getSelectedOrg(), showExpandedView);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        } else { // No results
            // Reached when apiMessages is null or empty, including after a failed request or a
            // failed cast.
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

    }
    
    /**
     * asModal decides whether onPreExecute shows the loading dialog. A request made while a load
     * is running is dropped, not queued.
     */
    private void getPosts(boolean asModal) {
        if (getActivity() == null) { return; }

        // Only start a new task if none is running
        if (getPostsTask == null || !getPostsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Organization org = getApplicationManager().getSelectedOrg();
            getPostsTask = new GetPostsTask(getActivity(), asModal);
            // Args is an inner class of the task, so it is created through the task instance.
            GetPostsTask.Args args = getPostsTask.new Args(org.getTenantCode(), threadKey);
            // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
            // waiting behind them on the serial executor.
            getPostsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    /**
     * Fetches the thread's posts off the main thread and writes the result into the enclosing
     * fragment's fields.
     */
    private class GetPostsTask extends AsyncTask<GetPostsTask.Args, Void, NetworkResponse> {

        /**
         * The activity context, captured when the task is created and passed to NetworkManager.
         */
        private Context context;
        private boolean asModal = true;

        public GetPostsTask(Context context, boolean asModal) {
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
            // Runs on a background thread, and only the first Args is read.
            return NetworkManager.getInstance().getPostsForThread(context, args.tenantCode, args.threadKey);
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
            // The dialog is only removed while it is still attached to an activity.
            if (dialog != null && dialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }

            // Check result
            if (networkResponse.success) {
                // Load the list content
                try {
                    // hasLoaded is set before the cast, so a failed cast still gets past the guard
                    // in setUpView and shows the empty view.
                    hasLoaded = true;
                    // This is an unchecked cast: data that is not an ArrayList throws, and the
                    // catch below handles it.
                    apiMessages = (ArrayList<DiscussionMessage>)networkResponse.data;
                    setUpView();
                } catch (Exception e) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());
                    apiMessages = null;
                    setUpView();
                }
            } else if (!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity()); // The org might require the user be logged in, so try that
            } else { // Otherwise some other error happened
                // Any other failure clears the data so that setUpView shows the empty view. The
                // invalid-credentials branch above skips setUpView and leaves the current list on
                // screen.
                Log.e(TAG, "GetPostsTask failed: " + networkResponse.message);
                apiMessages = null;
                setUpView();
            }
            // After an attached result, this runs on every path and stops the pull-to-refresh
            // spinner.
            ptrLayout.setRefreshing(false);
        }
        /**
         * The inputs for one fetch: the organization's tenant code and the thread key.
         */
        public class Args {
            public String tenantCode;
            public String threadKey;

            public Args(String tenantCode, String threadKey) {
                this.tenantCode = tenantCode;
                this.threadKey = threadKey;
            }
        }
    }

    /**
     * Expects apiMessages to be non-null and non-empty, as setUpView checks. A thread under four
     * posts switches to expanded. Otherwise the result holds the first post and the last three,
     * and the adapter draws the second entry as the button: for six posts the rows are message 0,
     * the button, message 4 and message 5. The expanded case returns apiMessages itself, not a
     * copy.
     */
    private ArrayList<DiscussionMessage> postsForlist() {
        if (!showExpandedView && (apiMessages.size() < 4)) { showExpandedView = true; }
        if (showExpandedView) {
            return apiMessages;
        } else {
            // Create an array list that copies discontiguous elements of the original
            ArrayList<DiscussionMessage> postsForList = new ArrayList<DiscussionMessage>();
            postsForList.add(apiMessages.get(0));
            postsForList.add(apiMessages.get(apiMessages.size()-3));
            postsForList.add(apiMessages.get(apiMessages.size()-2));
            postsForList.add(apiMessages.get(apiMessages.size()-1));
            return postsForList;
        }
    }

    /***
     * Use an adapter to display the list items in a way that they can be grouped into sections
     */
    private class DiscussionsAdapter extends ArrayAdapter<DiscussionMessage> {
        /**
         * The row layout holds the original-post section, the button and the reply section.
         * getView shows one of them and hides the other two.
         */
        private int resource;
        private Context context;
        private Organization org;
        /**
         * A snapshot of showExpandedView taken when the adapter is built. It decides whether row 1
         * is the button.
         */
        private boolean isExpanded;
        private static final int TYPE_ORIGINAL_MESSAGE = 0; // The first message at the time the Thread was created
        private static final int TYPE_SHOW_ALL_BUTTON = 1;  // Displayed second in a collapsed list. Tapping it displays all replies
        private static final int TYPE_REPLY = 2;           // Every other message
        /**
         * Three view types, so the ListView only hands back recycled rows of the same kind.
         */
        private static final int TYPE_MAX_COUNT = TYPE_REPLY + 1;
        private static final String TAG = "DiscussionsAdapter";
        public ArrayList<DiscussionMessage> items;

        public DiscussionsAdapter(Context context, int resource, ArrayList<DiscussionMessage> objects, Organization org, boolean isExpanded) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
            this.org = org;
            this.isExpanded = isExpanded;
            items = (ArrayList<DiscussionMessage>)objects.clone();
        }

        // The original message is the head
        public int getItemViewType(int position) {
            // Row 0 is always the original post. Row 1 is the button only when the list is
            // collapsed, and every other row is a reply.
            if (position == 0) {
                return TYPE_ORIGINAL_MESSAGE;
            } else if (position == 1 && !isExpanded) {
                return TYPE_SHOW_ALL_BUTTON;
            } else {
                return TYPE_REPLY;
            }
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            // For the button row, item is the message at size-3. That message is not drawn but
            // still supplies the row tag.
            DiscussionMessage item = getItem(position);
            int dmType = getItemViewType(position);

            FrameLayout frameLayout;
            // New rows wrap the inflated layout in a FrameLayout. Recycled rows are cast back, so
            // convertView must have been built by this method.
            if (convertView == null) {
                frameLayout = new FrameLayout(getContext());
                LayoutInflater  vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, frameLayout, true);
            } else {
                frameLayout = (FrameLayout)convertView;
            }

            // Original message section
            LinearLayout originalMessagesLayout = (LinearLayout)frameLayout.findViewById(R.id.threadListItemOriginalMessage);
            TextView originalMessageSubject = (TextView)frameLayout.findViewById(R.id.originalMessageSubject);
            TextView originalMessageName = (TextView)frameLayout.findViewById(R.id.originalMessageAuthorName);
            ImageView originalMessagePhoto = (ImageView)frameLayout.findViewById(R.id.originalMessageAuthorPhoto);
            TextView originalMessageTimestamp = (TextView)frameLayout.findViewById(R.id.originalMessageTimestamp);
            TextView originalMessagePreview = (TextView)frameLayout.findViewById(R.id.originalMessagePreview);

            // Show all button
            Button showAllButton = (Button)frameLayout.findViewById(R.id.showMoreButton);

            // Reply section
            LinearLayout replyLayout = (LinearLayout)frameLayout.findViewById(R.id.threadListItemReply);
            TextView replyMessageName = (TextView)frameLayout.findViewById(R.id.replyAuthorName);
            RoundedImageView replyMessagePhoto = (RoundedImageView)frameLayout.findViewById(R.id.replyAuthorPhoto);
            ImageView replyMessageBestAnswerIcon = (ImageView)frameLayout.findViewById(R.id.iconBestAnswer);
            TextView replyMessageTimestamp = (TextView)frameLayout.findViewById(R.id.replyTimestamp);
            TextView replyMessagePreview = (TextView)frameLayout.findViewById(R.id.replyPreview);

            // Each branch sets all three section visibilities, because a recycled row may last
            // have shown another type.
            if (dmType == TYPE_ORIGINAL_MESSAGE) {
                originalMessagesLayout.setVisibility(View.VISIBLE);
                showAllButton.setVisibility(View.GONE);
                replyLayout.setVisibility(View.GONE);

                originalMessageSubject.setText(item.getSubject());
                originalMessageSubject.setTextColor(org.getMainColor());
                originalMessageName.setText(item.getAuthorName());
                originalMessagePreview.setText(item.getBodyPreview());

                String imageURLString = item.getAuthorPictureUrl();
                // A null URL, an empty string or the literal text "null" all fall back to the
                // placeholder image.
                if (imageURLString != null && imageURLString.length() > 0 && !imageURLString.equals("null")) {
                    Picasso.with(getActivity())
                            .load(imageURLString)
                            .placeholder(R.drawable.nophoto)
                            .into(originalMessagePhoto);
                } else {
                    originalMessagePhoto.setImageResource(R.drawable.nophoto);
                }

                DateTimeUtils dtUtils = DateTimeUtils.getInstance(context);
                String timeString = "";
                try {
                    // Any failure reading or formatting the date leaves timeString empty, and the
                    // timestamp text is then not set.
                    final long utcDate = item.getDatePosted().getMillis();
                    timeString = dtUtils.getTimeDiffString(utcDate, false);
                } catch (Exception e) {
                    // Do nothing
                }

                if (timeString.length() > 0) {
                    originalMessageTimestamp.setText(timeString);
                }

            } else if (dmType == TYPE_SHOW_ALL_BUTTON) {
                originalMessagesLayout.setVisibility(View.GONE);
                showAllButton.setVisibility(View.VISIBLE);
                replyLayout.setVisibility(View.GONE);

                // Hidden posts are the total minus the three messages drawn (the first and the
                // last two). Six posts gives "Show 3 previous replies", and four posts gives "Show
                // 1 previous reply".
                int replyCount = apiMessages.size() - 3;
                if (replyCount == 1) {
                    showAllButton.setText("Show 1 previous reply");
                } else {
                    showAllButton.setText("Show " + replyCount + " previous replies");
                }

                // The button gets a white rounded background with a thin outline in the
                // organization color, rebuilt on every bind.
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.WHITE);
                shape.setCornerRadius(12.0f);
                shape.setStroke(1, org.getMainColor());
                showAllButton.setBackground(shape);
                showAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fragment's flag is changed and setUpView builds a new adapter, so
                        // the list stays expanded from then on.
                        showExpandedView = true;
                        setUpView();
                    }
                });

            } else { // TYPE_REPLY
                originalMessagesLayout.setVisibility(View.GONE);
                showAllButton.setVisibility(View.GONE);
                replyLayout.setVisibility(View.VISIBLE);

                replyMessageName.setText(item.getAuthorName());
                replyMessagePreview.setText(item.getBodyPreview());

                String imageURLString = item.getAuthorPictureUrl();
                if (imageURLString != null && imageURLString.length() > 0 && !imageURLString.equals("null")) {
                    // Company authors keep an uncropped square logo, while people get a cropped
                    // oval photo.
                    if (item.isAuthorCompany()) {
                        replyMessagePhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        replyMessagePhoto.setOval(false);
                    } else {
                        replyMessagePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        replyMessagePhoto.setOval(true);
                    }
                    Picasso.with(getActivity())
                            .load(imageURLString)
                            .placeholder(R.drawable.nophoto)
                            .into(replyMessagePhoto);
                } else {
                    // Cancels any Picasso load still aimed at this recycled view, so an earlier
                    // row's photo cannot replace the placeholder.
                    Picasso.with(getActivity()).cancelRequest(replyMessagePhoto);
                    replyMessagePhoto.setImageResource(R.drawable.nophoto);
                }

                if (item.isBestAnswer()) {
                    replyMessageBestAnswerIcon.setVisibility(View.VISIBLE);
                } else {
                    replyMessageBestAnswerIcon.setVisibility(View.GONE);
                }

                // Timestamp
                DateTimeUtils dtUtils = DateTimeUtils.getInstance(context);
                String timeString = "";
                try {
                    final long utcDate = item.getDatePosted().getMillis();
                    timeString = dtUtils.getTimeDiffString(utcDate, false);
                } catch (Exception e) {
                    // Do nothing
                }

                if (timeString.length() > 0) {
                    replyMessageTimestamp.setText(timeString);
                }
            }

            // The fragment's item click listener reads this tag.
            if (item != null) {
                frameLayout.setTag(item.getDiscussionPostKey());
            }

            return frameLayout;
        }
    }

    /**
     * cancel(true) may interrupt the background request. Clearing the field lets the next getPosts
     * build a new task.
     */
    protected void cancelTasks() {
        if (getPostsTask != null) {
            getPostsTask.cancel(true);
            getPostsTask = null;
        }
    }
}
