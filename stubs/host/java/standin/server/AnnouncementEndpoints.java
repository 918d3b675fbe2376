// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, announcements: Announcements/GetAnnouncements, newest first, from
 * standin/announcements.json. With communityKey only that community's announcements; without it
 * the organization-wide ones whose type is in announcementTypeFilter (any type when the filter is
 * empty), plus the untyped ones when includeAnnouncementsWithNoType is true. maxResults 0 = all.
 */
public final class AnnouncementEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        router.add("GET", Router.API + "Announcements/GetAnnouncements", request -> {
            String communityKey = request.param("communityKey");
            List<String> types = Arrays.asList(request.param("announcementTypeFilter").toLowerCase().split(","));
            boolean filterTypes = !request.param("announcementTypeFilter").isEmpty();
            boolean includeNoType = request.param("includeAnnouncementsWithNoType").equalsIgnoreCase("true");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject announcement : Store.list(store.data("announcements").optJSONArray("announcements"))) {
                String type = announcement.optString("Type");
                boolean typeMatches = type.isEmpty() ? includeNoType : !filterTypes || types.contains(type.toLowerCase());
                if (announcement.optString("Tenant").equalsIgnoreCase(request.tenant())
                        && announcement.optString("CommunityKey").equalsIgnoreCase(communityKey)
                        && typeMatches) {
                    found.add(announcement);
                }
            }
            found.sort(Comparator.comparing((JSONObject a) -> a.optString("CreatedOn")).reversed());
            int max = request.intParam("maxResults", 0);
            JSONArray answer = new JSONArray();
            for (JSONObject announcement : found.subList(0, max > 0 ? Math.min(max, found.size()) : found.size())) {
                answer.put(Store.copy(announcement, "AnnouncementKey", "AnnouncementTitle", "AnnouncementText", "LinkUrl", "LinkText", "CreatedOn"));
            }
            return Response.json(answer);
        });
    }
}
