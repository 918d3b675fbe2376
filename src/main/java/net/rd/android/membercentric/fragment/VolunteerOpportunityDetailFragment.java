/*
 * Shows one volunteer opportunity, found by its index in the application manager's list, and lets
 * the user volunteer for it or withdraw from it. onCreate reads the index that newInstance stored
 * in the arguments, onCreateView binds the widgets, and onResume calls setUpView, which fills
 * every widget from the stored opportunity and the selected organization's colors. The action
 * button starts a VolunteerTask on the thread pool. On success, if the response carries an
 * opportunity with a key, the task writes it back at the same index and calls setUpView again.
 * Several labels switch wording when the organization defines an alternate label for "volunteer".
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;
import net.rd.android.membercentric.util.Tools;

public class VolunteerOpportunityDetailFragment extends BaseFragment {
    private final static String TAG = "VolunteerDetailFragment";

    /**
     * Chooses which NetworkManager call VolunteerTask makes; any value other than WITHDRAW
     * volunteers.
     */
    private enum VOLUNTEER_ACTION_TYPE {
        VOLUNTEER,
        WITHDRAW
    }

    /**
     * Position in the application manager's opportunity list, used both to read the opportunity
     * and to write the refreshed one back.
     */
    private int selectedIdx = 0;
    /**
     * Recomputed on each setUpView; it switches the needed-count label, the points label and the
     * volunteer button title.
     */
    private boolean useAlternateLabels = false;

    //UI Elements
    private ScrollView scrollView;
    private LinearLayout header;
    private TextView title, dates, oppStatus, appStatus, volunteersNeeded, spacesAvailable, location;
    private Button action;
    private ImageView image;
    private TextView description, community, estimatedHours, points, deadline, requirements;
    private Button link;

    /**
     * Create a new instance of the VolunteerOpportunityDetailFragment, providing the idx
     * as an argument.
     */
    static VolunteerOpportunityDetailFragment newInstance(int idx) {
        // The "idx" key must match the one onCreate reads; values kept in the arguments Bundle
        // survive the fragment being recreated by the system.
        VolunteerOpportunityDetailFragment f = new VolunteerOpportunityDetailFragment();

        Bundle args = new Bundle();
        args.putInt("idx", idx);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        // Falls back to index 0 when the key is absent; this relies on the fragment having been
        // made through newInstance so that arguments exist.
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Make sure org is selected, if not, return empty page
        if(getApplicationManager().getSelectedOrg() == null || container == null){
            // A bare View keeps the host from crashing when there is no organization or no parent
            // to attach to.
            return new View(getActivity());
        }

        // attachToRoot is false because the container adds the returned view itself.
        View v = inflater.inflate(R.layout.volunteer_opportunity_detail_content, container, false);

        //Matching Elements
        scrollView = (ScrollView) v.findViewById(R.id.volunteerDetailScrollView);
        header = (LinearLayout) v.findViewById(R.id.volunteerDetailHeaderContainer);
        title = (TextView) v.findViewById(R.id.volunteerDetailTitle);
        dates = (TextView) v.findViewById(R.id.volunteerDetailDates);
        oppStatus = (TextView) v.findViewById(R.id.volunteerDetailOppStatus);
        appStatus = (TextView) v.findViewById(R.id.volunteerDetailAppStatus);
        volunteersNeeded = (TextView) v.findViewById(R.id.volunteerDetailVolunteersNeeded);
        spacesAvailable = (TextView) v.findViewById(R.id.volunteerDetailSpacesAvailable);
        location = (TextView) v.findViewById(R.id.volunteerDetailLocation);
        action = (Button) v.findViewById(R.id.volunteerDetailAction);
        image = (ImageView) v.findViewById(R.id.volunteerDetailImage);
        description = (TextView) v.findViewById(R.id.volunteerDetailDescription);
        community = (TextView) v.findViewById(R.id.volunteerDetailCommunity);
        estimatedHours = (TextView) v.findViewById(R.id.volunteerDetailEstimatedHours);
        points = (TextView) v.findViewById(R.id.volunteerDetailPoints);
        deadline = (TextView) v.findViewById(R.id.volunteerDetailDeadline);
        requirements = (TextView) v.findViewById(R.id.volunteerDetailRequirements);
        link = (Button) v.findViewById(R.id.volunteerDetailLink);

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Rebuilding on every resume picks up any change made to the stored opportunity while this
        // page was off screen.
        setUpView();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        // Nothing can be filled without an organization for colors and labels, or without an
        // attached activity for context.
        if (org == null || getActivity() == null) {
            return;
        }

        //Grab label info if it exists
        useAlternateLabels = org.alternateLabelForItem("volunteer") != null;

        //Auto linking for location and description
        location.setAutoLinkMask(getAutoLinkMask(getActivity()));
        // Links found in these two fields by the mask from getAutoLinkMask become tappable.
        description.setAutoLinkMask(getAutoLinkMask(getActivity()));

        //Set Up Buttons with organization colors
        action.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.MULTIPLY);
        action.setTextColor(Color.WHITE);
        link.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.MULTIPLY);
        link.setTextColor(Color.WHITE);

        //Get Opp in created fragment
        VolunteerOpportunity opp = getApplicationManager().getVolunteerOpportunity(selectedIdx);
        // A null opportunity falls to the else branch, which logs and shows an error dialog.
        if(opp != null){
            //Title -- always available
            title.setText(opp.getTitle());

            //Dates
            String startDate = opp.getStartDate().toString("M/d/yyyy");
            String dateString = startDate;
            // An end date whose year is 1 or lower counts as unset, so only the start date is
            // shown.
            if(opp.getEndDate() != null && opp.getEndDate().getYear() > 1){
                dateString += " - " + opp.getEndDate().toString("M/d/yyyy");
            }
            dates.setText(dateString);

            //Statuses
            oppStatus.setText(opp.getOpportunityStatus());
            // A null or empty status hides the line instead of showing an empty label.
            if(opp.getUserApplicationStatus() != null && opp.getUserApplicationStatus().length() > 0){
                appStatus.setText(String.format("My application status: %s", opp.getUserApplicationStatus()));
                appStatus.setVisibility(View.VISIBLE);
            }else{
                appStatus.setVisibility(View.GONE);
            }

            //Availability
            String volunteersOnlyTitle = "Volunteers";
            if(useAlternateLabels){
                volunteersOnlyTitle = "Persons";
            }

            // %d needs an integral value; any other type makes String.format throw.
            volunteersNeeded.setText(String.format("%s needed: %d", volunteersOnlyTitle, opp.getVolunteersNeeded()));
            spacesAvailable.setText(String.format("Slots available: %d", opp.getSpacesAvailable()));

            //Location
            if(opp.getLocation() == null || opp.getLocation().length() <= 0){
                location.setVisibility(View.GONE);
            }else{
                location.setText(opp.getLocation());
                location.setVisibility(View.VISIBLE);
            }

            //Action -- volunteer if allowed, otherwise withdraw if allowed, otherwise no action.
            action.setTag(opp.getOpportunityKey());
            // Volunteering wins over withdrawing when both are allowed; when neither is, the
            // button is hidden.
            if(opp.userCanVolunteer()){
                //Volunteer option
                if(useAlternateLabels){
                    action.setText(R.string.VolunteerDetailActionTitleSignUp);
                }else{
                    action.setText(R.string.VolunteerDetailActionTitleVolunteer);
                }

                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new task is built on each click because an AsyncTask can run only
                        // once; the tenant code is read from the organization selected at click
                        // time.
                        VolunteerTask task = new VolunteerTask(getActivity());
                        VolunteerTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), action.getTag().toString(), VOLUNTEER_ACTION_TYPE.VOLUNTEER);
                        // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks
                        // instead of queuing behind them on the default serial executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    }
                });

                action.setVisibility(View.VISIBLE);
            }else if(opp.userCanWithdraw()){
                //Non-participation option
                action.setText(R.string.VolunteerDetailActionTitleWithdraw);

                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VolunteerTask task = new VolunteerTask(getActivity());
                        VolunteerTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), action.getTag().toString(), VOLUNTEER_ACTION_TYPE.WITHDRAW);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    }
                });

                action.setVisibility(View.VISIBLE);
            }else{
                //All actions disabled
                action.setVisibility(View.GONE);
            }

            //Image URL.
            if(opp.getImageUrl() != null && opp.getImageUrl().length() > 0){
                // CENTER_INSIDE only scales the image down to fit, never up.
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                // Picasso fetches the image off the main thread and sets it on the view when it
                // arrives.
                Picasso.with(getActivity())
                        .load(opp.getImageUrl())
                        .into(image);
                image.setVisibility(View.VISIBLE);
            }else {
                image.setVisibility(View.GONE);
            }

            //Description
            String desc = opp.getDescription();
            if(desc == null || desc.length()<=0) {
                description.setVisibility(View.GONE);
            }else{
                description.setText(desc);
                description.setVisibility(View.VISIBLE);
            }

            //Community -- only include if not null
            if(opp.getCommunityName() == null || opp.getCommunityName().length() <= 0){
                community.setVisibility(View.GONE);
            }else{
                community.setText(opp.getCommunityName());
                community.setVisibility(View.VISIBLE);
            }

            //Estimated hours
            estimatedHours.setText(String.format("Estimated hours: %d", opp.getEstimatedHours()));

            //Points
            String pointsOnlyTitle = "Volunteer points";
            if(useAlternateLabels){
                pointsOnlyTitle = "Points";
            }
            points.setText(String.format("%s: %d", pointsOnlyTitle, opp.getPoints()));

            //Deadline
            if(opp.getDeadline() != null){
                deadline.setText(opp.getDeadline().toString("M/d/yyyy"));
                deadline.setVisibility(View.VISIBLE);
            }else{
                deadline.setVisibility(View.GONE);
            }

            //Requirements
            if(opp.getRequirements() == null || opp.getRequirements().length() <= 0){
                requirements.setVisibility(View.GONE);
            }else{
                requirements.setText(opp.getRequirements());
                requirements.setVisibility(View.VISIBLE);
            }

            //Link -- button stays visible even without a link
            if(opp.getLinkToOpportunity() != null && opp.getLinkToOpportunity().length() > 0){
                link.setTag(opp.getLinkToOpportunity());
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Organization org = getApplicationManager().getSelectedOrg();

                            // The local Uri named link hides the button field, so the field is
                            // reached through VolunteerOpportunityDetailFragment.this.
                            Uri link = Tools.ssoLinkForOrg(VolunteerOpportunityDetailFragment.this.link.getTag().toString(), org, getContext());
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, link);
                            // The catch covers any failure, including no app being able to open
                            // the Uri, and shows a toast instead.
                            startActivity(browserIntent);
                        } catch (Exception ex) {
                            //Catch the error if it occurs -- otherwise, app crashes
                            Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

        }else{
            Log.e(TAG, "Unable to load volunteer opportunity");
            // The dialog needs the activity's fragment manager, so it is skipped when the fragment
            // is detached.
            if(getActivity() != null) {
                ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad))
                        .show(getActivity().getSupportFragmentManager(), "ErrorDialog");
            }
        }
    }

    /**
     * Volunteers for or withdraws from an opportunity over the network, then reloads the view.
     */
    public class VolunteerTask extends AsyncTask<VolunteerTask.Args, Void, NetworkResponse> {
        /**
         * The activity passed in at click time; it is handed to each NetworkManager call.
         */
        private Context context;

        public VolunteerTask(Context context){
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Only the first Args is used; the click handlers always pass exactly one.
            Args arg = args[0];

            if(arg.actionType == VOLUNTEER_ACTION_TYPE.WITHDRAW){
                return NetworkManager.getInstance().withdrawFromOpportunity(context, arg.tenantCode, arg.opportunityKey, "");
            }else{
                return NetworkManager.getInstance().volunteerForOpportunity(context, arg.tenantCode, arg.opportunityKey, "");
            }
        }

        /**
         * Because Args is an inner class of the inner task, it is built with task.new Args(...) on
         * a task instance.
         */
        protected class Args {
            public String tenantCode;
            public String opportunityKey;
            public VOLUNTEER_ACTION_TYPE actionType;

            public Args(String tenantCode, String opportunityKey, VOLUNTEER_ACTION_TYPE type){
                this.tenantCode = tenantCode;
                this.opportunityKey = opportunityKey;
                this.actionType = type;
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response){
            super.onPostExecute(response);

            //Make sure UI elements are ready
            if(getActivity() == null){
                return;
            }

            //Update ui if appropriate
            if(response.success){
                // Only an opportunity with a non-empty key replaces the stored one; any other
                // successful payload changes nothing on screen.
                if(response.data instanceof VolunteerOpportunity){
                    VolunteerOpportunity data = (VolunteerOpportunity) response.data;

                    if(data.getOpportunityKey() != null && data.getOpportunityKey().length() > 0){
                        //Save new data and reload
                        getApplicationManager().setVolunteerOpportunity(selectedIdx, data);
                        setUpView();
                    }
                }
            }else{
                // A failure whose message equals the invalid-credentials string asks the user to
                // log in again; this assumes the host is a BaseActivity. Other failures are only
                // logged.
                if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null){
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                }else{
                    Log.e(TAG, "Volunteer task failed: " + response.message);
                }
            }
        }
    }
}
