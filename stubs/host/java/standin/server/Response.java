// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end: one answer (status, content type, body bytes).
 */
public final class Response {

    public final int status;
    public final String contentType;
    public final byte[] body;

    private Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Response json(JSONObject object) {
        return text(200, "application/json; charset=utf-8", object.toString());
    }

    public static Response json(JSONArray array) {
        return text(200, "application/json; charset=utf-8", array.toString());
    }

    /** The [true] that most write endpoints answer. */
    public static Response ok() {
        return text(200, "application/json; charset=utf-8", "[true]");
    }

    public static Response text(int status, String contentType, String text) {
        return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public static Response bytes(String contentType, byte[] body) {
        return new Response(200, contentType, body);
    }

    /** A status with no body. */
    public static Response status(int status) {
        return new Response(status, "text/plain", new byte[0]);
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return status < 400 ? "OK" : "Error";
        }
    }
}
