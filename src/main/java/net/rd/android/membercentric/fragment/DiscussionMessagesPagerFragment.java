/*
 * Shows the messages of one discussion thread as swipeable pages, one detail fragment per message,
 * with reply-all, reply-to-sender and forward-by-email buttons that act on the page in view.
 * onCreate reads the thread, discussion and starting index from the arguments; onCreateView wires
 * the buttons and calls setUpView, which fills the messages list that the inner adapter reads for
 * its page count and titles. The starting index is applied once and then cleared, and refresh
 * carries the current page into the next rebuild. The buttons fetch their message by thread key
 * and pager position, not from the messages list.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.DiscussionMessageComposeActivity;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

public class DiscussionMessagesPagerFragment extends BaseFragment {
    private static final String TAG = "DiscPagFrag";

    private FloatingActionsMenu fabMenu;
    private FloatingActionButton fabReplyAll;
    private FloatingActionButton fabReplySender;
    private FloatingActionButton fabForwardAsEmail;
    private ViewPager pager = null;
    private PagerAdapter adapter = null;
    /**
     * Replaced on every setUpView; the adapter's count and titles read whatever list this holds at
     * the time.
     */
    private List<DiscussionMessage> messages = new ArrayList<>();
    private String threadKey = null;
    private String discussionKey = null;
    private String originalMessageKey = null;
    private String threadAuthorKey = null;

    /**
     * Page to jump to on the next setUpView; -1 means keep the pager where it is.
     */
    private int selectedIdx = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        threadKey = getArguments().getString("ThreadKey");
        discussionKey = getArguments().getString("DiscussionKey");
        // Defaults to the first message when the caller gave no index.
        selectedIdx = getArguments().getInt("idx", 0);
        originalMessageKey = getArguments().getString("DiscussionOriginalMessageKey");
        threadAuthorKey = getArguments().getString("DiscussionThreadAuthorKey");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Organization selectedOrg = getApplicationManager().getSelectedOrg();

        // Without an organization or a parent container, an empty placeholder view is returned and
        // no buttons or pager are set up.
        if (selectedOrg != null && container != null) {
            View view = inflater.inflate(R.layout.pager_discussions, container, false);
            pager = (ViewPager) view.findViewById(R.id.pager);
            fabMenu = (FloatingActionsMenu) view.findViewById(R.id.fab);
            fabReplyAll = (FloatingActionButton) view.findViewById(R.id.fabReplyAll);
            fabReplySender = (FloatingActionButton) view.findViewById(R.id.fabReplySender);
            fabForwardAsEmail = (FloatingActionButton) view.findViewById(R.id.fabForwardAsEmail);

            // The darker shade is the pressed colour for all three buttons, so each shows the same
            // highlight colour with the same press feedback.
            int darkenedColor = Tools.getDarkenedColor(selectedOrg.getHlColor());

            fabReplyAll.setColorNormal(selectedOrg.getHlColor());
            fabReplyAll.setColorPressed(darkenedColor);
            fabReplyAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The pager position doubles as the message index within the thread, so it is
                    // passed on as "idx" for the compose screen.
                    int pos = pager.getCurrentItem();
                    DiscussionMessage discussionMessage = getApplicationManager().getDiscussionMessage(threadKey, pos);
                    Intent intent = new Intent(getActivity(), DiscussionMessageComposeActivity.class);
                    intent.putExtra("ThreadKey", discussionMessage.getThreadKey());
                    intent.putExtra("DiscussionKey", discussionMessage.getDiscussionKey());
                    intent.putExtra("DiscussionName", discussionMessage.getDiscussionName());
                    intent.putExtra("DiscussionPostKey", discussionMessage.getDiscussionPostKey());
                    intent.putExtra("Subject", discussionMessage.getSubject());
                    intent.putExtra("idx", pos);
                    startActivity(intent);
                    fabMenu.collapse();
                }
            });

            fabReplySender.setColorNormal(selectedOrg.getHlColor());
            fabReplySender.setColorPressed(darkenedColor);
            fabReplySender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int pos = pager.getCurrentItem();
                    DiscussionMessage discussionMessage = getApplicationManager().getDiscussionMessage(threadKey, pos);
                    Intent intent = new Intent(getActivity(), DiscussionMessageComposeActivity.class);
                    intent.putExtra("ThreadKey", discussionMessage.getThreadKey());
                    intent.putExtra("DiscussionKey", discussionMessage.getDiscussionKey());
                    intent.putExtra("DiscussionName", discussionMessage.getDiscussionName());
                    intent.putExtra("DiscussionPostKey", discussionMessage.getDiscussionPostKey());
                    intent.putExtra("Subject", discussionMessage.getSubject());
                    // Unlike reply-all, this listener also passes the author name and sets
                    // ReplyToSender, which is all that tells the two replies apart.
                    intent.putExtra("AuthorName", discussionMessage.getAuthorName());
                    intent.putExtra("ReplyToSender", true);
                    intent.putExtra("idx", pos);
                    startActivity(intent);
                    fabMenu.collapse();
                }
            });

            fabForwardAsEmail.setColorNormal(selectedOrg.getHlColor());
            fabForwardAsEmail.setColorPressed(darkenedColor);
            fabForwardAsEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Builds a share intent for any app that accepts ACTION_SEND, with the message
                    // subject and the body placed below blank lines and a separator line so the
                    // user can write above the quoted text.
                    DiscussionMessage discussionMessage = getApplicationManager().getDiscussionMessage(threadKey, pager.getCurrentItem());

                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, discussionMessage.getSubject());
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n----------\n\n" + discussionMessage.getBody());
                        startActivity(intent);
                        fabMenu.collapse();

                    } catch (Exception e) {
                        // Reached when startActivity fails, for example when no installed app can
                        // take the intent; the menu then stays open.
                        Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });

            setUpView();

            return view;

        } else {
            return new View(getActivity());
        }
    }

    /**
     * Keeps the page the user is on across the rebuild, since setUpView otherwise leaves
     * selectedIdx at -1 and skips repositioning.
     */
    public void refresh() {
        selectedIdx = pager.getCurrentItem();
        setUpView();
    }

    @Override
    public void setUpView() {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        if (selectedOrg == null || getActivity() == null) {
            return;
        }
        messages = getApplicationManager().getDiscussionMessages(threadKey);
        // A fresh adapter on each call drops the old one so the pager rebuilds its pages from the
        // newly loaded list.
        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);
        if (selectedIdx >= 0) {
            // The index must fall inside the list: with 5 messages, idx 3 opens the fourth page,
            // but with 3 messages idx 3 fails the check and the hosting activity is closed.
            if (messages != null && messages.size() > selectedIdx) {
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
            } else {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            // Cleared after one use so later setUpView calls leave the pager's position alone
            // unless refresh sets it again.
            selectedIdx = -1;
        }

        boolean allowPosting = false;
        // Posting is allowed only when one of the user's communities uses this discussion;
        // otherwise the whole reply and forward menu is hidden.
        for (Community community : getApplicationManager().getMyCommunities()) {
            if (community.getDiscussionKey() != null && community.getDiscussionKey().equals(discussionKey)) {
                allowPosting = true;
                break;
            }
        }
        if (!allowPosting) {
            fabMenu.setVisibility(View.GONE);
        }
    }

    private void setActionBarTitle(int idx) {
        // Assumes the host activity is a BaseActivity with a support action bar.
        final ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(adapter.getPageTitle(idx));
        actionBar.setSubtitle(adapter.getPageSubtitle(idx));
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {

        Context context;

        public PagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Called whenever the pager settles on a page, so swiping keeps the action bar title
            // and subtitle in step with the message shown.
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a detail fragment built from the same thread data plus its position,
            // which it uses to find its own message.
            return DiscussionMessageDetailFragment.newInstance(threadKey, discussionKey, position, originalMessageKey, threadAuthorKey);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside the list, or a missing list, message or subject, all give an empty
            // title instead of failing.
            if (messages != null && position < messages.size() && position >= 0) {
                DiscussionMessage item = messages.get(position);
                if (item != null && item.getSubject() != null) {
                    return item.getSubject();
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }

        public CharSequence getPageSubtitle(int position) {
            // Same range and null rules as getPageTitle, using the discussion name instead of the
            // subject.
            if (messages != null && position < messages.size() && position >= 0) {
                DiscussionMessage item = messages.get(position);
                if (item != null && item.getDiscussionName() != null) {
                    return item.getDiscussionName();
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
    }
}
