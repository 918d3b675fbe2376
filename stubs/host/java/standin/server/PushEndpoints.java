// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, push gateway: Device/Register, Device/Remove and the per-discussion
 * notification Subscription (POST to set, GET to read), kept in standin/push.json.
 */
public final class PushEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        router.add("POST", "/Device/Register", request -> {
            JSONObject body = request.json();
            if (!body.optString("contactKey").equalsIgnoreCase(request.contactKey())
                    || !body.optString("tenantCode").equalsIgnoreCase(request.tenant())) {
                return refused("contactKey and tenantCode must be the signed-in member's");
            }
            JSONArray devices = store.data("push").getJSONArray("devices");
            for (int i = devices.length() - 1; i >= 0; i--) {
                JSONObject device = devices.getJSONObject(i);
                if (device.optString("tenantCode").equalsIgnoreCase(request.tenant())
                        && device.optString("deviceIdentifier").equals(body.optString("deviceIdentifier"))) {
                    devices.remove(i);
                }
            }
            body.put("registeredOn", Store.now());
            devices.put(body);
            return success();
        });

        router.add("POST", "/Device/Remove", request -> {
            JSONObject body = request.json();
            if (!body.optString("contactKey").equalsIgnoreCase(request.contactKey())) {
                return refused("contactKey must be the signed-in member's");
            }
            JSONArray devices = store.data("push").getJSONArray("devices");
            for (int i = devices.length() - 1; i >= 0; i--) {
                JSONObject device = devices.getJSONObject(i);
                if (device.optString("contactKey").equalsIgnoreCase(request.contactKey())
                        && device.optString("deviceToken").equals(body.optString("deviceToken"))) {
                    devices.remove(i);
                }
            }
            return success();
        });

        // The app reads the answer as text: it must contain "Success".
        router.add("POST", "/Subscription", request -> {
            JSONObject body = request.json();
            if (!body.optString("ContactKey").equalsIgnoreCase(request.contactKey())) {
                throw new HttpError(403, "ContactKey must be the signed-in member's");
            }
            JSONObject subscription = subscription(store, request.tenant(), request.contactKey(), body.optString("DiscussionKey"));
            if (subscription == null) {
                subscription = new JSONObject();
                subscription.put("TenantCode", request.tenant());
                subscription.put("ContactKey", request.contactKey());
                subscription.put("DiscussionKey", body.optString("DiscussionKey"));
                store.data("push").getJSONArray("subscriptions").put(subscription);
            }
            subscription.put("SubscriptionOption", body.optString("SubscriptionOption"));
            JSONObject answer = new JSONObject();
            answer.put("Result", "Success");
            return Response.json(answer);
        });

        // The app needs "SubscriptionOption" in the answer; "none" when nothing was chosen.
        router.add("GET", "/Subscription", request -> {
            String contactKey = request.has("ContactKey") ? request.param("ContactKey") : request.contactKey();
            JSONObject subscription = subscription(store, request.tenant(), contactKey, request.param("DiscussionKey"));
            JSONObject answer = new JSONObject();
            answer.put("ContactKey", contactKey);
            answer.put("DiscussionKey", request.param("DiscussionKey"));
            answer.put("SubscriptionOption", subscription == null ? "none" : subscription.optString("SubscriptionOption"));
            return Response.json(answer);
        });
    }

    private static JSONObject subscription(Store store, String tenant, String contactKey, String discussionKey) {
        List<JSONObject> subscriptions = Store.list(store.data("push").optJSONArray("subscriptions"));
        for (JSONObject subscription : subscriptions) {
            if (subscription.optString("TenantCode").equalsIgnoreCase(tenant)
                    && subscription.optString("ContactKey").equalsIgnoreCase(contactKey)
                    && subscription.optString("DiscussionKey").equalsIgnoreCase(discussionKey)) {
                return subscription;
            }
        }
        return null;
    }

    private static Response success() throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("success", 1);
        return Response.json(answer);
    }

    /** The gateway's refusal: the app logs "status code" and "error". */
    private static Response refused(String error) throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("success", 0);
        answer.put("status code", 403);
        answer.put("error", error);
        return Response.json(answer);
    }
}
