// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, people: the member directory (Contacts/SearchContacts) and contact requests
 * (Friends/GetPendingReceivedFriendRequests, GetPendingSentFriendRequests, PostFriendRequest,
 * AcceptFriendRequest, RejectFriendRequest, UnFriend). Pending requests are kept in
 * standin/friends.json; the contact lists are the members' Contacts in standin/members.json.
 */
public final class FriendEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        // Every word of searchTerms must occur in the member's names or company name (any case).
        router.add("GET", Router.API + "Contacts/SearchContacts", request -> {
            String[] terms = request.param("searchTerms").trim().toLowerCase().split("\\s+");
            JSONArray answer = new JSONArray();
            for (JSONObject member : store.members(request.tenant())) {
                String text = (member.optString("FirstName") + " " + member.optString("LastName") + " "
                        + member.optString("DisplayName") + " " + member.optString("CompanyName")).toLowerCase();
                boolean matches = true;
                for (String term : terms) {
                    matches &= text.contains(term);
                }
                if (matches) {
                    answer.put(Store.person(member));
                }
            }
            return Response.json(answer);
        });

        router.add("GET", Router.API + "Friends/GetPendingReceivedFriendRequests", request -> list(store, request, "Requestee", "Requestor"));

        router.add("GET", Router.API + "Friends/GetPendingSentFriendRequests", request -> list(store, request, "Requestor", "Requestee"));

        // A request to a contact, or a second one to the same member, changes nothing.
        router.add("POST", Router.API + "Friends/PostFriendRequest", request -> {
            String key = request.param("contactKey");
            if (store.member(request.tenant(), key) == null) {
                throw new HttpError(404, "No contact " + key);
            }
            if (key.equalsIgnoreCase(request.contactKey())) {
                throw new HttpError(400, "A member cannot ask for themself");
            }
            if (!Store.contains(contacts(request.member(), request.tenant()), key) && pending(store, request.tenant(), request.contactKey(), key) == null) {
                JSONObject pending = new JSONObject();
                pending.put("Tenant", request.tenant());
                pending.put("FriendRequestRecordKey", Store.newGuid());
                pending.put("Requestor", request.contactKey());
                pending.put("Requestee", key);
                pending.put("InvitedOn", Store.now());
                requests(store).put(pending);
            }
            return Response.ok();
        });

        // Accepting makes each member a contact of the other; the request is answered.
        router.add("POST", Router.API + "Friends/AcceptFriendRequest", request -> {
            JSONObject answered = take(store, request, request.param("friendRequestRecordKey"));
            JSONObject requestor = store.member(request.tenant(), answered.optString("Requestor"));
            if (requestor != null && !Store.contains(contacts(requestor, request.tenant()), request.contactKey())) {
                contacts(requestor, request.tenant()).put(request.contactKey());
            }
            if (!Store.contains(contacts(request.member(), request.tenant()), answered.optString("Requestor"))) {
                contacts(request.member(), request.tenant()).put(answered.optString("Requestor"));
            }
            return Response.ok();
        });

        router.add("POST", Router.API + "Friends/RejectFriendRequest", request -> {
            take(store, request, request.param("friendRequestRecordKey"));
            return Response.ok();
        });

        // Each member leaves the other's contacts.
        router.add("POST", Router.API + "Friends/UnFriend", request -> {
            String key = request.param("contactKey");
            JSONObject contact = store.member(request.tenant(), key);
            int index = Store.indexOf(contacts(request.member(), request.tenant()), key);
            if (contact == null || index < 0) {
                throw new HttpError(404, "Not a contact " + key);
            }
            contacts(request.member(), request.tenant()).remove(index);
            int back = Store.indexOf(contacts(contact, request.tenant()), request.contactKey());
            if (back >= 0) {
                contacts(contact, request.tenant()).remove(back);
            }
            return Response.ok();
        });
    }

    private static JSONArray requests(Store store) {
        return store.data("friends").optJSONArray("requests");
    }

    private static JSONArray contacts(JSONObject member, String tenant) {
        return Store.membership(member, tenant).optJSONArray("Contacts");
    }

    /** The pending request from one member to another, or null. */
    private static JSONObject pending(Store store, String tenant, String requestor, String requestee) {
        for (JSONObject pending : Store.list(requests(store))) {
            if (pending.optString("Tenant").equalsIgnoreCase(tenant) && pending.optString("Requestor").equalsIgnoreCase(requestor)
                    && pending.optString("Requestee").equalsIgnoreCase(requestee)) {
                return pending;
            }
        }
        return null;
    }

    /** Removes the pending request with this key sent to the signed-in member; 404 when there is none. */
    private static JSONObject take(Store store, Request request, String key) {
        JSONArray requests = requests(store);
        for (int i = 0; i < requests.length(); i++) {
            JSONObject pending = requests.optJSONObject(i);
            if (pending != null && pending.optString("Tenant").equalsIgnoreCase(request.tenant())
                    && pending.optString("Requestee").equalsIgnoreCase(request.contactKey())
                    && pending.optString("FriendRequestRecordKey").equalsIgnoreCase(key)) {
                requests.remove(i);
                return pending;
            }
        }
        throw new HttpError(404, "No contact request " + key);
    }

    /** The member's pending requests (self: "Requestee" received, "Requestor" sent), each named by the other member. */
    private static Response list(Store store, Request request, String self, String other) throws Exception {
        JSONArray answer = new JSONArray();
        for (JSONObject pending : Store.list(requests(store))) {
            if (pending.optString("Tenant").equalsIgnoreCase(request.tenant()) && pending.optString(self).equalsIgnoreCase(request.contactKey())) {
                JSONObject view = Store.copy(pending, "FriendRequestRecordKey", "InvitedOn");
                view.put("RequestorContactKey", pending.optString("Requestor"));
                view.put("RequesteeContactKey", pending.optString("Requestee"));
                view.put("RequestedByContactKey", pending.optString("Requestor"));
                view.put("RequestedDate", pending.optString("InvitedOn"));
                view.put("IsActive", false);
                JSONObject member = store.member(request.tenant(), pending.optString(other));
                for (String key : new String[] {"FirstName", "LastName", "DisplayName"}) {
                    view.put(key, member == null ? "" : member.optString(key));
                }
                view.put("LinkToSmallImage", member == null ? "" : member.optString("PictureUrl"));
                view.put("LinkToLargeImage", member == null ? "" : member.optString("LargePictureUrl"));
                view.put("IsCompany", member != null && member.optBoolean("IsCompany"));
                answer.put(view);
            }
        }
        return Response.json(answer);
    }
}
