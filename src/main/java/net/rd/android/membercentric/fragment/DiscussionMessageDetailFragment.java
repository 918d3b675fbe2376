package net.rd.android.membercentric.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.DiscussionsDetailActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

public class DiscussionMessageDetailFragment extends BaseFragment {

    private static final String TAG = "DiscusDetFrag";
    private String threadKey = null;
    private String discussionKey = null;
    private int idx = 0;
    private String originalMessageKey = null;
    private String threadAuthorKey = null;
    private String currentUserContactKey = null;

    private LinearLayout header;
    private RoundedImageView avatar;
    private TextView authorName;
    private TextView postedDate;
    private TextView subject;
    private RelativeLayout bestAnswer;
    private WebView body;

    private Menu menu;
    private DiscussionMessage msg;

    static DiscussionMessageDetailFragment newInstance(String threadKey, String discussionKey, int idx, String originalMessageKey, String threadAuthorKey) {
        // create a new instance of the message details fragment
        DiscussionMessageDetailFragment frag = new DiscussionMessageDetailFragment();

        // put the message/thread key in for need-to-know reasons
        Bundle arguments = new Bundle();
        arguments.putString("ThreadKey", threadKey);
        arguments.putString("DiscussionKey", discussionKey);
        arguments.putInt("idx", idx);
        arguments.putString("DiscussionOriginalMessageKey", originalMessageKey);
        arguments.putString("DiscussionThreadAuthorKey", threadAuthorKey);
        // finish
        frag.setArguments(arguments);
        return frag;

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // get the data before binding to the view
        // obtain the thread key from the arguments
        this.threadKey = this.getArguments().getString("ThreadKey");
        this.discussionKey = this.getArguments().getString("DiscussionKey");
        this.idx = this.getArguments().getInt("idx", 0);
        this.originalMessageKey = this.getArguments().getString("DiscussionOriginalMessageKey");
        this.threadAuthorKey = this.getArguments().getString("DiscussionThreadAuthorKey");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Organization org = getApplicationManager().getSelectedOrg();
        if(org != null && container != null) {
            // get this user's contact key
            this.currentUserContactKey = PreferencesManager.getSelfContactKey(this.getContext(), org.getTenantCode());

            // grab the content out of the XML file
            View v = inflater.inflate(R.layout.discussions_message_detail_content, container, false);

            // user icon and details
            header = (LinearLayout)v.findViewById(R.id.listMessageDetailHeaderContainer);
            avatar = (RoundedImageView)v.findViewById(R.id.listMessageDetailIcon);
            authorName = (TextView)v.findViewById(R.id.listMessageDetailAuthorName);
            postedDate = (TextView)v.findViewById(R.id.listMessageDetailDate);

            // best answer tag
            bestAnswer = (RelativeLayout)v.findViewById(R.id.bestAnswer);

            // subject, body
            subject = (TextView)v.findViewById(R.id.listMessageDetailSubject);
            body = (WebView)v.findViewById(R.id.listMessageDetailBody);

            // override link behavior in webview
            body.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel") || url.startsWith("mailto"))) {
                        // if this is a link on the organization's domain, let's add credential passing by default
                        Uri uriToOpen = Tools.ssoLinkForOrg(url, DiscussionMessageDetailFragment.this.getApplicationManager().getSelectedOrg(), view.getContext());

                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uriToOpen));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(view.getContext(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });
            body.setBackgroundColor(0x00000000);
            body.getSettings().setJavaScriptEnabled(true);

            // populate the view with data
            setUpView();

            // return view
            return v;
        }
        else
        {
            return new View(getActivity());
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // update our view in case the data has changed since the message details view was brought up
        setUpView();

    }

    @Override
    public void setUpView() {

        Organization org = getApplicationManager().getSelectedOrg();
        if(org == null || getActivity() == null)
            return;

        // obtain the messages from the application manager
        msg = getApplicationManager().getDiscussionMessage(threadKey, idx);
        if(msg != null) {
            // set values from the message

            // author
            authorName.setText(msg.getAuthorName());
            // posted date
            postedDate.setText(msg.getDatePosted().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"));

            // subject
            subject.setText(msg.getSubject());

            // best answer?
            if(msg.isBestAnswer())
                bestAnswer.setVisibility(View.VISIBLE);
            else
                bestAnswer.setVisibility(View.GONE);

            // message body and attachments
            String formattedBody = msg.getFormattedBody(org.getMainColor());
            StringBuilder fullHtmlBuilder = new StringBuilder(formattedBody);
            if (msg.getAttachments() != null && msg.getAttachments().length() > 0) {
                fullHtmlBuilder.append("<hr><strong>Attachments</strong><p>");
                fullHtmlBuilder.append(msg.getAttachments());
                fullHtmlBuilder.append("</p>");
            }
            body.loadDataWithBaseURL("file:///android_asset/", fullHtmlBuilder.toString(), "text/html", "utf-8", null);

            // avatar
            String url = msg.getAuthorPictureUrl();
            if(url != null && url.length() > 0 && !url.equals("null")) {
                if(msg.isAuthorCompany()) {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    avatar.setOval(false);
                } else {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.setOval(true);
                }
                Picasso.with(getActivity())
                        .load(url)
                        .placeholder(R.drawable.nophoto)
                        .into(avatar);
            } else {
                avatar.setImageResource(R.drawable.nophoto);
            }

            body.scrollTo(0,0);

            // add a click handler on the head portion (avatar/name)
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DiscussionMessageDetailFragment.this.getActivity() != null) {

                        Intent i = new Intent(DiscussionMessageDetailFragment.this.getActivity(), UserProfileActivity.class);

                        // pass on the contact key
                        i.putExtra("ContactKey", msg.getAuthorContactKey());


                        // start the activity
                        startActivity(i);
                    }
                }
            });

        } else {
            // message not loaded, log an error
            Log.e(TAG, "Unable to load message");
        }

    }

    @Override
    public void onDestroy() {
        // kill the webview
        if(body != null)
        {
            body.loadUrl("about:blank");
            body = null;
        }
        super.onDestroy();
    }

    private void setUpMenu() {

        if(menu == null)
            return;

        // user is a member of the community?
        boolean userIsMemberOfCommunity = false;

        for(Community community : getApplicationManager().getMyCommunities()) {
            if(community.getDiscussionKey() != null && community.getDiscussionKey().equals(this.discussionKey)) {
                userIsMemberOfCommunity = true;
                break;
            }
        }

        MenuItem recommendItem = menu.findItem(R.id.recommend);
        if(recommendItem != null) {
            if(userIsMemberOfCommunity) {

                if (msg != null && msg.isRecommendedByContact(currentUserContactKey)) {
                    recommendItem.setIcon(R.drawable.ic_action_recommend_up);
                    recommendItem.setTitle(getString(R.string.MenuItemUnrecommend));
                } else {
                    recommendItem.setIcon(R.drawable.ic_action_recommend_up_off);
                    recommendItem.setTitle(getString(R.string.MenuItemRecommend));
                }
            } else {
                recommendItem.setVisible(false);
            }
        }

        MenuItem menuItem = menu.findItem(R.id.toggleBestAnswer);
        if(menuItem != null) {
            // user is logged in as the author?
            if (msg != null && this.threadAuthorKey != null && this.threadAuthorKey.equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {

                // make certain that this isn't the orignal message
                if (!msg.getDiscussionPostKey().equals(this.originalMessageKey)) {

                    // set text depending on whether this is the best answer or not
                    if (msg.isBestAnswer()) {
                        // yes this is the best answer so offer to unmark
                        menuItem.setTitle(R.string.MenuItemRemoveBestAnswer);
                    } else if (!msg.isBestAnswer()) {
                        // no this is not marked as the best answer offer to mark
                        menuItem.setTitle(R.string.MenuItemMarkBestAnswer);
                    }

                    menuItem.setVisible(true);


                } else {
                    menuItem.setVisible(false);
                }

            } else {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // inflate the menu for actions
        menuInflater.inflate(R.menu.list_message_detail, menu);
        this.menu = menu;
        setUpMenu();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if(getActivity() == null)
            return super.onOptionsItemSelected(menuItem);
        // get the menu item id
        int id = menuItem.getItemId();
        if(id == R.id.recommend) {
            if(menuItem.getTitle().equals(this.getString(R.string.MenuItemRecommend))) {

                // add the recommendation
                RecommendTask recommendTask = new RecommendTask(getActivity());

                RecommendTask.Args recommendTaskArgs = recommendTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(),
                                                                              msg.getDiscussionPostKey(),
                                                                              false);
                // execute the task
                recommendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recommendTaskArgs);

                // add to the array
                msg.addRecommendationFromContact(currentUserContactKey);

                // transform icon
                menuItem.setTitle(getString(R.string.MenuItemUnrecommend));
                menuItem.setIcon(R.drawable.ic_action_recommend_up);

                return true;
            } else if(menuItem.getTitle().equals(this.getString(R.string.MenuItemUnrecommend))) {
                // user has already recommended the message
                // execute the query to remove it
                RecommendTask recommendTask = new RecommendTask(getActivity());

                RecommendTask.Args recommendTaskArgs = recommendTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(),
                                                                              msg.getDiscussionPostKey(),
                                                                              true);
                // execute the task
                recommendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recommendTaskArgs);

                // remove from the array
                msg.removeRecommendationFromContact(currentUserContactKey);

                // transform icon
                menuItem.setTitle(getString(R.string.MenuItemRecommend));
                menuItem.setIcon(R.drawable.ic_action_recommend_up_off);

                return true;
            } else {
                Log.e(TAG, "Menu item was in an unknown state, aborting");
                return true;
            }
        } else if(id == R.id.toggleBestAnswer) {

            Log.d(TAG, "Menu item selected (Best Answer)");

            ToggleBestAnswerTask toggleBestAnswerTask = new ToggleBestAnswerTask(getActivity());
            ToggleBestAnswerTask.Args args = toggleBestAnswerTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(),
                                                                           msg.getDiscussionPostKey());

            // execute the task
            toggleBestAnswerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

        }

        // pass on to the base class
        return super.onOptionsItemSelected(menuItem);
    }

    // recommendation activity
    public class RecommendTask extends AsyncTask<RecommendTask.Args, Void, NetworkResponse> {

        private Context context;
        private boolean isUnrecommend = false;

        public RecommendTask(Context context)
        {
            this.context = context;
        }

        protected class Args
        {
            public String tenantCode;
            public String messageKey;
            public boolean isUnrecommend;

            public Args(String tenantCode, String messageKey, boolean isUnrecommend)
            {
                this.tenantCode = tenantCode;
                this.messageKey = messageKey;
                this.isUnrecommend = isUnrecommend;
            }
        }

        @Override
        protected NetworkResponse doInBackground(RecommendTask.Args... args) {

            RecommendTask.Args argsObj = args[0];

            // cache unrecommend
            this.isUnrecommend = argsObj.isUnrecommend;

            if(argsObj.isUnrecommend) {
                return NetworkManager.getInstance().removeDiscussionPostRecommendation(context, argsObj.tenantCode, argsObj.messageKey);
            } else {
                return NetworkManager.getInstance().addDiscussionPostRecommendation(context, argsObj.tenantCode, argsObj.messageKey);
            }

        }

        @Override
        protected void onPostExecute(NetworkResponse response) {

            super.onPostExecute(response);

            // is our activity no longer around?
            if(getActivity() == null)
                return;

            // get menuItem
            MenuItem item = menu.findItem(R.id.recommend);

            if(item != null) {
                item.setEnabled(true);
            }

            // restore the local recommendation state if the request did not succeed
            if(!response.success && msg != null) {
                if(isUnrecommend)
                    msg.addRecommendationFromContact(currentUserContactKey);
                else
                    msg.removeRecommendationFromContact(currentUserContactKey);
                setUpMenu();
            }

            // handle the response
            if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                if(getActivity() != null)
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
            }
            else if(!response.success)
            {
                Log.e(TAG, "RecommendTask failed: " + response.message);
            }

        }
    }

    // best answer activity
    public class ToggleBestAnswerTask extends AsyncTask<ToggleBestAnswerTask.Args, Void, NetworkResponse> {

        private Context context;
        private boolean isUnrecommend = false;

        public ToggleBestAnswerTask(Context context)
        {
            this.context = context;
        }

        protected class Args
        {
            public String tenantCode;
            public String messageKey;

            public Args(String tenantCode, String messageKey)
            {
                this.tenantCode = tenantCode;
                this.messageKey = messageKey;
            }
        }

        @Override
        protected NetworkResponse doInBackground(ToggleBestAnswerTask.Args... args) {

            ToggleBestAnswerTask.Args argsObj = args[0];

            Log.d(TAG, "ToggleBestAnswerTask started");

            return NetworkManager.getInstance().discussionMessageToggleBestAnswer(context, argsObj.tenantCode, argsObj.messageKey);

        }

        @Override
        protected void onPostExecute(NetworkResponse response) {

            super.onPostExecute(response);

            // is our activity no longer around?
            if(getActivity() == null)
                return;

            if(response.success) {

                // mark the message object as best answer
                msg.setIsBestAnswer(!msg.isBestAnswer());

                // now that we've changed the value
                // we need to reset the menu to show the right text
                // depending on the state of the message
                setUpMenu();

                setUpView();

                // load up the messages array and update our copy
                List<DiscussionMessage> messages = getApplicationManager().getDiscussionMessages(threadKey);

                for(int x = 0; x < messages.size(); x++)
                {
                    DiscussionMessage m = messages.get(x);
                    if(m.getDiscussionPostKey() != null && m.getDiscussionPostKey().equals(msg.getDiscussionPostKey()))
                    {
                        // key in array matches the one that we've selected, sync the best answer yes/no with msg
                        m.setIsBestAnswer(msg.isBestAnswer());

                    }
                    else if(msg.isBestAnswer() && m.isBestAnswer())
                    {
                        // writing to the msg is yes (latest best answer), the one that is in the array now is yes (prev best answer)
                        // we need to reverse that since there can be only one
                        m.setIsBestAnswer(false);
                    }
                }

                // store the array back in the application manager
                getApplicationManager().setDiscussionMessages(threadKey, messages);

                // if we are in the discussions detail activity, we need to update the item detail list
                if(DiscussionMessageDetailFragment.this.getActivity() instanceof  DiscussionsDetailActivity)
                {
                    ((DiscussionsDetailActivity)DiscussionMessageDetailFragment.this.getActivity()).threadContentHasChanged();
                }

                // set the refresh flag on the application global
                getApplicationManager().setRefreshThreadList(true);

                Log.d(TAG, "ToggleBestAnswerTask succeeded");

            }

            // handle the response
            if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                if(getActivity() != null)
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
            }
            else if(!response.success)
            {
                Log.e(TAG, "ToggleBestAnswerTask failed: " + response.message);
            }

        }
    }

}
