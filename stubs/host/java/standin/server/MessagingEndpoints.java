// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, inbox: Messaging/GetInboxMessages, GetSentMessages, MarkMessageAsRead,
 * SendMessageToContact, ReplyToMessage and DeleteMessages, kept in standin/messages.json. A message
 * is stored once: the recipient's inbox ("To") and the sender's sent items ("From") show it until
 * that side deletes it; IsRead is the recipient's.
 */
public final class MessagingEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        router.add("GET", Router.API + "Messaging/GetInboxMessages", request -> list(store, request, "To"));

        router.add("GET", Router.API + "Messaging/GetSentMessages", request -> list(store, request, "From"));

        router.add("POST", Router.API + "Messaging/MarkMessageAsRead", request -> {
            find(store, request, request.param("messageKey"), "To").put("IsRead", true);
            return Response.ok();
        });

        router.add("POST", Router.API + "Messaging/SendMessageToContact", request -> {
            JSONObject body = request.json();
            if (store.member(request.tenant(), body.optString("ContactKey")) == null) {
                throw new HttpError(404, "No contact " + body.optString("ContactKey"));
            }
            return send(store, request, body.optString("ContactKey"), body);
        });

        // A reply goes to the sender of one of the member's received messages.
        router.add("POST", Router.API + "Messaging/ReplyToMessage", request -> {
            JSONObject body = request.json();
            JSONObject original = find(store, request, body.optString("MailboxMessageKey"), "To");
            return send(store, request, original.optString("From"), body);
        });

        // Body: keys of the member's received or sent messages; each leaves that member's list only.
        router.add("POST", Router.API + "Messaging/DeleteMessages", request -> {
            JSONArray keys = request.jsonArray();
            List<JSONObject> messages = new ArrayList<>();
            for (int i = 0; i < keys.length(); i++) {
                messages.add(find(store, request, keys.optString(i), null));
            }
            for (JSONObject message : messages) {
                message.put("DeletedBy" + (message.optString("To").equalsIgnoreCase(request.contactKey()) ? "To" : "From"), true);
            }
            return Response.ok();
        });
    }

    /** The member's unread received messages in the organization (the profile's UnreadMessageCount). */
    public static int unreadCount(Store store, String tenant, String contactKey) {
        int count = 0;
        for (JSONObject message : messages(store, tenant, contactKey, "To")) {
            if (!message.optBoolean("IsRead")) {
                count++;
            }
        }
        return count;
    }

    /** The member's messages on one side ("To": received, "From": sent) that this side has not deleted. */
    private static List<JSONObject> messages(Store store, String tenant, String contactKey, String side) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject message : Store.list(store.data("messages").optJSONArray("messages"))) {
            if (message.optString("Tenant").equalsIgnoreCase(tenant) && message.optString(side).equalsIgnoreCase(contactKey)
                    && !message.optBoolean("DeletedBy" + side)) {
                result.add(message);
            }
        }
        return result;
    }

    private static Response list(Store store, Request request, String side) throws Exception {
        JSONArray answer = new JSONArray();
        for (JSONObject message : messages(store, request.tenant(), request.contactKey(), side)) {
            answer.put(view(store, message));
        }
        return Response.json(answer);
    }

    /** The member's message with this key on one side (null: either side); 404 when there is none. */
    private static JSONObject find(Store store, Request request, String key, String side) {
        for (String s : side == null ? new String[] {"To", "From"} : new String[] {side}) {
            for (JSONObject message : messages(store, request.tenant(), request.contactKey(), s)) {
                if (message.optString("MessageKey").equalsIgnoreCase(key)) {
                    return message;
                }
            }
        }
        throw new HttpError(404, "No message " + key);
    }

    private static Response send(Store store, Request request, String to, JSONObject body) throws Exception {
        if (body.optString("Subject").trim().isEmpty() || body.optString("Body").trim().isEmpty()) {
            throw new HttpError(400, "Subject and Body are required");
        }
        JSONObject message = new JSONObject();
        message.put("Tenant", request.tenant());
        message.put("MessageKey", Store.newGuid());
        message.put("From", request.contactKey());
        message.put("To", to);
        message.put("SentOn", Store.now());
        message.put("Subject", body.optString("Subject"));
        message.put("Message", body.optString("Body"));
        message.put("IsRead", false);
        store.data("messages").getJSONArray("messages").put(message);
        return Response.ok();
    }

    /** A message as the lists send it, with the names and pictures of sender and recipient. */
    private static JSONObject view(Store store, JSONObject message) throws Exception {
        JSONObject view = Store.copy(message, "MessageKey", "SentOn", "Subject", "Message", "IsRead");
        JSONObject from = store.member(message.optString("Tenant"), message.optString("From"));
        JSONObject to = store.member(message.optString("Tenant"), message.optString("To"));
        party(view, "From", "Sender", from);
        party(view, "To", "Recipient", to);
        view.put("IsSenderCompany", from != null && from.optBoolean("IsCompany"));
        return view;
    }

    private static void party(JSONObject view, String side, String role, JSONObject member) throws Exception {
        for (String key : new String[] {"ContactKey", "FirstName", "LastName", "DisplayName"}) {
            view.put(side + key, member == null ? "" : member.optString(key));
        }
        view.put("LinkTo" + role + "SmallImage", member == null ? "" : member.optString("PictureUrl"));
        view.put("LinkTo" + role + "LargeImage", member == null ? "" : member.optString("LargePictureUrl"));
    }
}
