// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Stand-in back end: the routing table and dispatcher. Paths match in any case and without a
 * trailing slash; a path ending in "/*" matches everything below it. Members-API and push routes
 * need a session (HLIAMKey + HLAuthToken of an issued login), open routes don't.
 */
public final class Router {

    /** Prefix of every members-API path, e.g. API + "Contacts/GetWhoAmI". */
    public static final String API = "/api/v2.0/";

    private static final class Route {
        final Map<String, Endpoint> byMethod = new HashMap<>();
        final boolean needsSession;

        Route(boolean needsSession) {
            this.needsSession = needsSession;
        }
    }

    private final Store store;
    private final Map<String, Route> exact = new HashMap<>();
    private final Map<String, Route> prefixes = new HashMap<>();

    Router(Store store) {
        this.store = store;
    }

    /** A route that needs a signed-in session. methods: e.g. "GET", "POST" or "GET,POST". */
    public void add(String methods, String path, Endpoint endpoint) {
        register(methods, path, true, endpoint);
    }

    /** A route open to anyone (catalog, login, feeds, images). */
    public void open(String methods, String path, Endpoint endpoint) {
        register(methods, path, false, endpoint);
    }

    private void register(String methods, String path, boolean needsSession, Endpoint endpoint) {
        Map<String, Route> table = path.endsWith("/*") ? prefixes : exact;
        String key = normalize(path.endsWith("/*") ? path.substring(0, path.length() - 2) : path);
        Route route = table.get(key);
        if (route == null) {
            route = new Route(needsSession);
            table.put(key, route);
        }
        for (String method : methods.split(",")) {
            route.byMethod.put(method.trim().toUpperCase(Locale.ROOT), endpoint);
        }
    }

    Response dispatch(Request request) {
        String key = normalize(request.path);
        Route route = exact.get(key);
        if (route == null) {
            String best = null;
            for (String prefix : prefixes.keySet()) {
                if (key.startsWith(prefix + "/") && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            if (best == null) {
                return Response.status(404);
            }
            route = prefixes.get(best);
            request.rest = request.path.replaceAll("/+$", "").substring(best.length() + 1);
        }
        Endpoint endpoint = route.byMethod.get(request.method);
        if (endpoint == null) {
            return Response.status(405);
        }
        if (route.needsSession) {
            request.session = store.session(request.header("HLIAMKey"), request.header("HLAuthToken"));
            if (request.session == null) {
                return Response.status(401);
            }
        }
        try {
            synchronized (store) {
                return endpoint.handle(request);
            }
        } catch (HttpError e) {
            return Response.status(e.status);
        } catch (JSONException e) {
            return Response.status(400);
        } catch (Exception e) {
            System.err.println("standin server: " + request.method + " " + request.path + " failed");
            e.printStackTrace();
            return Response.status(500);
        }
    }

    private static String normalize(String path) {
        return path.replaceAll("/+$", "").toLowerCase(Locale.ROOT);
    }
}
