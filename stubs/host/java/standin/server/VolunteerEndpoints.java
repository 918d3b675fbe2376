// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, volunteering: Volunteer/GetVolunteerOpportunityList (the organization's
 * opportunities with the signed-in member's application status), Volunteer/VolunteerForOpportunity
 * and Volunteer/WithdrawFromOpportunity, which change the member's application in
 * standin/volunteer.json and answer with the updated opportunity.
 */
public final class VolunteerEndpoints implements Area {

    private static final String[] INACTIVE = {"OnHold", "Closed", "DeadlinePassed", "Archived"};

    @Override
    public void register(Router router, Store store) {
        router.add("GET", Router.API + "Volunteer/GetVolunteerOpportunityList", request -> {
            JSONArray answer = new JSONArray();
            for (JSONObject opportunity : Store.list(store.data("volunteer").optJSONArray("opportunities"))) {
                if (opportunity.optString("Tenant").equalsIgnoreCase(request.tenant())) {
                    answer.put(view(opportunity, request.contactKey()));
                }
            }
            return Response.json(answer);
        });

        // Signing up needs an active opportunity open to sign-up through the API and no current
        // application; it is approved at once unless the opportunity requires approval.
        router.add("POST", Router.API + "Volunteer/VolunteerForOpportunity", request -> {
            JSONObject opportunity = find(store, request);
            if (!opportunity.optBoolean("CanSignUpViaApi") || !isActive(opportunity) || isCurrent(status(opportunity, request.contactKey()))) {
                throw new HttpError(400, "Cannot volunteer for " + opportunity.optString("Title"));
            }
            opportunity.getJSONObject("Applications").put(request.contactKey(),
                    opportunity.optBoolean("RequiresApproval") ? "PendingApproval" : "Approved");
            return Response.json(view(opportunity, request.contactKey()));
        });

        router.add("DELETE", Router.API + "Volunteer/WithdrawFromOpportunity", request -> {
            JSONObject opportunity = find(store, request);
            if (!isCurrent(status(opportunity, request.contactKey()))) {
                throw new HttpError(400, "No application to withdraw for " + opportunity.optString("Title"));
            }
            opportunity.getJSONObject("Applications").put(request.contactKey(), "Withdrawn");
            return Response.json(view(opportunity, request.contactKey()));
        });
    }

    private static JSONObject find(Store store, Request request) {
        String key = request.param("volunteerOpportunityKey");
        for (JSONObject opportunity : Store.list(store.data("volunteer").optJSONArray("opportunities"))) {
            if (opportunity.optString("Tenant").equalsIgnoreCase(request.tenant())
                    && opportunity.optString("VolunteerOpportunityKey").equalsIgnoreCase(key)) {
                return opportunity;
            }
        }
        throw new HttpError(404, "No volunteer opportunity " + key);
    }

    /** The opportunity as the API sends it to this member; spots left = needed - current applications. */
    private static JSONObject view(JSONObject opportunity, String contactKey) throws Exception {
        JSONObject view = new JSONObject(opportunity.toString());
        view.remove("Tenant");
        view.remove("RequiresApproval");
        view.remove("Applications");
        int taken = 0;
        JSONObject applications = opportunity.getJSONObject("Applications");
        for (Iterator<String> keys = applications.keys(); keys.hasNext(); ) {
            taken += isCurrent(applications.optString(keys.next())) ? 1 : 0;
        }
        view.put("VolunteerSpotsAvailable", Math.max(opportunity.optInt("VolunteersNeeded") - taken, 0));
        view.put("ApplicationStatusText", status(opportunity, contactKey));
        return view;
    }

    private static String status(JSONObject opportunity, String contactKey) {
        return opportunity.optJSONObject("Applications").optString(contactKey, "None");
    }

    private static boolean isCurrent(String status) {
        return status.equals("Approved") || status.equals("PendingApproval");
    }

    private static boolean isActive(JSONObject opportunity) throws Exception {
        for (String inactive : INACTIVE) {
            if (inactive.equals(opportunity.optString("StatusText"))) {
                return false;
            }
        }
        Date now = new Date();
        for (String key : new String[] {"EndDateTime", "CloseDate"}) {
            String date = opportunity.optString(key);
            if (!date.isEmpty() && Store.parseIso(date).before(now)) {
                return false;
            }
        }
        return true;
    }
}
