package net.rd.android.membercentric.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import net.rd.android.membercentric.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage communication with the REST API
 */
public class NetworkManager
{
    /**
     * Sends a discussion post. A non-empty discussionMessageKey makes it a reply to that post, and
     * discussionKey is then not sent. Otherwise it is a new post to discussionKey. If the JSON
     * body cannot be built, it returns a failure with no message.
     */
    @NonNull
    private NetworkResponse postDiscussionMessageInAPI(Context context, String sessionToken, String subject, String body, String discussionKey, String discussionMessageKey, Boolean sendToAuthorPrivately)
    {
        URL url;
        String HTTPmethod = "post";
        String jsonBody = "body";
        JSONObject json = new JSONObject();

        // A null sendToAuthorPrivately counts as false, so the reply goes to the group.
        if(discussionMessageKey!=null && discussionMessageKey.length()>0) {
            // if a discussionPostKey is supplied, it is a reply to that post
            if(sendToAuthorPrivately==null || !sendToAuthorPrivately)
            {
                // if it is to the group
                url = getHlApiUrl("Discussions/ReplyToDiscussion", null);
            }
            else
            {
                // if it is to just the author
                url = getHlApiUrl("Discussions/SendMessageToDiscussionPostAuthor", null);
            }
            try{
                json.put("DiscussionPostKey", discussionMessageKey);
                json.put("Subject", subject);
                json.put("Body", body);
            }catch(Exception ex){
                Log.e("NetworkManager", "Unable to generate body of discussion post request: "+ex.getMessage());
                // This failure carries no message. The API failure path below falls back to
                // ErrorUnableToLoad instead.
                return new NetworkResponse(false);
            }
        }
        else
        {
            // if no discussionPostKey is provided, this is a new post to the group
            url = getHlApiUrl("Discussions/PostToDiscussion", null);
            try{
                json.put("DiscussionKey", discussionKey);
                json.put("Subject", subject);
                json.put("Body", body);
            }catch(Exception ex){
                Log.e("NetworkManager", "Unable to generate body of discussion post request: "+ex.getMessage());
                return new NetworkResponse(false);
            }
        }

        jsonBody = json.toString();
        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, sessionToken, jsonBody);

        // Every method in this class ends with this mapping. On success it returns a fresh
        // response with only the data. On failure it keeps the server message, or uses a localized
        // fallback when that message is null.
        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getMentionsFromAPI(Context context, String sessionToken, String searchTerms)
    {
        // searchTerms goes into the query exactly as passed, with no encoding here. The POST
        // carries no body.
        URL url = getHlApiUrl("Contacts/SearchContactsForMentions","searchText="+searchTerms);
        NetworkResponse nr = doAPIRequest(context, url, "POST", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse addDiscussionPostRecommendationInAPI(Context context, String sessionToken, String discussionPostKey)
    {
        // A null or empty key gives an empty parameter string, so the request is sent without
        // discussionPostKey.
        URL url = getHlApiUrl("Discussions/RecommendDiscussionPost", ((discussionPostKey!=null && discussionPostKey.length()>0) ? "&discussionPostKey="+discussionPostKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse removeDiscussionPostRecommendationInAPI(Context context, String sessionToken, String discussionPostKey)
    {
        // Takes the same query as the recommend call, but uses DELETE.
        URL url = getHlApiUrl("Discussions/DeleteDiscussionPostRecommendation", ((discussionPostKey!=null && discussionPostKey.length()>0) ? "&discussionPostKey="+discussionPostKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "delete", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse discussionMessageToggleBestAnswerInAPI(Context context, String sessionToken, String discussionPostKey)
    {
        URL url = getHlApiUrl("Discussions/ToggleBestAnswer", ((discussionPostKey!=null && discussionPostKey.length()>0) ? "&discussionPostKey="+discussionPostKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getContactsFromAPI(Context context, String sessionToken)
    {
        URL url = getHlApiUrl("Contacts/GetMyContacts", null);
        // Read-only calls pass a null method and no body.
        NetworkResponse nr = doAPIRequest(context, url, null, sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Builds the query piece by piece. Only searchTerms has no leading '&'. For example,
     * searchTerms "smith", all flags false and empty strings give
     * "searchTerms=smith&searchAllAddresses=false&searchOnlyCompanies=false&overrideOptOut=false&includeMiddleName=false&limitToAcceptedTerms=false".
     * With empty searchTerms, the string starts with '&'.
     */
    @NonNull
    private NetworkResponse getDirectoryResultsFromAPI(Context context, String sessionToken, String searchTerms, boolean searchAllAddresses, String memberStatus, boolean searchOnlyCompanies, boolean useResultPermissionsOverrides, String topLevelContactStatusCode, boolean includeMiddleName, boolean limitToAcceptedTerms)
    {
        String params = "";
        params += (searchTerms!=null && searchTerms.length()>0) ? "searchTerms="+searchTerms : "";
        // Boolean flags are always sent, even when false. The string fields are dropped when null
        // or empty.
        params += "&searchAllAddresses="+searchAllAddresses;
        params += (memberStatus!=null && memberStatus.length()>0) ? "&memberStatus="+memberStatus : "";
        params += "&searchOnlyCompanies="+searchOnlyCompanies;
        // useResultPermissionsOverrides is sent under the parameter name overrideOptOut.
        params += "&overrideOptOut="+useResultPermissionsOverrides;
        params += (topLevelContactStatusCode!=null && topLevelContactStatusCode.length()>0) ? "&contactStatusCode="+topLevelContactStatusCode : "";
        params += "&includeMiddleName="+includeMiddleName;
        params += "&limitToAcceptedTerms="+limitToAcceptedTerms;

        URL url = getHlApiUrl("Contacts/SearchContacts", params);
        NetworkResponse nr = doAPIRequest(context, url, null, sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * showTypeless must not be null, because it is unboxed below. Empty or null strings and a null
     * maxResults are left out. For example, empty filters, showTypeless true and maxResults 5 give
     * "&includeAnnouncementsWithNoType=true&maxResults=5".
     */
    @NonNull
    private NetworkResponse getAnnouncementsFromAPI(Context context, String sessionToken, String filteredTypes, Boolean showTypeless, String communityKey, String microsite, String sortOrder, Integer maxResults)
    {
        String params = "";
        params += (filteredTypes!=null && filteredTypes.length()>0) ? "announcementTypeFilter="+filteredTypes : "";
        params += "&includeAnnouncementsWithNoType="+(showTypeless ? "true" : "false");
        params += (communityKey!=null && communityKey.length()>0) ? "&communityKey="+communityKey : "";
        params += (microsite!=null && microsite.length()>0) ? "&micrositeGroupTypeRouteDesignKey="+microsite : "";
        params += (sortOrder!=null && sortOrder.length()>0) ? "&sortOrder="+sortOrder : "";
        // Only null is skipped here, so a maxResults of 0 is still sent.
        params += (maxResults!=null) ? "&maxResults="+maxResults : "";
        URL url = getHlApiUrl("Announcements/GetAnnouncements", params);
        NetworkResponse nr = doAPIRequest(context, url, null, sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getEventsFromAPI(Context context, String sessionToken, Integer maxItems)
    {
        // Null, zero or negative maxItems leaves maxRecords out of the query entirely.
        URL url = getHlApiUrl("Events/GetUpcoming", ((maxItems!=null && maxItems>0) ? "&maxRecords="+maxItems : ""));
        NetworkResponse nr = doAPIRequest(context, url, null, sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    private NetworkResponse getVolunteerOpportunitiesFromAPI(Context context, String sessionToken)
    {
        URL url = getHlApiUrl("Volunteer/GetVolunteerOpportunityList", null);
        NetworkResponse nr = doAPIRequest(context, url, null, sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    private NetworkResponse volunteerForOpportunityInAPI(Context context, String sessionToken, String volunteerOpportunityKey, String comments)
    {
        // comments is URL-encoded because it is free text in the query. If encoding throws, the
        // text is used unchanged. volunteerOpportunityKey is appended as given.
        try{comments = URLEncoder.encode(comments, "UTF-8");}catch(Exception ex){}
        URL url = getHlApiUrl("Volunteer/VolunteerForOpportunity", "volunteerOpportunityKey="+volunteerOpportunityKey+"&comments="+comments);
        NetworkResponse nr = doAPIRequest(context, url, "post", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    private NetworkResponse withdrawFromOpportunityInAPI(Context context, String sessionToken, String volunteerOpportunityKey, String comments)
    {
        try{comments = URLEncoder.encode(comments, "UTF-8");}catch(Exception ex){}
        // Builds the same query as volunteering, but the request uses DELETE.
        URL url = getHlApiUrl("Volunteer/WithdrawFromOpportunity", "volunteerOpportunityKey="+volunteerOpportunityKey+"&comments="+comments);
        NetworkResponse nr = doAPIRequest(context, url, "delete", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getInboxMessagesFromAPI(Context context, String sessionToken, Integer firstRecord, Integer maxRecords, boolean getSentItems)
    {
        String params = "";
        // A firstRecord of 0 is not sent, so asking for the first page sends no firstRecord. A
        // maxRecords of zero or less is also left out.
        params += (firstRecord!=null && firstRecord>0) ? "&firstRecord="+firstRecord : "";
        params += (maxRecords!=null && maxRecords>0) ? "&maxRecords="+maxRecords : "";
        // Both mailboxes take the same paging parameters; only the endpoint changes.
        URL url = getSentItems ? getHlApiUrl("Messaging/GetSentMessages", params) :  getHlApiUrl("Messaging/GetInboxMessages", params);
        NetworkResponse nr = doAPIRequest(context, url, null, sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse markInboxMessageAsReadInAPI(Context context, String sessionToken, String messageKey) {
        URL url = getHlApiUrl("Messaging/MarkMessageAsRead", ((messageKey!=null && messageKey.length()>0) ? "&messageKey="+messageKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                // Message and friend calls fall back to ErrorServiceUnavailable rather than
                // ErrorUnableToLoad.
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * Sends a message. A non-empty messageKey wins, and the call becomes a reply; contactKey is
     * then ignored. Without messageKey, a non-empty contactKey starts a new message. With neither,
     * it fails before any request is made.
     */
    @NonNull
    private NetworkResponse sendInboxMessageInAPI(Context context, String sessionToken, String subject, String body, String contactKey, String messageKey) {
        URL url;
        String HTTPmethod = "post";
        String jsonBody = "body";
        JSONObject json = new JSONObject();
        try{
            // Subject and Body are added after the branch, so both kinds of message share them.
            if(messageKey!=null && messageKey.length()>0) {
                // if a message is supplied, it is a reply to that message
                url = getHlApiUrl("Messaging/ReplyToMessage", null);
                json.put("MailboxMessageKey", messageKey);
            }
            else if(contactKey!=null && contactKey.length()>0) {
                // if no message is provided, this is a new message to the contactKey
                url = getHlApiUrl("Messaging/SendMessageToContact", null);
                json.put("ContactKey", contactKey);
            }else{
                // Returns before building any URL, so no network call happens.
                return new NetworkResponse(false, "MessageKey or ContactKey are required");
            }
            json.put("Subject", subject);
            json.put("Body", body);
        }catch(JSONException ex){
            // On a JSON failure this returns a fixed text, not a localized string.
            return new NetworkResponse(false, "Unable to package message into JSON");
        }
        jsonBody = json.toString();

        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, sessionToken, jsonBody);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * Deletes several messages in one POST whose body is a JSON array of keys.
     */
    @NonNull
    private NetworkResponse deleteInboxMessagesInAPI(Context context, String sessionToken, ArrayList<String> mailboxMessageKeys) {
        URL url;
        String HTTPmethod = "post";
        String jsonBody;
        JSONArray json = new JSONArray();
        // A null or empty list fails without a request.
        if(mailboxMessageKeys!=null && mailboxMessageKeys.size()>0) {
            url = getHlApiUrl("Messaging/DeleteMessages", null);
            // Keys go into the array in list order, and duplicates are kept.
            for(String key : mailboxMessageKeys)
                json.put(key);
        }else{
            return new NetworkResponse(false, "MessageKeys is required");
        }
        jsonBody = json.toString();

        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, sessionToken, jsonBody);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse getFriendRequestsFromAPI(Context context, String sessionToken, boolean getSentItems) {
        // Sent and received requests differ only in the endpoint.
        URL url = getSentItems ? getHlApiUrl("Friends/GetPendingSentFriendRequests", null) : getHlApiUrl("Friends/GetPendingReceivedFriendRequests", null);
        NetworkResponse nr = doAPIRequest(context, url, null, sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse acceptFriendRequestInAPI(Context context, String sessionToken, String friendRequestRecordKey) {
        // A null or empty key sends the request without friendRequestRecordKey.
        URL url = getHlApiUrl("Friends/AcceptFriendRequest", ((friendRequestRecordKey!=null && friendRequestRecordKey.length()>0)? "&friendRequestRecordKey="+friendRequestRecordKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse rejectFriendRequestInAPI(Context context, String sessionToken, String friendRequestRecordKey) {
        URL url = getHlApiUrl("Friends/RejectFriendRequest", ((friendRequestRecordKey!=null && friendRequestRecordKey.length()>0)? "&friendRequestRecordKey="+friendRequestRecordKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse sendFriendRequestInAPI(Context context, String sessionToken, String contactKey) {
        // Send and unfriend both take contactKey in the query and use POST.
        URL url = getHlApiUrl("Friends/PostFriendRequest", ((contactKey!=null && contactKey.length()>0)? "&contactKey="+contactKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse unfriendInAPI(Context context, String sessionToken, String contactKey) {
        URL url = getHlApiUrl("Friends/UnFriend", ((contactKey!=null && contactKey.length()>0)? "&contactKey="+contactKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse getCommunityInvitationsFromAPI(Context context, String sessionToken) {
        URL url = getHlApiUrl("Communities/GetMyCommunityInvitations", null);
        NetworkResponse nr = doAPIRequest(context, url, null, sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Accepting sends the invitation key in a JSON body. Rejecting, below, sends it in the query
     * and uses DELETE.
     */
    @NonNull
    private NetworkResponse acceptCommunityInvitationInAPI(Context context, String sessionToken, String communityInvitationKey) {
        URL url = getHlApiUrl("Communities/AcceptInvitation", null);
        String HTTPmethod = "post";
        String jsonBody;
        JSONObject json = new JSONObject();
        try{
            json.put("CommunityInvitationKey", communityInvitationKey);
        }catch(Exception ex){
            // The key is logged here and the failure has no message.
            Log.e("NetworkManager", "Invalid community invitation key: "+communityInvitationKey);
            return new NetworkResponse(false);
        }
        jsonBody = json.toString();

        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, sessionToken, jsonBody);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse rejectCommunityInvitationInAPI(Context context, String sessionToken, String communityInvitationKey) {
        // A null or empty key gives an empty query, and the DELETE is still sent.
        URL url = getHlApiUrl("Communities/RejectInvitation", ((communityInvitationKey!=null && communityInvitationKey.length()>0)? "&communityInvitationKey="+communityInvitationKey : ""));
        String HTTPmethod = "delete";
        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Subscribes with fixed values: SubscriptionType "Ne" and an empty Email. Only discussionKey
     * comes from the caller.
     */
    @NonNull
    private NetworkResponse subscribeToDiscussionInAPI(Context context, String sessionToken, String discussionKey) {
        URL url = getHlApiUrl("Discussions/UpdateSubscription", null);
        String HTTPmethod = "post";
        String jsonBody;
        JSONObject json = new JSONObject();
        try{json.put("DiscussionKey", discussionKey);
            json.put("SubscriptionType", "Ne");
            json.put("Email", "");
            // jsonBody is assigned only inside the try, so the request is made only when the whole
            // body was built.
            jsonBody = json.toString();
        }catch(Exception ex){
            // Unlike the other JSON failures, this one carries the exception text in the response.
            return new NetworkResponse(false,"Unable to create JSON package: "+ex.getMessage());
        }

        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, sessionToken, jsonBody);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getCodeOfConductFromAPI(Context context, String sessionToken) {
        // The request carries only the session token and no parameters.
        URL url = getHlApiUrl("System/GetCodeOfConduct", null);
        NetworkResponse nr = doAPIRequest(context, url, null, sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse acceptCodeOfConductInAPI(Context context, String sessionToken) {
        // POST with neither query nor body; only the session token goes with it.
        URL url = getHlApiUrl("Contacts/AcceptCodeOfConduct", null);
        NetworkResponse nr = doAPIRequest(context, url, "post", sessionToken, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }
}
