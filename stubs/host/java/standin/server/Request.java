// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end: one parsed request (method, path, query, headers, body) and, once the router
 * has checked it, the session of the signed-in member.
 */
public final class Request {

    public final Store store;
    public final String method;
    public final String path;
    public final String body;
    private final Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> headers;
    String rest = "";
    Store.Session session;

    Request(Store store, String method, String target, Map<String, String> headers, String body) {
        this.store = store;
        this.method = method;
        this.headers = headers;
        this.body = body;
        int mark = target.indexOf('?');
        this.path = decode(mark < 0 ? target : target.substring(0, mark));
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                } else if (!pair.isEmpty()) {
                    query.put(decode(pair), "");
                }
            }
        }
    }

    /** A query value, "" when absent. Names match in any case. */
    public String param(String name) {
        String value = query.get(name);
        return value == null ? "" : value;
    }

    public boolean has(String name) {
        return query.containsKey(name);
    }

    /** An int query value, or the fallback when absent or not a number. */
    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public String header(String name) {
        String value = headers.get(name);
        return value == null ? "" : value;
    }

    /** The part of the path after a route's "/*" prefix, e.g. the code in /Tenants/Branded/DRI. */
    public String rest() {
        return rest;
    }

    /** The body as a JSON object; {} when the body is blank. */
    public JSONObject json() throws Exception {
        return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    /** The body as a JSON array; [] when the body is blank. */
    public JSONArray jsonArray() throws Exception {
        return body.trim().isEmpty() ? new JSONArray() : new JSONArray(body);
    }

    public Store.Session session() {
        return session;
    }

    /** The tenant code of the signed-in session. */
    public String tenant() {
        return session.tenant;
    }

    public String contactKey() {
        return session.contactKey;
    }

    /** The signed-in member's record. */
    public JSONObject member() {
        return store.member(session.tenant, session.contactKey);
    }

    /** Lenient URL decoding: '+' is a space, %xx a byte, and anything else stays as it is. */
    static String decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == '+') {
                out.write(' ');
            } else if (b == '%' && i + 2 < bytes.length && hex(bytes[i + 1]) >= 0 && hex(bytes[i + 2]) >= 0) {
                out.write(hex(bytes[i + 1]) * 16 + hex(bytes[i + 2]));
                i += 2;
            } else {
                out.write(b);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte b) {
        return Character.digit((char) b, 16);
    }
}
