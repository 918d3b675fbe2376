// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, communities: the three community lists (mine, viewable, can join) and
 * Communities/GetCommunityMembers, read from standin/communities.json.
 */
public final class CommunityEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        router.add("GET", Router.API + "Communities/GetMyCommunities", request -> {
            JSONArray answer = new JSONArray();
            for (JSONObject community : communities(store, request.tenant())) {
                if (isMember(community, request.contactKey())) {
                    answer.put(view(store, community, request.tenant(), request.contactKey()));
                }
            }
            return Response.json(answer);
        });

        router.add("GET", Router.API + "Communities/GetViewableCommunities", request -> {
            JSONArray answer = new JSONArray();
            for (JSONObject community : communities(store, request.tenant())) {
                answer.put(view(store, community, request.tenant(), request.contactKey()));
            }
            return Response.json(answer);
        });

        router.add("GET", Router.API + "Communities/GetCommunitiesICanJoin", request -> {
            JSONArray answer = new JSONArray();
            for (JSONObject community : communities(store, request.tenant())) {
                if (!isMember(community, request.contactKey()) && community.optBoolean("Joinable")) {
                    answer.put(view(store, community, request.tenant(), request.contactKey()));
                }
            }
            return Response.json(answer);
        });

        // StartRecord and EndRecord are 1-based and inclusive (1-30, 31-60, ...).
        router.add("POST", Router.API + "Communities/GetCommunityMembers", request -> {
            JSONObject body = request.json();
            JSONObject community = find(store, request.tenant(), body.optString("CommunityKey"));
            if (community == null) {
                throw new HttpError(404, "No community " + body.optString("CommunityKey"));
            }
            List<JSONObject> members = new ArrayList<>();
            JSONArray keys = community.optJSONArray("Members");
            for (int i = 0; keys != null && i < keys.length(); i++) {
                JSONObject member = store.member(request.tenant(), keys.optString(i));
                if (member != null) {
                    members.add(member);
                }
            }
            members.sort(Comparator.comparing((JSONObject m) -> m.optString("LastName").toLowerCase())
                    .thenComparing(m -> m.optString("FirstName").toLowerCase())
                    .thenComparing(m -> m.optString("DisplayName").toLowerCase()));
            int start = Math.max(body.optInt("StartRecord", 1), 1);
            int end = body.optInt("EndRecord", 0) <= 0 ? members.size() : Math.min(body.optInt("EndRecord"), members.size());
            JSONArray answer = new JSONArray();
            for (int i = start - 1; i < end; i++) {
                answer.put(Store.person(members.get(i)));
            }
            return Response.json(answer);
        });
    }

    /** The stored communities of the organization. */
    public static List<JSONObject> communities(Store store, String tenant) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject community : Store.list(store.data("communities").optJSONArray("communities"))) {
            if (community.optString("Tenant").equalsIgnoreCase(tenant)) {
                result.add(community);
            }
        }
        return result;
    }

    /** The stored community of the organization with this key, or null. */
    public static JSONObject find(Store store, String tenant, String communityKey) {
        for (JSONObject community : communities(store, tenant)) {
            if (community.optString("CommunityKey").equalsIgnoreCase(communityKey)) {
                return community;
            }
        }
        return null;
    }

    public static boolean isMember(JSONObject community, String contactKey) {
        return Store.contains(community.optJSONArray("Members"), contactKey);
    }

    /** A community as the lists send it, seen by the member with this contact key. */
    static JSONObject view(Store store, JSONObject community, String tenant, String contactKey) throws Exception {
        JSONArray members = community.optJSONArray("Members");
        int memberCount = members == null ? 0 : members.length();
        JSONObject view = new JSONObject();
        for (String key : new String[] {"CommunityKey", "CommunityName", "Description", "Html", "LibraryKey", "LibraryName", "DiscussionKey", "DiscussionName"}) {
            view.put(key, community.optString(key));
        }
        view.put("IsSubscribedToDiscussion", Store.contains(community.optJSONArray("Subscribers"), contactKey));
        view.put("CommunitySize", memberCount);
        view.put("CommunityType", community.optString("CommunityType"));
        view.put("CommunityTypeName", community.optString("CommunityTypeName"));
        view.put("CreatedOn", community.optString("CreatedOn"));
        view.put("AllowMemberCreatedEvents", community.optBoolean("AllowMemberCreatedEvents"));
        view.put("CanMembersInviteOthers", community.optBoolean("CanMembersInviteOthers"));
        view.put("BlogCount", BlogEndpoints.publishedIn(store, tenant, community.optString("CommunityKey")));
        view.put("DocumentCount", LibraryEndpoints.documents(store, community).size());
        view.put("MemberCount", memberCount);
        view.put("DiscussionCount", DiscussionEndpoints.postsIn(store, community.optString("DiscussionKey")));

        JSONObject creator = new JSONObject();
        JSONObject member = store.member(tenant, community.optString("CreatorKey"));
        creator.put("ContactKey", community.optString("CreatorKey"));
        for (String key : new String[] {"FirstName", "LastName", "DisplayName", "PictureUrl"}) {
            creator.put(key, member == null ? "" : member.optString(key));
        }
        view.put("Creator", creator);
        return view;
    }
}
