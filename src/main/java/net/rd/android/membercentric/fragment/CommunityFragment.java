/*
 * Shows the landing screen for one community and links it to its members, discussions, library,
 * blogs and announcements screens. setUpView looks up the community by the "CommunityKey" argument
 * in the cached lists, then sets row visibility, colours and count labels, and may start a library
 * fetch and a discussion subscription. The fields community, userIsCommunityMember and
 * communityLibrary are filled there or by the tasks, and the row click handlers read them.
 * Creating the options menu or pulling to refresh runs GetCommunitiesTask, whose result replaces
 * the cached list and reruns setUpView and setUpMenu. onResume calls setUpMenu before setUpView,
 * so the menu uses the community found by the previous lookup.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.AnnouncementsActivity;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogsActivity;
import net.rd.android.membercentric.activity.CommunityMembersActivity;
import net.rd.android.membercentric.activity.CommunitySettingsActivity;
import net.rd.android.membercentric.activity.DiscussionsActivity;
import net.rd.android.membercentric.activity.LibraryEntriesActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Library;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

/**
 * Community
 *
 * Fragment for the details of a community
 */
public class CommunityFragment extends BaseFragment {
    /**
     * Compared with discussion and library keys: a key equal to this, or null, means the community
     * has no such section, so its row and the settings item are hidden.
     */
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    private static final String TAG = "CommunityFragment";

    /**
     * Pull-to-refresh container whose gesture starts refreshCommunities; GetCommunitiesTask stops
     * its spinner when it finishes.
     */
    private SwipeRefreshLayout ptrLayout;

    /**
     * Each task is kept in a field so a new request can be skipped while the previous one is still
     * RUNNING.
     */
    private GetCommunitiesTask getCommunitiesTask;
    private SubscribeTask subscribeTask;
    private GetLibraryTask getLibraryTask;

    /**
     * Held from onCreateOptionsMenu so setUpMenu can show or hide the settings item later; stays
     * null until the menu has been created.
     */
    private Menu menu;

    // Intent parameters
    private String communityKey;
    /**
     * Used only as the action bar subtitle; all lookups go through communityKey.
     */
    private String communityName;

    private ScrollView scrollView;
    private TextView description;

    private RelativeLayout membersRow;
    private RelativeLayout discussionsRow;
    private RelativeLayout libraryRow;
    private RelativeLayout announcementsRow;
    private RelativeLayout blogsRow;

    private View discussionsSeparator;
    private View librarySeparator;

    private TextView membersTitle;
    private TextView membersCount;
    private TextView discussionsTitle;
    private TextView discussionsCount;
    private TextView libraryTitle;
    private TextView libraryCount;
    private TextView announcementsTitle;
    private TextView announcementsCount;
    private TextView blogsTitle;
    private TextView blogsCount;

    /**
     * Null until setUpView finds a matching key, and set back to null at the start of each lookup.
     */
    private Community community = null;
    /**
     * Becomes true when the community is found in the user's own membership list; it is passed to
     * the discussions and blogs screens.
     */
    private Boolean userIsCommunityMember = false;
    /**
     * Filled by GetLibraryTask when a fetched library's key matches the community's library key;
     * the library row uses it only to add a description.
     */
    private Library communityLibrary = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu would not be called, and neither the settings item nor
        // the first refresh would happen.
        setHasOptionsMenu(true);

        // Intent parameters
        communityKey = getArguments().getString("CommunityKey");
        communityName = getArguments().getString("CommunityName");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The organization supplies the tenant code for every request and the colour scheme for
        // the screen.
        Organization organization = getApplicationManager().getSelectedOrg();

        if (getActivity() == null || organization == null || container == null) {
            // With no activity, organization or container, an empty View is returned and none of
            // the row fields are bound.
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.community_activity, container, false);

        // Pull to refresh layout
        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);

        scrollView = (ScrollView) view.findViewById(R.id.communityScrollView);
        description = (TextView) view.findViewById(R.id.description);

        membersRow = (RelativeLayout) view.findViewById(R.id.membersRow);
        discussionsRow = (RelativeLayout) view.findViewById(R.id.discussionsRow);
        discussionsSeparator = (View) view.findViewById(R.id.discussionsSeparator);
        libraryRow = (RelativeLayout) view.findViewById(R.id.libraryRow);
        librarySeparator = (View) view.findViewById(R.id.librarySeparator);
        blogsRow = (RelativeLayout) view.findViewById(R.id.blogsRow);
        announcementsRow = (RelativeLayout) view.findViewById(R.id.announcementsRow);

        membersTitle = (TextView) view.findViewById(R.id.membersTitle);
        membersCount = (TextView) view.findViewById(R.id.membersCount);
        discussionsTitle = (TextView) view.findViewById(R.id.discussionsTitle);
        discussionsCount = (TextView) view.findViewById(R.id.discussionsCount);
        libraryTitle = (TextView) view.findViewById(R.id.libraryTitle);
        libraryCount = (TextView) view.findViewById(R.id.libraryCount);
        blogsTitle = (TextView) view.findViewById(R.id.blogsTitle);
        blogsCount = (TextView) view.findViewById(R.id.blogsCount);
        announcementsTitle = (TextView) view.findViewById(R.id.announcementsTitle);

        // Pull to refresh
        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull refetches the community list; the task result redraws the screen and
                // hides the spinner.
                refreshCommunities();
            }
        });

        // Color scheming
        ptrLayout.setColorSchemeColors(organization.getMainColor());

        // Members
        membersRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CommunityMembersActivity.class);
                // The handlers read the community found by setUpView; when no community is found
                // the whole scroll view is hidden, so these rows cannot be tapped.
                intent.putExtra("CommunityKey", community.getCommunityKey());
                intent.putExtra("CommunityName", community.getCommunityName());
                intent.putExtra("MemberCount", community.getMemberCount());
                startActivity(intent);
            }
        });

        // Discussions
        discussionsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DiscussionsActivity.class);
                intent.putExtra("DiscussionKey", community.getDiscussionKey());
                intent.putExtra("DiscussionName", community.getDiscussionName());
                intent.putExtra("IsCommunityMember", userIsCommunityMember);
                startActivity(intent);
            }
        });

        // Library
        libraryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LibraryEntriesActivity.class);
                intent.putExtra("LibraryKey", community.getLibraryKey());
                intent.putExtra("LibraryName", community.getLibraryName());

                // The description is added only when a matching library has already been fetched
                // and has a non-empty description; otherwise the extra is left out.
                if (communityLibrary != null) {
                    if (!TextUtils.isEmpty(communityLibrary.getLibraryDescription())) {
                        intent.putExtra("LibraryDescription", communityLibrary.getLibraryDescription());
                    }
                }

                intent.putExtra("CommunityName", community.getCommunityName());
                intent.putExtra("CommunityKey", community.getCommunityKey());
                // The document count is passed as the number of entries, and ShowCommunity false
                // tells the library screen it was opened from a community.
                intent.putExtra("Entries", community.getDocumentCount());
                intent.putExtra("ShowCommunity", false);
                startActivity(intent);
            }
        });

        // Blogs
        blogsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), BlogsActivity.class);
                intent.putExtra("CommunityKey", community.getCommunityKey());
                intent.putExtra("IsCommunityMember", userIsCommunityMember);
                startActivity(intent);
            }
        });

        // Announcements
        announcementsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AnnouncementsActivity.class);
                // Unlike the other rows, this uses the key from the fragment arguments, not the
                // looked-up community.
                intent.putExtra("CommunityKey", communityKey);
                startActivity(intent);
            }
        });

        // Sponsorship
        FrameLayout sponsorshipView = super.configureSponsorship(inflater, organization, null);

        if (sponsorshipView != null) {
            LinearLayout communityLandingContainer = (LinearLayout) view.findViewById(R.id.communityLandingContainer);
            // Index 0 puts the sponsorship banner above every other child of the container.
            communityLandingContainer.addView(sponsorshipView, 0);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // setUpMenu runs first and returns early until both the menu and a community exist.
        setUpMenu();
        setUpView();
    }


    @Override
    public void onPause() {
        // Tasks are cancelled before the fragment is paused; only the subscription task is
        // cancelled here.
        cancelTasks();

        super.onPause();
    }


    /**
     * Sets up the view
     */
    @Override
    public void setUpView() {
        // Returns when the fragment is detached, because the action bar and the string resources
        // need an activity.
        if (getActivity() == null) {
            return;
        }

        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.CommunitiesActivityLabel));
        actionBar.setSubtitle(communityName);

        // Fetch the community
        community = null;

        // Try from the user's membership list
        List<Community> myCommunities = getApplicationManager().getMyCommunities();

        // The membership list is searched first, so a community in both lists is marked as one the
        // user belongs to; keys are compared with equals, and a null key is skipped.
        for (Community c : myCommunities) {
            if (c.getCommunityKey() != null && c.getCommunityKey().equals(communityKey)) {
                community = c;
                userIsCommunityMember = true;
                break;
            }
        }

        // Try from the full list
        if (community == null) {
            // Only reached when the user is not a member; a match here leaves
            // userIsCommunityMember unchanged.
            List<Community> allCommunities = getApplicationManager().getAllCommunities();

            for (Community c : allCommunities) {
                if (c.getCommunityKey() != null && c.getCommunityKey().equals(communityKey)) {
                    community = c;
                    break;
                }
            }
        }

        // Check that we found the Community
        if (this.community == null) {
            // Failed to find the community
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_LONG).show();
            // When no match is found the content is hidden and nothing below runs, so the rows and
            // the menu keep their previous state.
            scrollView.setVisibility(View.GONE);
            return;
        }

        // Identify which rows should be displayed
        if (community.getDiscussionKey() == null || community.getDiscussionKey().equals(EMPTY_GUID)) {
            discussionsRow.setVisibility(View.GONE);
            discussionsSeparator.setVisibility(View.GONE);
        } else {
            discussionsRow.setVisibility(View.VISIBLE);
            discussionsSeparator.setVisibility(View.VISIBLE);
        }
        if (community.getLibraryKey() == null || community.getLibraryKey().equals(EMPTY_GUID)) {
            libraryRow.setVisibility(View.GONE);
            librarySeparator.setVisibility(View.GONE);
        } else {
            libraryRow.setVisibility(View.VISIBLE);
            librarySeparator.setVisibility(View.VISIBLE);

            // The library list is requested only when the library row is shown; the match is made
            // later by key in GetLibraryTask.
            fetchLibrary();
        }


        // Automatically subscribe to the discussion, if not already subscribed
        if (!community.isSubscribedToDiscussion()) {
            // The key must be non-null, non-empty, not the text "null" and not EMPTY_GUID before a
            // subscribe request is sent; the request runs only when the community reports it is
            // not already subscribed.
            if (this.community.getDiscussionKey() != null
                    && this.community.getDiscussionKey().length() > 0
                    && !this.community.getDiscussionKey().equals("null")
                    && !this.community.getDiscussionKey().equals(EMPTY_GUID)) {
                subscribeToDiscussion();
            }
        }

        // Show the scrollView in case it was hidden
        scrollView.setVisibility(View.VISIBLE);

        // The description arrives as HTML and is converted for display by Tools.convertHtml.
        description.setText(Tools.convertHtml(community.getDescription()));

        /////////////////////////////////////////////////////////
        // Change colors

        Organization organization = getApplicationManager().getSelectedOrg();
        int mainColor = organization.getMainColor();


        // Grey out options where there are no items
        // Members
        if (community.getMemberCount() > 0) {
            // A section with at least one item gets the organization's main colour for its title
            // and black for its count; a count of zero greys both out.
            membersTitle.setTextColor(mainColor);
            membersCount.setTextColor(Color.BLACK);
        } else {
            membersTitle.setTextColor(Color.GRAY);
            membersCount.setTextColor(Color.GRAY);
        }

        // Discussions
        if (community.getDiscussionCount() > 0) {
            discussionsTitle.setTextColor(mainColor);
            discussionsCount.setTextColor(Color.BLACK);
        } else {
            discussionsTitle.setTextColor(Color.GRAY);
            discussionsCount.setTextColor(Color.GRAY);
        }

        // Library
        if (community.getDocumentCount() > 0) {
            libraryTitle.setTextColor(mainColor);
            libraryCount.setTextColor(Color.BLACK);
        } else {
            libraryTitle.setTextColor(Color.GRAY);
            libraryCount.setTextColor(Color.GRAY);
        }

        // Announcements has no count, so its title always gets the main colour.
        announcementsTitle.setTextColor(mainColor);

        // Blogs
        if (community.getBlogCount() > 0) {
            // Blogs with posts are shown; with none, the row is hidden if the organization lists
            // "blog" among its disabled menu items, and otherwise it is greyed out.
            blogsRow.setVisibility(View.VISIBLE);
            blogsTitle.setTextColor(mainColor);
            blogsCount.setTextColor(Color.BLACK);
        } else {
            if (organization.getDisabledMenuItems().contains("blog")) {
                blogsRow.setVisibility(View.GONE);
            } else {
                blogsTitle.setTextColor(Color.GRAY);
                blogsCount.setTextColor(Color.GRAY);
            }
        }
        /////////////////////////////////////////////////////////


        // Members count label
        if (community.getMemberCount() == 1) {
            // A count of exactly one uses the singular string; any other count, including zero,
            // fills the "[n]" placeholder, so 12 members turns "[n]" into "12".
            membersCount.setText(getString(R.string.CommunityMembersCountLabelOne));
        } else {
            membersCount.setText(getString(R.string.CommunityMembersCountLabel).replace("[n]", String.valueOf(community.getMemberCount())));
        }

        if (community.getDiscussionCount() == 1) {
            discussionsCount.setText(getString(R.string.CommunityDiscussionsCountLabelOne));
        } else {
            discussionsCount.setText(getString(R.string.CommunityDiscussionsCountLabel).replace("[n]", String.valueOf(community.getDiscussionCount())));
        }

        if (community.getDocumentCount() == 1) {
            libraryCount.setText(getString(R.string.CommunityLibraryCountLabelOne));
        } else {
            libraryCount.setText(getString(R.string.CommunityLibraryCountLabel).replace("[n]", String.valueOf(community.getDocumentCount())));
        }

        if (community.getBlogCount() == 1) {
            blogsCount.setText(getString(R.string.CommunityBlogsCountLabelOne));
        } else {
            blogsCount.setText(getString(R.string.CommunityBlogsCountLabel).replace("[n]", String.valueOf(community.getBlogCount())));
        }
    }


    /*
     * Call to refresh communities
     */
    private void refreshCommunities() {
        // Returns when the fragment is detached, because the task needs an activity as its
        // context.
        if (getActivity() == null) {
            return;
        }

        // Only fetch the communities if we're not already doing so
        if (getCommunitiesTask == null || !getCommunitiesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Organization organization = getApplicationManager().getSelectedOrg();

            // A new task is built for each request because an AsyncTask can only be executed once;
            // the thread-pool executor lets it run alongside the library and subscribe tasks.
            getCommunitiesTask = new GetCommunitiesTask(getActivity());
            GetCommunitiesTask.Args args = getCommunitiesTask.new Args(organization.getTenantCode());
            getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }


    /*
     * Fetch the library
     */
    private void fetchLibrary() {
        // Skips the request while a previous fetch is running; the next setUpView call can start
        // it again.
        if (getLibraryTask != null && getLibraryTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            return;
        }

        // The whole library list for the tenant is requested, and GetLibraryTask picks out the one
        // matching the community.
        Organization organization = getApplicationManager().getSelectedOrg();

        getLibraryTask = new GetLibraryTask(getActivity());
        GetLibraryTask.Args args = getLibraryTask.new Args(organization.getTenantCode());
        getLibraryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }


    /*
     * Subscribe to the discussion
     */
    private void subscribeToDiscussion() {
        // Returns when the fragment is detached, because the task needs an activity as its
        // context.
        if (getActivity() == null) {
            return;
        }

        // Only subscribe if we're not already doing so
        if (subscribeTask == null || !subscribeTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Organization organization = getApplicationManager().getSelectedOrg();

            subscribeTask = new SubscribeTask(getActivity());
            // The discussion key is read from the community when the task is created, so a later
            // lookup does not change an existing request.
            SubscribeTask.Args args = subscribeTask.new Args(organization.getTenantCode(), community.getDiscussionKey());
            subscribeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }


    /**
     * GetCommunities asynchronous task
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
        /**
         * Used only to make the network call in the background; onPostExecute works with the
         * fragment's current activity.
         */
        private Context context;

        public GetCommunitiesTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(GetCommunitiesTask.Args... args) {
            // Only the first argument is read; the callers always pass exactly one Args.
            Args parameters = args[0];
            return NetworkManager.getInstance().getViewableCommunities(context, parameters.tenantCode);
        }


        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // When the fragment is detached by the time the result arrives, the result is dropped
            // and the spinner is left as it is.
            if (getActivity() == null) {
                return;
            }

            if (response.success) {
                try {
                    // The data is cast to a list of communities; a wrong type or a failure in
                    // setUpView is caught and logged, and the cache may already have been replaced
                    // by then.
                    ArrayList<Community> communityList = (ArrayList<Community>) response.data;

                    // Replacing the cached full list lets the setUpView call just below find the
                    // latest copy of this community.
                    getApplicationManager().setAllCommunities(communityList);

                    setUpView();
                    setUpMenu();
                } catch (Exception ex) {
                    Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        // The stack trace is printed only when the exception has no message, since
                        // the log line above would otherwise carry no detail.
                        ex.printStackTrace();
                    }
                }
            } else if (!response.success
                    && response.message != null
                    && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                // Notify user they need to re-login and take them to the login screen
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                }
            } else {
                // Any other failure, including a null message, is only logged.
                Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
            }

            // Hide pull to refresh spinner
            ptrLayout.setRefreshing(false);
        }


        /**
         * Inner, non-static class, so it is created through a task instance, as in
         * getCommunitiesTask.new Args(...).
         */
        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }


    /**
     * GetLibraryTask asynchronous task
     */
    public class GetLibraryTask extends AsyncTask<GetLibraryTask.Args, Void, NetworkResponse> {
        private Context context;

        public GetLibraryTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(GetLibraryTask.Args... args) {
            // Only the first argument is read; fetchLibrary always passes exactly one Args.
            Args parameters = args[0];
            return NetworkManager.getInstance().getLibraryList(context, parameters.tenantCode);
        }


        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // When the fragment is detached by the time the result arrives, the fetched library is
            // not stored.
            if (getActivity() == null) {
                return;
            }

            if (response.success) {
                try {
                    ArrayList<Library> libraryList = (ArrayList<Library>) response.data;
                    // Find the library that matches the one in the community
                    for (Library l : libraryList) {
                        // The first library whose key equals the community's library key is
                        // stored; with no match, communityLibrary keeps its previous value, and a
                        // library with a null key throws into the catch below.
                        if (l.getLibraryKey().equals(community.getLibraryKey())) {
                            communityLibrary = l;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Received a success response, but was unable to extract community library: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }
                }
            } else if (!response.success
                    && response.message != null
                    && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                // Notify user they need to re-login and take them to the login screen
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                }
            } else {
                // Other failures are only logged, and the library row then opens without a
                // description.
                Log.e(TAG, "GetLibraryTask failed: " + response.message);
            }
        }


        /**
         * Inner, non-static class, so it is created through a task instance.
         */
        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }


    /**
     * SubscribeTask asynchronous task
     */
    public class SubscribeTask extends AsyncTask<SubscribeTask.Args, Void, NetworkResponse> {
        /**
         * Used only to make the subscribe call in the background.
         */
        private Context context;

        public SubscribeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Nothing is prepared before the background call; this only defers to AsyncTask.
            super.onPreExecute();
        }


        @Override
        protected NetworkResponse doInBackground(SubscribeTask.Args... args) {
            Args parameters = args[0];
            // Sends the subscription for the given tenant and discussion; the local community
            // object is not updated afterwards.
            return NetworkManager.getInstance().subscribeToDiscussion(context, parameters.tenantCode, parameters.discussionKey);
        }


        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // When the fragment is detached by the time the result arrives, the result is ignored.
            if (getActivity() == null) {
                return;
            }

            if (response.success) {
                // Success is only logged; nothing on screen changes.
                Log.d(TAG, "Subscribed to discussion successfully.");
            } else if (!response.success
                    && response.message != null
                    && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                // Notify user they need to re-login and take them to the login screen
                ((BaseActivity) getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "SubscribeTask failed: " + response.message);
            }
        }


        /**
         * Holds the tenant code and discussion key captured when subscribeToDiscussion runs.
         */
        protected class Args {
            public String tenantCode;
            public String discussionKey;

            public Args(String tenantCode, String discussionKey) {
                this.tenantCode = tenantCode;
                this.discussionKey = discussionKey;
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu that holds the settings item shown or hidden by setUpMenu.
        inflater.inflate(R.menu.communities_list, menu);

        // Every time the menu is created, the community list is refreshed; the result arrives
        // later on the main thread, after this.menu has been stored below.
        refreshCommunities();

        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.settings:
                Intent intent = new Intent(getActivity(), CommunitySettingsActivity.class);
                // The settings item is visible and enabled only when setUpMenu found a usable
                // discussion key, so the community is set when this runs.
                intent.putExtra("DiscussionKey", community.getDiscussionKey());
                startActivity(intent);
                return true;
            default:
                break;
        }

        // Any other item is handled by the base fragment.
        return super.onOptionsItemSelected(menuItem);
    }


    private void setUpMenu() {
        // The community may not have been found
        if (menu == null || community == null) {
            // Returns until the menu exists and a community has been found, so a failed lookup
            // leaves the item as it was.
            return;
        }

        MenuItem menuItem = menu.findItem(R.id.settings);

        // Settings
        if (community.getDiscussionKey() == null || community.getDiscussionKey().equals(EMPTY_GUID) || community.getDiscussionKey().length() == 0) {
            menuItem.setVisible(false);
            menuItem.setEnabled(false);
        } else {
            menuItem.setVisible(true);
            menuItem.setEnabled(true);
        }
    }


    protected void cancelTasks() {
        if (subscribeTask != null) {
            // Passing true interrupts the background call; a cancelled AsyncTask does not run
            // onPostExecute. Setting the field to null lets the next subscribeToDiscussion start a
            // new task.
            subscribeTask.cancel(true);
            subscribeTask = null;
        }
    }
}
