/*
 * Displays one announcement, picked by its index in the application manager's list. It shows the
 * subject, the HTML-converted body, the posting date and an optional link button. newInstance
 * stores the index under "idx", and onCreate reads it once. onCreateView inflates the layout and
 * finds the views. onResume calls setUpView to fill them, so the content is refreshed each time
 * the fragment resumes. If no announcement exists at the index, an error dialog is shown instead.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

//-------------------------------------------------------------------------------------------------
public class AnnouncementDetailFragment extends BaseFragment {
    private LinearLayout header;
    private ScrollView scrollView;
    private TextView subject, body, startDate;
    private Button link;
    /**
     * Index into the manager's announcement list; 0 means the first announcement.
     */
    private int selectedIdx = 0;

    //---------------------------------------------------------------------------------------------
    static AnnouncementDetailFragment newInstance(int idx) {
        AnnouncementDetailFragment frag = new AnnouncementDetailFragment();
        Bundle args = new Bundle();
        args.putInt("idx", idx);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(false);

        // Expects arguments set by newInstance; if the key is missing, the first announcement is
        // shown.
        selectedIdx = getArguments().getInt("idx", 0);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // An empty placeholder is returned when there is no organization or container, so none of
        // the view fields are assigned.
        if (getApplicationManager().getSelectedOrg() == null)
            return new View(getActivity());

        if (container == null)
            return new View(getActivity());

        View root = inflater.inflate(R.layout.announcement_detail_content, container, false);

        header = (LinearLayout)root.findViewById(R.id.announcementDetailHeaderContainer);

        scrollView = (ScrollView)root.findViewById(R.id.announcementDetailScrollView);

        startDate = (TextView)root.findViewById(R.id.announcementDetailDate);
        subject = (TextView)root.findViewById(R.id.announcementDetailSubject);
        body = (TextView)root.findViewById(R.id.announcementDetailBody);
        link = (Button)root.findViewById(R.id.announcementDetailLink);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpView();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if(org == null || getActivity() == null)
            return;

        Announcement currentAnnouncement = getApplicationManager().getAnnouncement(selectedIdx);
        // The mask is set before setText so that links in the body are detected when the text is
        // applied.
        body.setAutoLinkMask(getAutoLinkMask(getActivity()));

        if (currentAnnouncement != null) {
            subject.setText(currentAnnouncement.getSubject());
            body.setText(Tools.convertHtml(currentAnnouncement.getBody()));

            DateTimeUtils dtUtil = DateTimeUtils.getInstance(getActivity());
            String timeDiffStr = "";
            // Any failure while computing the relative age leaves the string empty, and the date
            // line below then omits the parenthesized part.
            try {
                timeDiffStr = dtUtil.getTimeDiffString(currentAnnouncement.getCreatedOn().getMillis(), true);
            } catch (Exception e) {
            }

            // For example, a difference string of "3 days" produces the formatted date followed by
            // "(3 days ago)".
            if (timeDiffStr.length() > 0)
                startDate.setText("Posted " + currentAnnouncement.getCreatedOn().toString("MMM d, yyyy") + " (" + timeDiffStr + " ago)");
            else
                startDate.setText("Posted " + currentAnnouncement.getCreatedOn().toString("MMM d, yyyy"));

            // The button text is replaced only when link text is present; otherwise the layout's
            // own text stays.
            if(currentAnnouncement.getLinkText().length() > 0)
                link.setText(currentAnnouncement.getLinkText());

            if(currentAnnouncement.getHyperlink().length() > 0) {
                // The URL is stored in the tag, and the click handler reads it back at tap time.
                link.setTag(currentAnnouncement.getHyperlink());
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Tools.ssoLinkForOrg builds the URI from the stored URL and the
                            // selected organization. Any exception, including no app able to view
                            // the URI, ends in the toast.
                            Uri uri = Tools.ssoLinkForOrg(link.getTag().toString(), getApplicationManager().getSelectedOrg(), getContext());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // The button background is multiplied by the organization's highlight color, with
                // white text for contrast.
                link.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.MULTIPLY);
                link.setTextColor(Color.WHITE);
                link.setVisibility(View.VISIBLE);
            }
            else
                link.setVisibility(View.GONE);

            // Scrolls back to the top so that each refresh starts at the beginning of the
            // announcement.
            scrollView.scrollTo(0, 0);
        }
        else {
            // The error is shown through the activity's fragment manager, and the views keep
            // whatever they showed before.
            ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad)).show(getActivity().getSupportFragmentManager(), "ErrorDialog");
        }
    }
}
//-------------------------------------------------------------------------------------------------
