// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, events: Events/GetUpcoming lists the organization's events that have not
 * ended yet, soonest first (maxRecords > 0 limits them), from standin/events.json.
 */
public final class EventEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        router.add("GET", Router.API + "Events/GetUpcoming", request -> {
            Date now = new Date();
            List<JSONObject> upcoming = new ArrayList<>();
            for (JSONObject event : Store.list(store.data("events").optJSONArray("events"))) {
                if (event.optString("Tenant").equalsIgnoreCase(request.tenant())
                        && !Store.parseIso(event.optString("EndDateTimeUTC")).before(now)) {
                    upcoming.add(event);
                }
            }
            upcoming.sort(Comparator.comparing(e -> e.optString("StartDateTimeUTC")));
            int max = request.intParam("maxRecords", 0);
            JSONArray answer = new JSONArray();
            for (JSONObject event : upcoming.subList(0, max > 0 ? Math.min(max, upcoming.size()) : upcoming.size())) {
                JSONObject view = new JSONObject(event.toString());
                view.remove("Tenant");
                answer.put(view);
            }
            return Response.json(answer);
        });
    }
}
