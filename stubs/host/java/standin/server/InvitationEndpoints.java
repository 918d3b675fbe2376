// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, community invitations: the signed-in member's pending invitations
 * (Communities/GetMyCommunityInvitations, AcceptInvitation, RejectInvitation), kept in
 * standin/invitations.json; accepting adds the member to the community in standin/communities.json.
 */
public final class InvitationEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        router.add("GET", Router.API + "Communities/GetMyCommunityInvitations", request -> {
            JSONArray answer = new JSONArray();
            for (JSONObject invitation : Store.list(store.data("invitations").optJSONArray("invitations"))) {
                if (isFor(invitation, request)) {
                    answer.put(view(store, invitation, request));
                }
            }
            return Response.json(answer);
        });

        // Accepting makes the member one of the community's members; the invitation is answered.
        router.add("POST", Router.API + "Communities/AcceptInvitation", request -> {
            JSONObject invitation = take(store, request, request.json().optString("CommunityInvitationKey"));
            JSONObject community = CommunityEndpoints.find(store, request.tenant(), invitation.optString("CommunityKey"));
            if (community != null && !CommunityEndpoints.isMember(community, request.contactKey())) {
                community.getJSONArray("Members").put(request.contactKey());
            }
            return Response.ok();
        });

        router.add("DELETE", Router.API + "Communities/RejectInvitation", request -> {
            take(store, request, request.param("communityInvitationKey"));
            return Response.ok();
        });
    }

    private static boolean isFor(JSONObject invitation, Request request) {
        return invitation.optString("Tenant").equalsIgnoreCase(request.tenant())
                && invitation.optString("ContactKey").equalsIgnoreCase(request.contactKey());
    }

    /** Removes the signed-in member's pending invitation with this key; 404 when there is none. */
    private static JSONObject take(Store store, Request request, String key) {
        JSONArray invitations = store.data("invitations").optJSONArray("invitations");
        for (int i = 0; i < invitations.length(); i++) {
            JSONObject invitation = invitations.optJSONObject(i);
            if (invitation != null && isFor(invitation, request) && invitation.optString("CommunityInvitationKey").equalsIgnoreCase(key)) {
                invitations.remove(i);
                return invitation;
            }
        }
        throw new HttpError(404, "No invitation " + key);
    }

    /** An invitation as the list sends it: names and pictures of the community, inviter and invitee. */
    private static JSONObject view(Store store, JSONObject invitation, Request request) throws Exception {
        JSONObject answer = Store.copy(invitation, "CommunityInvitationKey", "ContactKey", "CommunityKey",
                "InvitedByContactKey", "InvitationText", "Comment", "InvitedOn", "EndDate");
        JSONObject community = CommunityEndpoints.find(store, request.tenant(), invitation.optString("CommunityKey"));
        answer.put("CommunityName", community == null ? "" : community.optString("CommunityName"));
        JSONObject inviter = store.member(request.tenant(), invitation.optString("InvitedByContactKey"));
        answer.put("InvitedByDisplayName", inviter == null ? "" : inviter.optString("DisplayName"));
        answer.put("LinkToInvitedBySmallImage", inviter == null ? "" : inviter.optString("PictureUrl"));
        answer.put("LinkToInvitedByLargeImage", inviter == null ? "" : inviter.optString("LargePictureUrl"));
        JSONObject invitedBy = new JSONObject();
        invitedBy.put("ContactKey", invitation.optString("InvitedByContactKey"));
        invitedBy.put("IsCompany", inviter != null && inviter.optBoolean("IsCompany"));
        answer.put("InvitedByContact", invitedBy);
        JSONObject member = request.member();
        answer.put("ContactFirstLast", member.optString("FirstName") + " " + member.optString("LastName"));
        answer.put("ContactName", member.optString("DisplayName"));
        // Pending: the app offers accept and decline only while this is false.
        answer.put("isActive", false);
        return answer;
    }
}
