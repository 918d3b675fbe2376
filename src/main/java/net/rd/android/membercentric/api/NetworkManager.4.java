package net.rd.android.membercentric.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import java.util.ArrayList;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxMessage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles all network requests.
 */
public class NetworkManager {

    /**
     * Fetches events and turns the JSON array body into Event objects. The result is never null.
     * Success with an empty list means the array was empty. Failure means the request failed or
     * the body was not a JSON array.
     */
    @NonNull
    public NetworkResponse getEvents(Context context, String authorizationId, Integer numberToReturn)
    {
        // make API call
        NetworkResponse apiResponse = getEventsFromAPI(context, authorizationId, numberToReturn);

        if (apiResponse.success)
        {
            // Built before parsing so that an empty array still returns a list rather than null.
            ArrayList<Event> events = new ArrayList<>();

            String json = "";
            try {
                // If data is not a String, the cast fails and json stays "". Parsing "" then
                // throws below, and the call is reported as ErrorUnableToLoad.
                json = (String)apiResponse.data;
            }
            catch (Exception ignored)
            {

            }

            JSONArray jsonResponse = null;
            try {
                jsonResponse = new JSONArray(json);
            } catch (JSONException ex) {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + ex.getMessage());
                // The stack trace is printed only when the exception has no message, so the log
                // line above would carry no detail.
                if (ex.getMessage() == null)
                {
                    ex.printStackTrace();
                }
            }

            // A null array means the body could not be parsed. That case is a failure, unlike an
            // empty array, which is a success.
            if (jsonResponse != null) {
                if (jsonResponse.length() > 0)
                {
                    for (int j = 0; j < jsonResponse.length(); j++) {

                        // A bad element is logged and skipped, so the returned list can be shorter
                        // than the array. Elements that are not objects are dropped this way.
                        try {
                            JSONObject jsonObj = jsonResponse.getJSONObject(j);

                            String eventKey = jsonObj.optString("EventKey");
                            String eventTitle = jsonObj.optString("EventTitle");
                            String eventDescription = jsonObj.optString("EventDescription");

                            JSONObject addressObj = jsonObj.optJSONObject("Address");

                            // Stays empty when the event has no Address object.
                            String eventLocation = "";
                            if (addressObj != null)
                            {
                                eventLocation = addressObj.optString("FormattedAddressOneLine");
                            }

                            String startDateTime = jsonObj.optString("StartDateTimeUTC");
                            String endDateTime = jsonObj.optString("EndDateTimeUTC");

                            String imageUrl = "";
                            // LargePictureUrl wins when it is present and non-empty. An empty or
                            // missing value falls back to PictureUrl.
                            if (jsonObj.has("LargePictureUrl") && jsonObj.opt("LargePictureUrl") != null)
                            {
                                String lgImgUrl = jsonObj.optString("LargePictureUrl");
                                if (lgImgUrl.length() > 0)
                                {
                                    imageUrl = jsonObj.optString("LargePictureUrl");
                                }
                                else
                                {
                                    imageUrl = jsonObj.optString("PictureUrl");
                                }
                            }
                            else
                            {
                                imageUrl = jsonObj.optString("PictureUrl");
                            }

                            String detailsLink = jsonObj.optString("LinkToEventDetails");
                            String registrationLink = jsonObj.optString("RegRedirectURL");

                            org.joda.time.format.DateTimeFormatter dtFmt = ISODateTimeFormat.dateTime().withZoneUTC();
                            // Both dates default to the current time in the device zone. That
                            // default applies when the field is empty and when it fails to parse,
                            // so callers cannot tell a missing date from a real one.
                            DateTime startDate = DateTime.now().withZone(DateTimeZone.getDefault());
                            if (startDateTime != null && startDateTime.length() > 0)
                            {
                                try
                                {
                                    String sDateTime = startDateTime;
                                    // The parser needs fractional seconds and a zone designator.
                                    // Shorter strings are cut to their first 19 characters and
                                    // given ".00Z". For example, "yyyy-MM-ddTHH:mm:ss" (19 chars)
                                    // becomes "yyyy-MM-ddTHH:mm:ss.00Z" and is read as UTC. Any
                                    // offset or fraction a short string carried is dropped.
                                    // Strings under 19 characters throw here and fall back to now.
                                    // Strings of 21 or more characters are passed unchanged and
                                    // must already carry a fraction and a zone.
                                    if (sDateTime.length() < 21)
                                    {
                                        // need to add millisecond marker
                                        sDateTime = sDateTime.substring(0, 19) + ".00Z";
                                    }

                                    // The formatter parses in UTC. The result is then moved to the
                                    // device zone for display, which keeps the same instant.
                                    startDate = dtFmt.parseDateTime(sDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    startDate = DateTime.now().withZone(DateTimeZone.getDefault());
                                }
                            }

                            DateTime endDate = DateTime.now().withZone(DateTimeZone.getDefault());
                            if (endDateTime != null && endDateTime.length() > 0)
                            {
                                try
                                {
                                    String eDateTime = endDateTime;
                                    if (eDateTime.length() < 21)
                                    {
                                        // need to add millisecond marker
                                        eDateTime = eDateTime.substring(0, 19) + ".00Z";
                                    }

                                    endDate = dtFmt.parseDateTime(eDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    endDate = DateTime.now().withZone(DateTimeZone.getDefault());
                                }
                            }

                            // Always empty here. Only the remote imageUrl is filled in.
                            String imagePath = "";

                            Event event = new Event(eventKey, eventTitle, eventDescription, eventLocation, startDate, endDate, imagePath, imageUrl, detailsLink, registrationLink);

                            events.add(event);
                        } catch (JSONException e) {
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }

                    // Both branches return the same success response. An empty array yields an
                    // empty list, not an error.
                    return new NetworkResponse(true, null, events);
                }
                else {
                    return new NetworkResponse(true, null, events);
                }
            } else {
                // error, something went wrong
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
        else {
            // request failed
            if (apiResponse.message != null) {
                // The service's own message is preferred over the generic string when the request
                // itself failed.
                return new NetworkResponse(false, apiResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Fetches inbox messages, a page at a time via startIndex and numberToReturn. Parsing and
     * failure rules match getEvents: an empty array is success, and a body that is not an array
     * fails with ErrorUnableToLoad.
     */
    @NonNull
    public NetworkResponse getInboxMessages(Context context, String authorizationId, Integer startIndex, Integer numberToReturn, boolean returnUnreadOnly)
    {
        // make API call
        NetworkResponse apiResponse = getInboxMessagesFromAPI(context, authorizationId, startIndex, numberToReturn, returnUnreadOnly);

        if (apiResponse.success)
        {
            ArrayList<InboxMessage> messages = new ArrayList<>();

            String json = "";
            try {
                json = (String)apiResponse.data;
            }
            catch (Exception ignored)
            {

            }

            JSONArray jsonResponse = null;
            try {
                jsonResponse = new JSONArray(json);
            } catch (JSONException ex) {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + ex.getMessage());
                if (ex.getMessage() == null)
                {
                    ex.printStackTrace();
                }
            }

            if (jsonResponse != null) {
                if (jsonResponse.length() > 0)
                {
                    for (int j = 0; j < jsonResponse.length(); j++) {

                        // A bad element is logged and skipped, and the remaining messages are
                        // still returned.
                        try {
                            JSONObject jsonObj = jsonResponse.getJSONObject(j);

                            String messageKey = jsonObj.optString("MessageKey");
                            String fromKey = jsonObj.optString("FromContactKey");

                            String sentOnDate = jsonObj.optString("SentOn");
                            String subject = jsonObj.optString("Subject");
                            String message = jsonObj.optString("Message");
                            // A missing IsRead counts as read, so a message without the flag is
                            // not shown as unread.
                            boolean isRead = jsonObj.optBoolean("IsRead", true);

                            String fromFirstName = jsonObj.optString("FromFirstName");
                            String fromLastName = jsonObj.optString("FromLastName");
                            String fromDisplayName = jsonObj.optString("FromDisplayName");
                            String linkToSenderProfilePage = jsonObj.optString("LinkToSenderProfile");

                            String toKey = jsonObj.optString("ToContactKey");
                            String toFirstName = jsonObj.optString("ToFirstName");
                            String toLastName = jsonObj.optString("ToLastName");
                            String toDisplayName = jsonObj.optString("ToDisplayName");

                            String linkToRecipientProfilePage = jsonObj.optString("LinkToRecipientProfile");
                            String linkToRecipientSmallImage = jsonObj.optString("LinkToRecipientSmallImage");
                            String linkToRecipientLargeImage = jsonObj.optString("LinkToRecipientLargeImage");
                            String linkToSenderSmallImage = jsonObj.optString("LinkToSenderSmallImage");
                            String linkToSenderLargeImage = jsonObj.optString("LinkToSenderLargeImage");

                            // A missing IsSenderCompany counts as false.
                            boolean isFromCompany = jsonObj.optBoolean("IsSenderCompany");

                            org.joda.time.format.DateTimeFormatter dtFmt = ISODateTimeFormat.dateTime().withZoneUTC();
                            // The sent date falls back to now in the device zone when empty or
                            // unparseable, and is otherwise padded and parsed as in getEvents.
                            DateTime sentDate = DateTime.now().withZone(DateTimeZone.getDefault());
                            if (sentOnDate != null && sentOnDate.length() > 0)
                            {
                                try
                                {
                                    String sDateTime = sentOnDate;
                                    if (sDateTime.length() < 21)
                                    {
                                        // need to add millisecond marker
                                        sDateTime = sDateTime.substring(0, 19) + ".00Z";
                                    }

                                    sentDate = dtFmt.parseDateTime(sDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    sentDate = DateTime.now().withZone(DateTimeZone.getDefault());
                                }
                            }

                            InboxMessage msg = new InboxMessage(messageKey, fromKey, sentDate, subject, message, isRead, fromFirstName, fromLastName, fromDisplayName, linkToSenderProfilePage, toKey, toFirstName, toLastName, toDisplayName, linkToRecipientProfilePage, linkToRecipientSmallImage, linkToRecipientLargeImage, linkToSenderSmallImage, linkToSenderLargeImage, isFromCompany);
                            // Messages sort by the same value as their sent date, including the
                            // "now" fallback.
                            msg.setSortDate(sentDate);

                            messages.add(msg);
                        } catch (JSONException e) {
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    return new NetworkResponse(true, null, messages);
                }
                else {
                    return new NetworkResponse(true, null, messages);
                }
            } else {
                // error, something went wrong
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
        else {
            // request failed
            if (apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Marks one message as read. The response body is not inspected on success and is returned as
     * received.
     */
    @NonNull
    public NetworkResponse markInboxMessageAsRead(Context context, String authorizationId, String messageKey)
    {
        // make API call
        NetworkResponse apiResponse = markInboxMessageAsReadInAPI(context, authorizationId, messageKey);
        if (apiResponse.success)
        {
            return apiResponse;
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            // Falls back to ErrorServiceUnavailable, not ErrorUnableToLoad, because this is an
            // action rather than a fetch.
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Sends an inbox message. The call counts as successful only when the body is a JSON array
     * whose first element is true.
     */
    @NonNull
    public NetworkResponse sendInboxMessage(Context context, String authorizationId, String toContactKey, String subject, String messageText, String orgKey)
    {
        // make API call
        NetworkResponse apiResponse = sendInboxMessageInAPI(context, authorizationId, toContactKey, subject, messageText, orgKey);
        if (apiResponse.success)
        {
            String json = (String)apiResponse.data;
            try
            {
                JSONArray jsonResponse = new JSONArray(json);
                // An empty array, a non-boolean first element or a body that is not an array
                // throws and is reported as ErrorServiceUnavailable below.
                boolean requestSuccessful = jsonResponse.getBoolean(0);
                if (requestSuccessful)
                {
                    // The original response is returned, so the caller still sees the raw body in
                    // data.
                    return apiResponse;
                }
                else
                {
                    Log.e("NetworkManager", "Send inbox message request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception ex)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Deletes the given messages. On success the body is not inspected. On failure the service's
     * message is never passed on, and the result always carries ErrorServiceUnavailable.
     */
    @NonNull
    public NetworkResponse deleteInboxMessages(Context context, String authorizationId, ArrayList<String> messageKeys)
    {
        // make API call
        NetworkResponse apiResponse = deleteInboxMessagesInAPI(context, authorizationId, messageKeys);
        if (apiResponse.success)
        {
            return apiResponse;
        }
        else {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Fetches friend requests and turns them into FriendRequest objects. Array handling matches
     * getEvents. Date handling differs: see below.
     */
    @NonNull
    public NetworkResponse getFriendRequests(Context context, String authorizationId, boolean returnInvitationsOnly)
    {
        // make API call
        NetworkResponse apiResponse = getFriendRequestsFromAPI(context, authorizationId, returnInvitationsOnly);

        if (apiResponse.success)
        {
            ArrayList<FriendRequest> requests = new ArrayList<>();

            String json = "";
            try {
                json = (String)apiResponse.data;
            }
            catch (Exception ignored)
            {

            }

            JSONArray jsonResponse = null;
            try {
                jsonResponse = new JSONArray(json);
            } catch (JSONException ex) {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + ex.getMessage());
                if (ex.getMessage() == null)
                {
                    ex.printStackTrace();
                }
            }

            if (jsonResponse != null) {
                if (jsonResponse.length() > 0)
                {
                    for (int j = 0; j < jsonResponse.length(); j++) {

                        // A bad element is logged and skipped, and the other requests are still
                        // returned.
                        try {
                            JSONObject jsonObj = jsonResponse.getJSONObject(j);

                            String recordKey = jsonObj.optString("FriendRequestRecordKey");
                            String requestorKey = jsonObj.optString("RequestorContactKey");
                            String requesteeKey = jsonObj.optString("RequesteeContactKey");
                            String requestedByKey = jsonObj.optString("RequestedByContactKey");

                            String invitedDate = jsonObj.optString("InvitedOn");
                            String acceptedDate = jsonObj.optString("AcceptedOn");

                            // A missing IsActive or IsCompany counts as false.
                            boolean isActive = jsonObj.optBoolean("IsActive");
                            String requestedDate = jsonObj.optString("RequestedDate");

                            String firstName = jsonObj.optString("FirstName");
                            String lastName = jsonObj.optString("LastName");
                            String displayName = jsonObj.optString("DisplayName");
                            String linkToProfilePage = jsonObj.optString("LinkToProfile");
                            String linkToSmallImage = jsonObj.optString("LinkToSmallImage");
                            String linkToLargeImage = jsonObj.optString("LinkToLargeImage");

                            boolean isFromCompany = jsonObj.optBoolean("IsCompany");

                            org.joda.time.format.DateTimeFormatter dtFmt = ISODateTimeFormat.dateTime().withZoneUTC();
                            // An empty InvitedOn or AcceptedOn leaves "now". A value that fails to
                            // parse gives null instead. Callers of FriendRequest must therefore
                            // handle null for these two dates.
                            DateTime invitedOnDate = DateTime.now();
                            if (invitedDate != null && invitedDate.length() > 0)
                            {
                                try
                                {
                                    String sDateTime = invitedDate;
                                    // Padding works as in getEvents: strings under 21 characters
                                    // are cut to 19 and given ".00Z". Strings under 19 characters
                                    // throw and end up null.
                                    if (sDateTime.length() < 21)
                                    {
                                        // need to add millisecond marker
                                        sDateTime = sDateTime.substring(0, 19) + ".00Z";
                                    }

                                    invitedOnDate = dtFmt.parseDateTime(sDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    invitedOnDate = null;
                                }
                            }

                            DateTime acceptedOnDate = DateTime.now();
                            if (acceptedDate != null && acceptedDate.length() > 0)
                            {
                                try
                                {
                                    String sDateTime = acceptedDate;
                                    if (sDateTime.length() < 21)
                                    {
                                        // need to add millisecond marker
                                        sDateTime = sDateTime.substring(0, 19) + ".00Z";
                                    }

                                    acceptedOnDate = dtFmt.parseDateTime(sDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    acceptedOnDate = null;
                                }
                            }

                            // Unlike the two dates above, RequestedDate falls back to now in the
                            // device zone on a parse failure, so it is never null.
                            DateTime dateWhenRequested = DateTime.now();
                            if (requestedDate != null && requestedDate.length() > 0)
                            {
                                try
                                {
                                    String sDateTime = requestedDate;
                                    if (sDateTime.length() < 21)
                                    {
                                        // need to add millisecond marker
                                        sDateTime = sDateTime.substring(0, 19) + ".00Z";
                                    }

                                    dateWhenRequested = dtFmt.parseDateTime(sDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    dateWhenRequested = DateTime.now().withZone(DateTimeZone.getDefault());
                                }
                            }

                            FriendRequest fr = new FriendRequest(recordKey, requestorKey, requesteeKey, requestedByKey, invitedOnDate, acceptedOnDate, isActive, dateWhenRequested, firstName, lastName, displayName, linkToProfilePage, linkToSmallImage, linkToLargeImage, isFromCompany);
                            // The sort key is the invited date, which can be null when InvitedOn
                            // failed to parse.
                            fr.setSortDate(invitedOnDate);
                            requests.add(fr);
                        } catch (JSONException e) {
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    // Both branches return success. An empty array yields an empty list.
                    return new NetworkResponse(true, null, requests);
                }
                else {
                    return new NetworkResponse(true, null, requests);
                }
            } else {
                // error, something went wrong
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
        else {
            // request failed
            if (apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Accepts the friend request for contactKey. Success requires a JSON array body whose first
     * element is true. Any other body is reported as ErrorServiceUnavailable.
     */
    @NonNull
    public NetworkResponse acceptFriendRequest(Context context, String authorizationId, String contactKey)
    {
        // make API call
        NetworkResponse apiResponse = acceptFriendRequestInAPI(context, authorizationId, contactKey);
        if (apiResponse.success)
        {
            String json = (String)apiResponse.data;
            try
            {
                JSONArray jsonResponse = new JSONArray(json);
                // Throws on an empty array or a non-boolean first element. The catch below turns
                // that into a failure.
                boolean requestSuccessful = jsonResponse.getBoolean(0);
                if (requestSuccessful)
                {
                    return apiResponse;
                }
                else
                {
                    Log.e("NetworkManager", "Accept contact request request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception ex)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Rejects the friend request for contactKey. It follows the same rule: only a JSON array
     * starting with true counts as success.
     */
    @NonNull
    public NetworkResponse rejectFriendRequest(Context context, String authorizationId, String contactKey)
    {
        // make API call
        NetworkResponse apiResponse = rejectFriendRequestInAPI(context, authorizationId, contactKey);
        if (apiResponse.success)
        {
            String json = (String)apiResponse.data;
            try
            {
                JSONArray jsonResponse = new JSONArray(json);
                // Throws on an empty array or a non-boolean first element, which is then reported
                // as ErrorServiceUnavailable.
                boolean requestSuccessful = jsonResponse.getBoolean(0);
                if (requestSuccessful)
                {
                    return apiResponse;
                }
                else
                {
                    Log.e("NetworkManager", "Reject contact request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception ex)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Sends a friend request to contactKey. Success requires the body to be a JSON array whose
     * first element is true.
     */
    @NonNull
    public NetworkResponse sendFriendRequest(Context context, String authorizationId, String contactKey)
    {
        // make API call
        NetworkResponse apiResponse = sendFriendRequestInAPI(context, authorizationId, contactKey);
        if (apiResponse.success)
        {
            String json = (String)apiResponse.data;
            try
            {
                JSONArray jsonResponse = new JSONArray(json);
                // Throws on an empty array or a non-boolean first element, which is then reported
                // as ErrorServiceUnavailable.
                boolean requestSuccessful = jsonResponse.getBoolean(0);
                if (requestSuccessful)
                {
                    return apiResponse;
                }
                else
                {
                    Log.e("NetworkManager", "Send contact request request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception ex)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Removes contactKey from the user's contacts. Success requires the body to be a JSON array
     * whose first element is true.
     */
    @NonNull
    public NetworkResponse unfriend(Context context, String authorizationId, String contactKey)
    {
        // make API call
        NetworkResponse apiResponse = unfriendInAPI(context, authorizationId, contactKey);
        if (apiResponse.success)
        {
            String json = (String)apiResponse.data;
            try
            {
                JSONArray jsonResponse = new JSONArray(json);
                // Throws on an empty array or a non-boolean first element, which is then reported
                // as ErrorServiceUnavailable.
                boolean requestSuccessful = jsonResponse.getBoolean(0);
                if (requestSuccessful)
                {
                    return apiResponse;
                }
                else
                {
                    Log.e("NetworkManager", "Remove contact request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception ex)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else if (apiResponse.message != null)
        {
            // The service's own message is passed on when the request itself failed. Otherwise the
            // generic string is used.
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

}
