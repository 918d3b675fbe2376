/*
 * Shows the details of one event, picked by its index in the application manager's event list, in
 * a header of labelled rows above an HTML body in a WebView, with menu actions to add it to a
 * calendar or send it by email. newInstance stores the index, onCreate reads it back, and
 * onCreateView binds the views and sets how body links open. setUpView fills the views and runs on
 * every onResume, so the screen shows the manager's current data for that index each time it comes
 * back. The menu handlers look the event up again by the same index.
 */
package net.rd.android.membercentric.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventDetailFragment extends BaseFragment {
    private static final String TAG = "EventDetailFragment";

    /**
     * Index of the event within the application manager's event list; taken from the "idx"
     * argument, 0 if absent.
     */
    private int selectedIdx = 0;
    private LinearLayout header;
    private TextView title;
    private TextView startLabel;
    private TextView start;
    private TableRow endRow;
    private TextView endLabel;
    private TextView end;
    private TableRow placeRow;
    private TextView placeLabel;
    private TextView place;
    private WebView body;

    /**
     * The index travels in the arguments Bundle so the fragment can be rebuilt with it.
     */
    static EventDetailFragment newInstance(int position) {
        EventDetailFragment frag = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putInt("idx", position);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without a selected organization or a container, an empty view is returned and no fields
        // are bound.
        if (getApplicationManager().getSelectedOrg() != null && container != null) {
            View view = inflater.inflate(R.layout.event_detail_content, container, false);

            header = (LinearLayout) view.findViewById(R.id.eventDetailHeaderContainer);
            title = (TextView) view.findViewById(R.id.eventDetailTitle);
            startLabel = (TextView) view.findViewById(R.id.eventDetailStartLabel);
            start = (TextView) view.findViewById(R.id.eventDetailStart);
            endRow = (TableRow) view.findViewById(R.id.eventDetailEndRow);
            endLabel = (TextView) view.findViewById(R.id.eventDetailEndLabel);
            end = (TextView) view.findViewById(R.id.eventDetailEnd);
            placeRow = (TableRow) view.findViewById(R.id.eventDetailPlaceRow);
            placeLabel = (TextView) view.findViewById(R.id.eventDetailPlaceLabel);
            place = (TextView) view.findViewById(R.id.eventDetailPlace);
            body = (WebView) view.findViewById(R.id.eventDetailBody);
            body.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only web, tel and mailto links are opened outside the WebView, after
                    // Tools.ssoLinkForOrg turns them into a Uri for the selected organization;
                    // returning true stops the WebView loading them itself.
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel") || url.startsWith("mailto"))) {
                        Uri ssoLink = Tools.ssoLinkForOrg(url, getApplicationManager().getSelectedOrg(), view.getContext());
                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, ssoLink));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(view.getContext(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                        }
                        return true;
                    } else {
                        // Any other scheme, or a null url, is left for the WebView to load in
                        // place.
                        return false;
                    }
                }
            });
            // Transparent so the layout's own background shows behind the body.
            body.setBackgroundColor(0x00000000); //transparent
            // Pinch zoom stays on while the on-screen zoom buttons are hidden.
            body.getSettings().setBuiltInZoomControls(true);
            body.getSettings().setDisplayZoomControls(false);

            return view;
        } else {
            return new View(getActivity());
        }
    }

    /**
     * Rebuilding on each resume picks up changes to the event made while the fragment was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUpView();
    }

    @Override
    public void onDestroy() {
        if (body != null) {
            // Loading a blank page stops the body's current content before the reference is
            // dropped.
            body.loadUrl("about:blank");
            body = null;
        }

        super.onDestroy();
    }

    @Override
    public void setUpView() {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        if (selectedOrg == null || getActivity() == null) {
            return;
        }
        // A null result, such as an index the manager cannot resolve, falls to the error dialog at
        // the end.
        Event event = getApplicationManager().getEvent(selectedIdx);
        place.setAutoLinkMask(getAutoLinkMask(getActivity()));

        if (event != null) {
            title.setText(event.getTitle());

            DateTime startDate = event.getStart();
            DateTime endDate = event.getEnd();
            // Day of year and year are compared in each DateTime's own zone; both must match,
            // since the same day number in different years is a multi-day event.
            if (startDate.getDayOfYear() == endDate.getDayOfYear() &&
                    startDate.getYear() == endDate.getYear()) {
                // One-day event; show start and end time on a single row
                startLabel.setText(R.string.EventDetailsSingleRowLabel);
                // For a same-day event from 9:00 AM to 5:00 PM this yields one row of the form
                // "MMMM d, yyyy, 9:00 AM - 5:00 PM" in the device's default zone, and the end row
                // is hidden.
                start.setText(startDate.withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy, h:mm a - ") +
                        endDate.withZone(DateTimeZone.getDefault()).toString("h:mm a"));
                endRow.setVisibility(View.GONE);
            } else {
                startLabel.setText(R.string.EventDetailsStartLabel);
                endLabel.setText(R.string.EventDetailsEndLabel);
                // Multi-day events get separate start and end rows, each with date and time in the
                // device's default zone.
                start.setText(startDate.withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
                end.setText(endDate.withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
                endRow.setVisibility(View.VISIBLE);
            }
            startLabel.setTextColor(selectedOrg.getMainColor());
            endLabel.setTextColor(selectedOrg.getMainColor());

            // The place row appears only for a non-empty location.
            if (event.getLocation() != null && event.getLocation().length() > 0) {
                placeLabel.setTextColor(selectedOrg.getMainColor());
                place.setText(event.getLocation());
                placeRow.setVisibility(View.VISIBLE);
            } else {
                placeRow.setVisibility(View.GONE);
            }

            String htmlDisplayUrlStart = "<a href=\"";
            String htmlDisplayUrlMiddle = "\">";
            String htmlDisplayUrlEnd = "</a>";
            String htmlDisplayUrlPre = "<p><strong>";
            String htmlDisplayUrlPost = "</strong></p>";

            StringBuilder htmlDisplay = new StringBuilder();
            // A description equal to the text "null" is skipped as well as a null one.
            if (event.getDescription() != null && !event.getDescription().equals("null")) {
                htmlDisplay.append(event.getDescription());
            }
            // Detail and registration links are each added below the description as a bold
            // paragraph holding one anchor; taps on them go through the WebViewClient above.
            if (event.getDetailUrl() != null && event.getDetailUrl().length() > 0) {
                htmlDisplay.append(htmlDisplayUrlPre);
                htmlDisplay.append(htmlDisplayUrlStart).append(event.getDetailUrl()).append(htmlDisplayUrlMiddle);
                htmlDisplay.append(getActivity().getString(R.string.EventDetailsDetailUrlLabel));
                htmlDisplay.append(htmlDisplayUrlEnd);
                htmlDisplay.append(htmlDisplayUrlPost);
            }
            if (event.getRegistrationUrl() != null && event.getRegistrationUrl().length() > 0) {
                htmlDisplay.append(htmlDisplayUrlPre);
                htmlDisplay.append(htmlDisplayUrlStart).append(event.getRegistrationUrl()).append(htmlDisplayUrlMiddle);
                htmlDisplay.append(getActivity().getString(R.string.EventDetailsRegistrationUrlLabel));
                htmlDisplay.append(htmlDisplayUrlEnd);
                htmlDisplay.append(htmlDisplayUrlPost);
            }
            // The body is loaded as HTML from a string, with the app's asset folder as base URL so
            // relative references resolve there.
            body.loadDataWithBaseURL("file:///android_asset/", htmlDisplay.toString(), "text/html", "utf-8", null);

        } else {
            Log.e(TAG, "Unable to load event");
            if (getActivity() != null) {
                ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad))
                        .show(getActivity().getSupportFragmentManager(), "ErrorDialog");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.event_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.addToCalendar) {
            try {
                Event event = getApplicationManager().getEvent(selectedIdx);
                // An edit intent with the calendar event item type opens a new-event screen,
                // filled in from the extras below.
                Intent calIntent = new Intent(Intent.ACTION_EDIT);
                calIntent.setType("vnd.android.cursor.item/event");
                // The calendar extras take the start and end as epoch milliseconds.
                calIntent.putExtra("beginTime", event.getStart().getMillis());
                calIntent.putExtra("endTime", event.getEnd().getMillis());
                calIntent.putExtra("title", event.getTitle());
                calIntent.putExtra("eventLocation", event.getLocation());
                calIntent.putExtra("description", event.getDescription());
                startActivity(calIntent);
            } catch (Exception e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                }
            }

            // Returning true marks the item as handled here.
            return true;
        } else if (item.getItemId() == R.id.email) {
            Event event = getApplicationManager().getEvent(selectedIdx);
            try {

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, event.getTitle());
                String msg = event.getTitle() + "\n\n";
                // Unlike the on-screen rows, these times are formatted in each DateTime's own zone
                // rather than the device's default zone.
                msg += "Start: " + event.getStart().toString("MMMM d, yyyy, h:mm a") + "\n";
                msg += "End: " + event.getEnd().toString("MMMM d, yyyy, h:mm a") + "\n";
                msg += "Place: " + event.getLocation() + "\n\n";
                msg += event.getDescription();
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

                startActivity(emailIntent);

            } catch (Exception e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                }
            }

            return true;

        }

        // Items this fragment does not handle go to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
