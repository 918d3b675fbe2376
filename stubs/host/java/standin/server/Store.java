// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in back end: the in-memory store. Each area's data is a seed file standin/NAME.json
 * (a JSON object) loaded at first use and changed in place by writes until reset(); plus the
 * login sessions and small helpers the areas share.
 */
public final class Store {

    /** The GUID the app treats as "none". */
    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    /** Keys of a member record that are never sent. */
    private static final String[] PRIVATE_MEMBER_KEYS = {"Username", "Password", "Orgs"};

    /** One issued login. */
    public static final class Session {
        public final String token;
        public final String tenant;
        public final String contactKey;

        Session(String token, String tenant, String contactKey) {
            this.token = token;
            this.tenant = tenant;
            this.contactKey = contactKey;
        }
    }

    private final String baseUrl;
    private final Map<String, JSONObject> data = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Back to the seed data; all sessions are forgotten. */
    public synchronized void reset() {
        data.clear();
        sessions.clear();
    }

    public String baseUrl() {
        return baseUrl;
    }

    // ---------------------------------------------------------------------------------------
    // Seed data

    /**
     * The live data of seed file standin/NAME.json, with every "{{BASE}}" replaced by the
     * server's base URL and every "{{YEAR}}" by futureYear(), so upcoming things stay upcoming. Writes change the returned object; reset() brings back the seed.
     */
    public synchronized JSONObject data(String name) {
        JSONObject object = data.get(name);
        if (object == null) {
            try {
                String text = new String(resource(name + ".json"), StandardCharsets.UTF_8);
                object = new JSONObject(text.replace("{{BASE}}", baseUrl).replace("{{YEAR}}", String.valueOf(futureYear())));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Bad seed file standin/" + name + ".json", e);
            }
            data.put(name, object);
        }
        return object;
    }

    /** The year two years from now (UTC), for seeded dates that must lie ahead. */
    public static int futureYear() {
        return java.time.LocalDate.now(java.time.ZoneOffset.UTC).getYear() + 2;
    }

    /** The bytes of resource standin/NAME. */
    public byte[] resource(String name) throws IOException {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream("standin/" + name)) {
            if (in == null) {
                throw new IOException("No resource standin/" + name);
            }
            return in.readAllBytes();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tenants (catalog.json)

    public JSONArray tenants() {
        return data("catalog").optJSONArray("tenants");
    }

    /** The catalog entry with this code (any case), or null. */
    public JSONObject tenant(String code) {
        for (JSONObject tenant : list(tenants())) {
            if (tenant.optString("code").equalsIgnoreCase(code)) {
                return tenant;
            }
        }
        return null;
    }

    /** The catalog entry whose hlIAMKey is this key, or null. */
    public JSONObject tenantByIamKey(String iamKey) {
        for (JSONObject tenant : list(tenants())) {
            if (!iamKey.isEmpty() && tenant.optString("hlIAMKey").equals(iamKey)) {
                return tenant;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Members (members.json)

    /** Every member of the organization. */
    public List<JSONObject> members(String tenant) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject member : list(data("members").optJSONArray("members"))) {
            if (membership(member, tenant) != null) {
                result.add(member);
            }
        }
        return result;
    }

    /** The member of the organization with this contact key, or null. */
    public JSONObject member(String tenant, String contactKey) {
        for (JSONObject member : members(tenant)) {
            if (member.optString("ContactKey").equalsIgnoreCase(contactKey)) {
                return member;
            }
        }
        return null;
    }

    /** The member's per-organization record (Orgs.CODE), or null when not in that organization. */
    public static JSONObject membership(JSONObject member, String tenant) {
        JSONObject orgs = member.optJSONObject("Orgs");
        if (orgs == null) {
            return null;
        }
        Iterator<String> codes = orgs.keys();
        while (codes.hasNext()) {
            String code = codes.next();
            if (code.equalsIgnoreCase(tenant)) {
                return orgs.optJSONObject(code);
            }
        }
        return null;
    }

    /** The person object the API embeds: key, names, pictures, IsCompany. */
    public static JSONObject person(JSONObject member) {
        return copy(member, "ContactKey", "FirstName", "LastName", "DisplayName", "LargePictureUrl", "PictureUrl", "IsCompany");
    }

    /** The member as document, blog and comment authors are embedded: the person fields plus company name and title. */
    public JSONObject author(String tenant, String contactKey) throws JSONException {
        JSONObject member = member(tenant, contactKey);
        if (member == null) {
            return new JSONObject().put("ContactKey", contactKey);
        }
        JSONObject person = person(member);
        person.put("CompanyName", member.optString("CompanyName"));
        person.put("CompanyTitle", member.optString("CompanyTitle"));
        return person;
    }

    /** A library or blog comment as the API sends it. */
    public JSONObject commentView(String tenant, JSONObject comment) throws JSONException {
        JSONObject view = copy(comment, "CommentKey", "CommentBody", "CreatedOn");
        view.put("CommentAuthor", author(tenant, comment.optString("AuthorKey")));
        return view;
    }

    /** The member's profile as the API sends it: every stored field but the private ones, plus IsMember. */
    public static JSONObject profile(JSONObject member, String tenant) throws JSONException {
        JSONObject profile = new JSONObject();
        Iterator<String> keys = member.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!isPrivateMemberKey(key)) {
                profile.put(key, member.get(key));
            }
        }
        JSONObject membership = membership(member, tenant);
        profile.put("IsMember", membership != null && membership.optBoolean("IsMember"));
        return profile;
    }

    private static boolean isPrivateMemberKey(String key) {
        for (String privateKey : PRIVATE_MEMBER_KEYS) {
            if (privateKey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Sessions

    /** Issues a fresh random token for the member in the organization. */
    public synchronized String openSession(String tenant, String contactKey) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), new Session(token.toString(), tenant, contactKey));
        return token.toString();
    }

    /** The session for this token when the IAM key is its organization's, or null. */
    public synchronized Session session(String iamKey, String token) {
        Session session = sessions.get(token);
        JSONObject tenant = tenantByIamKey(iamKey);
        if (session == null || tenant == null || !tenant.optString("code").equalsIgnoreCase(session.tenant)) {
            return null;
        }
        return session;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /** Now, as the API writes dates: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. */
    public static String now() {
        return iso(new Date());
    }

    public static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Parses a date written as the API writes it (seconds and fraction optional). */
    public static Date parseIso(String text) throws java.text.ParseException {
        String pattern = text.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }

    public static String newGuid() {
        return UUID.randomUUID().toString();
    }

    /** The objects of a JSON array (other elements skipped); empty for null. */
    public static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    result.add(object);
                }
            }
        }
        return result;
    }

    /** A new object holding those of the keys that the source has. */
    public static JSONObject copy(JSONObject from, String... keys) {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            Object value = from.opt(key);
            if (value != null && value != JSONObject.NULL) {
                try {
                    to.put(key, value);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return to;
    }

    /** Whether a JSON array of strings holds the value (any case). */
    public static boolean contains(JSONArray array, String value) {
        return indexOf(array, value) >= 0;
    }

    /** Position of the value (any case) in a JSON array of strings, or -1. */
    public static int indexOf(JSONArray array, String value) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optString(i).equalsIgnoreCase(value)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
