// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, profiles and code of conduct: Contacts/GetWhoAmI, Contacts/GetContact,
 * Contacts/GetMyContacts, System/GetCodeOfConduct and Contacts/AcceptCodeOfConduct.
 */
public final class ProfileEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        router.add("GET", Router.API + "Contacts/GetWhoAmI", request -> {
            JSONObject membership = Store.membership(request.member(), request.tenant());
            JSONObject profile = Store.profile(request.member(), request.tenant());
            profile.put("AgreedToTermsDateTime", membership.optString("AgreedToTermsDateTime"));
            profile.put("UnreadMessageCount", MessagingEndpoints.unreadCount(store, request.tenant(), request.contactKey()));
            return Response.json(profile);
        });

        router.add("GET", Router.API + "Contacts/GetContact", request -> {
            String key = request.has("contactKey") ? request.param("contactKey") : request.param("legacyContactKey");
            JSONObject contact = store.member(request.tenant(), key);
            if (contact == null) {
                throw new HttpError(404, "No contact " + key);
            }
            return Response.json(Store.profile(contact, request.tenant()));
        });

        router.add("GET", Router.API + "Contacts/GetMyContacts", request -> {
            JSONArray contacts = new JSONArray();
            JSONArray keys = Store.membership(request.member(), request.tenant()).optJSONArray("Contacts");
            for (int i = 0; keys != null && i < keys.length(); i++) {
                JSONObject contact = store.member(request.tenant(), keys.optString(i));
                if (contact != null) {
                    contacts.put(Store.profile(contact, request.tenant()));
                }
            }
            return Response.json(contacts);
        });

        router.add("GET", Router.API + "System/GetCodeOfConduct", request -> {
            JSONObject conduct = store.data("conduct").optJSONObject(request.tenant().toLowerCase());
            JSONObject answer = new JSONObject();
            answer.put("AcceptanceRequired", conduct != null && conduct.optBoolean("RequiresAcceptance")
                    && !hasAgreed(Store.membership(request.member(), request.tenant())));
            answer.put("Body", conduct == null ? "" : conduct.optString("Body"));
            return Response.json(new JSONArray().put(answer));
        });

        router.add("POST", Router.API + "Contacts/AcceptCodeOfConduct", request -> {
            Store.membership(request.member(), request.tenant()).put("AgreedToTermsDateTime", Store.now());
            return Response.ok();
        });
    }

    /** The app's own rule: a date that is set, not "null" and not 0001-01-01T00:00:00Z. */
    private static boolean hasAgreed(JSONObject membership) {
        String agreed = membership.optString("AgreedToTermsDateTime");
        return !agreed.isEmpty() && !agreed.equalsIgnoreCase("null") && !agreed.equals("0001-01-01T00:00:00Z");
    }
}
