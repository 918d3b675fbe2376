package net.rd.android.membercentric.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import java.net.URL;
import java.util.ArrayList;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.DiscussionMessage;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds API URLs and JSON bodies for blog and discussion calls and turns results into
 * NetworkResponse objects. Every request method returns a non-null response: on success it carries
 * the request data, and on failure it carries the server message or the localized
 * ErrorUnableToLoad text.
 */
public class NetworkManager {

    /*
        Blog requests
    */
    @NonNull
    private NetworkResponse getBlogEntriesFromAPI(Context context, String token, String groupingType, int maxNum) {
        URL url = null;
        String urlPath = "Blogs/GetBlogEntriesByGrouping";
        String urlQuery = "";

        // A null or empty grouping type is left out of the query.
        if (groupingType != null && groupingType.length() > 0) {
            urlQuery = "&groupingType=" + groupingType;
        }

        // A non-positive maxNum falls back to 30 records. For example, groupingType "x" with
        // maxNum 0 gives "&groupingType=x&maxRecords=30".
        if (maxNum > 0) {
            urlQuery += "&maxRecords=" + maxNum;
        } else {
            urlQuery += "&maxRecords=30";
        }

        url = getHlApiUrl(urlPath, urlQuery);

        NetworkResponse request = doAPIRequest(context, url, null, token, null);

        // Failure with no server message falls back to a localized text, so the caller always has
        // something to show. The methods below follow the same pattern.
        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse getBlogEntriesForCommunityFromAPI(Context context, String token, String communityKey, int maxNum) {
        URL url = null;
        String urlPath = "Blogs/GetLatestEntries";

        url = getHlApiUrl(urlPath, null);

        JSONObject payload = new JSONObject();

        try {
            payload.put("CommunityKeyFilter", communityKey);
            payload.put("IgnoreStaffBlogs", false);
            // MaxDaysOld is always sent as 9999; only the community key and record count vary per
            // call.
            payload.put("MaxDaysOld", 9999);

            // Unlike getBlogEntriesFromAPI, a non-positive maxNum leaves MaxRecords out of the
            // body entirely instead of sending a default.
            if (maxNum > 0) {
                payload.put("MaxRecords", maxNum);
            }
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", token, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse addBlogEntryRecommendationInAPI(Context context, String token, String blogKey) {
        URL url = null;
        String urlPath = "Blogs/RecommendBlog";
        String urlQuery = "";

        // An empty or null blogKey sends no blogKey parameter at all.
        if (blogKey != null && blogKey.length() > 0) {
            urlQuery += "&blogKey=" + blogKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);
        NetworkResponse request = doAPIRequest(context, url, "post", token, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse removeBlogEntryRecommendationInAPI(Context context, String token, String blogKey) {
        URL url = null;
        String urlPath = "Blogs/DeleteBlogRecommendation";
        String urlQuery = "";

        if (blogKey != null && blogKey.length() > 0) {
            urlQuery += "&blogKey=" + blogKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);
        // Removal uses the "delete" method with no body, while adding a recommendation posts.
        NetworkResponse request = doAPIRequest(context, url, "delete", token, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse createBlogCommentInAPI(Context context, String token, String blogKey, String commentText) {
        URL url = null;
        String urlPath = "Blogs/AddComment";
        String urlQuery = "";

        if (blogKey != null && blogKey.length() > 0) {
            urlQuery += "&blogKey=" + blogKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);

        JSONObject payload = new JSONObject();

        try {
            payload.put("CommentBody", commentText);
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment creation request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", token, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse editBlogCommentInAPI(Context context, String token, String commentKey, String commentText) {
        URL url = null;
        String urlPath = "Blogs/UpdateComment";
        String urlQuery = "";

        if (commentKey != null && commentKey.length() > 0) {
            // The comment key goes out as blogCommentKey, the parameter name the update and delete
            // calls share.
            urlQuery += "&blogCommentKey=" + commentKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);

        JSONObject payload = new JSONObject();

        try {
            payload.put("CommentBody", commentText);
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment edit request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        // Editing a comment posts, even though deleting one uses "delete".
        NetworkResponse request = doAPIRequest(context, url, "post", token, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse deleteBlogCommentInAPI(Context context, String token, String commentKey) {
        URL url = null;
        String urlPath = "Blogs/DeleteComment";
        String urlQuery = "";

        if (commentKey != null && commentKey.length() > 0) {
            urlQuery += "&blogCommentKey=" + commentKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);
        NetworkResponse request = doAPIRequest(context, url, "delete", token, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse createBlogRelatedLinkInAPI(Context context, String token, String blogKey, String url) {
        URL apiUrl = null;
        String urlPath = "Blogs/AddRelatedLink";
        String urlQuery = "";

        if (blogKey != null && blogKey.length() > 0) {
            urlQuery += "&blogKey=" + blogKey;
        }

        apiUrl = getHlApiUrl(urlPath, urlQuery);

        JSONObject payload = new JSONObject();

        try {
            payload.put("Url", url);
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of related link creation request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, apiUrl, "post", token, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse deleteBlogRelatedLinkInAPI(Context context, String token, String resourceKey) {
        URL url = null;
        String urlPath = "Blogs/DeleteRelatedLink";
        String urlQuery = "";

        if (resourceKey != null && resourceKey.length() > 0) {
            urlQuery += "&relatedResourceKey=" + resourceKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);

        NetworkResponse request = doAPIRequest(context, url, "delete", token, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse postBlogEntryInAPI(Context context, String token, String title, String body, String communityKey, String viewPermissions, String commentPermissions, boolean publishImmediately) {
        URL url = getHlApiUrl("Blogs/CreateBlog", null);

        JSONObject payload = new JSONObject();

        try {
            payload.put("Title", title);
            payload.put("Body", body);
            payload.put("CommunityKey", communityKey);
            // putOpt skips null values, so a null permission leaves the key out of the body
            // instead of sending it.
            payload.putOpt("ViewPermissions", viewPermissions);
            payload.putOpt("CommentPermissions", commentPermissions);
            // publishImmediately is sent either way; when false, publishBlogEntryInAPI is the
            // separate call that publishes.
            payload.put("PublishImmediately", publishImmediately);
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of blog post request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", token, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse editBlogEntryInAPI(Context context, String token, String blogKey, String title, String body, String communityKey, String viewPermissions, String commentPermissions) {
        // Unlike the key-checked calls above, blogKey is appended even when empty, and the query
        // starts without a leading ampersand.
        URL url = getHlApiUrl("Blogs/UpdateBlog", "blogKey=" + blogKey);

        // The edit body matches the create body except that PublishImmediately is not sent.
        JSONObject payload = new JSONObject();

        try {
            payload.put("Title", title);
            payload.put("Body", body);
            payload.put("CommunityKey", communityKey);
            payload.putOpt("ViewPermissions", viewPermissions);
            payload.putOpt("CommentPermissions", commentPermissions);
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of blog edit request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", token, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse publishBlogEntryInAPI(Context context, String token, String blogKey) {
        URL url = getHlApiUrl("Blogs/PublishBlog", "blogKey=" + blogKey);
        NetworkResponse request = doAPIRequest(context, url, "post", token, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse deleteBlogEntryInAPI(Context context, String token, String blogKey) {
        URL url = getHlApiUrl("Blogs/DeleteBlog", "blogKey=" + blogKey);
        NetworkResponse request = doAPIRequest(context, url, "delete", token, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    /*
        Discussion requests
    */

    @NonNull
    private NetworkResponse getRecentThreadsFromAPI(Context context, String token, String discussionKey, Integer maxToRetrieve) {
        URL url = null;
        String urlPath = "Discussions/GetRecentThreads";
        String urlQuery = "";

        if (discussionKey != null && discussionKey.length() > 0) {
            // urlQuery is still empty here, so the unprefixed form is what gets appended.
            urlQuery += urlQuery.contains("?") ? "&discussionKey=" + discussionKey : "discussionKey=" + discussionKey;
        }

        if (maxToRetrieve != null && maxToRetrieve > 0) {
            // An ampersand is added only when a parameter already precedes it. For example, key
            // "k" with 5 gives "discussionKey=k&maxToRetrieve=5", and 5 alone gives
            // "maxToRetrieve=5".
            if (urlQuery.length() == 0) {
                urlQuery += "maxToRetrieve=" + maxToRetrieve;
            } else {
                urlQuery += "&maxToRetrieve=" + maxToRetrieve;
            }
        }

        url = getHlApiUrl(urlPath, urlQuery);

        // A null method and null body mark this as a plain fetch, unlike the post and delete
        // calls.
        NetworkResponse request = doAPIRequest(context, url, null, token, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse getPostsForThreadFromAPI(Context context, String token, String threadKey) {
        URL url = null;
        String urlPath = "Discussions/GetDiscussionPosts";
        String urlQuery = "";

        // With no thread key the query is empty and the endpoint is called with no parameters.
        if (threadKey != null && threadKey.length() > 0) {
            urlQuery += "discussionThreadKey=" + threadKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);

        NetworkResponse request = doAPIRequest(context, url, null, token, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse getDiscussionMessagesFromAPI(Context context, String token, String discussionKey, Integer maxToRetrieve) {
        URL url = null;
        String urlPath = "Discussions/GetLatestDiscussionPosts";
        String urlQuery = "";

        // Builds the query the same way as getRecentThreadsFromAPI but calls the latest-posts
        // endpoint.
        if (discussionKey != null && discussionKey.length() > 0) {
            urlQuery += urlQuery.contains("?") ? "&discussionKey=" + discussionKey : "discussionKey=" + discussionKey;
        }

        if (maxToRetrieve != null && maxToRetrieve > 0) {
            if (urlQuery.length() == 0) {
                urlQuery += "maxToRetrieve=" + maxToRetrieve;
            } else {
                urlQuery += "&maxToRetrieve=" + maxToRetrieve;
            }
        }

        url = getHlApiUrl(urlPath, urlQuery);

        NetworkResponse request = doAPIRequest(context, url, null, token, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse searchDiscussionMessagesFromAPI(Context context, String token, String originalPostKey, String searchText, Integer maxToRetrieve) {
        URL url = null;
        String urlPath = "Discussions/SearchDiscussionPosts";
        url = getHlApiUrl(urlPath, null);

        JSONObject payload = new JSONObject();

        try {
            payload.put("SearchString", searchText);
            // Results are always requested newest first; the caller cannot change the sort.
            payload.put("SortField", "date");
            payload.put("SortOrder", "desc");

            // An empty key searches without a discussion filter, and a non-positive maxToRetrieve
            // leaves the server default in place.
            if (originalPostKey != null && originalPostKey.length() > 0) {
                payload.put("DiscussionKey", originalPostKey);
            }

            if (maxToRetrieve != null && maxToRetrieve > 0) {
                payload.put("MaxToRetrieve", maxToRetrieve);
            }
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of discussion post request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", token, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Turns a response body into messages. Returns null, not an empty list, when the body cannot
     * be read as a JSON array, so callers can tell a parse failure from an empty result. A single
     * record that fails to parse is logged and skipped, and the rest are still returned.
     */
    private ArrayList<DiscussionMessage> parseDiscussionMessagesFromResponseData(Object data) {
        ArrayList<DiscussionMessage> messages = new ArrayList<>();
        String responseBody = "";

        try {
            // A non-String data value throws here and is ignored, which leaves the body empty; the
            // JSONArray parse below then fails and the method returns null.
            responseBody = (String) data;
        } catch (Exception ignored) {

        }

        JSONArray records = null;

        try {
            records = new JSONArray(responseBody);
        } catch (JSONException e) {
            Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
            if(e.getMessage() == null) {
                e.printStackTrace();
            }
        }

        // Returning here keeps a parse failure distinct from a successful empty array, which
        // yields an empty list.
        if (records == null) {
            return null;
        }

        if (records.length() > 0) {
            for (int j = 0; j < records.length(); j++) {
                try {
                    JSONObject eachRecord = records.getJSONObject(j);

                    // Primary details
                    JSONObject author = eachRecord.optJSONObject("Author");
                    JSONArray likers = eachRecord.optJSONArray("ContactsWhoRecommend");

                    String authorContactKey = "";
                    String authorDisplayName = "";
                    String authorPictureUrl = "";
                    String discussionThreadKey = "";
                    String messageBodyText = "";
                    String messageBodyTextWithoutHtml = "";
                    String messageDiscussionKey = "";
                    String messageDiscussionName = "";
                    String messageKey = "";
                    String messageDateString = "";
                    String messageSubject = "";
                    String messageStatus = "";
                    ArrayList<String> likedByContactKeys = new ArrayList<>();
                    boolean messageIsPinned = false;
                    boolean authorIsCompany = false;
                    boolean messageIsAnswer = false;

                    // Pull out author details
                    if (author != null) {
                        authorContactKey = author.optString("ContactKey");
                        authorDisplayName = author.optString("DisplayName");

                        // Prefer the large picture when one is given
                        if (author.has("LargePictureUrl") && author.opt("LargePictureUrl") != null && author.optString("LargePictureUrl").length() > 0) {
                            authorPictureUrl = author.optString("LargePictureUrl");
                        } else {
                            authorPictureUrl = author.optString("PictureUrl");
                        }

                        // IsCompany is read only when it is present with a non-empty value;
                        // otherwise the author stays flagged as not a company.
                        if (author.has("IsCompany") && author.opt("IsCompany") != null && author.optString("IsCompany").length() > 0) {
                            authorIsCompany = author.optBoolean("IsCompany");
                        }

                        // Protocol-relative picture URLs get an explicit scheme
                        if (authorPictureUrl.startsWith("//")) {
                            authorPictureUrl = "http:" + authorPictureUrl;
                        }
                    }

                    // Pull out key data
                    discussionThreadKey = eachRecord.optString("DiscussionThreadKey");
                    messageBodyText = eachRecord.optString("Body"); // This is the body with HTML
                    messageBodyTextWithoutHtml = eachRecord.optString("BodyWithoutMarkup"); // This is the body without any HTML
                    messageDiscussionKey = eachRecord.optString("DiscussionKey"); // This is the discussion to which the message has been posted
                    messageDiscussionName = eachRecord.optString("DiscussionName");
                    messageKey = eachRecord.optString("DiscussionPostKey");
                    messageDateString = eachRecord.optString("DatePosted");
                    messageSubject = eachRecord.optString("Subject");
                    messageStatus = eachRecord.optString("MessageStatus");
                    // A missing Pinned or IsAnswer flag is read as false rather than failing the
                    // record.
                    messageIsPinned = eachRecord.optBoolean("Pinned", false);
                    messageIsAnswer = eachRecord.optBoolean("IsAnswer", false);

                    // Pull out records of likers
                    if (likers != null) {
                        for(int k = 0; k < likers.length(); k++) {
                            // A liker entry that is not a JSON object throws here, and the outer
                            // catch drops the whole message rather than just that liker.
                            JSONObject liker = likers.getJSONObject(k);
                            String likerContactKey = liker.optString("ContactKey");

                            // Likers with no contact key are left out, so the list can be shorter
                            // than the ContactsWhoRecommend array.
                            if(likerContactKey != null && likerContactKey.length() > 0) {
                                likedByContactKeys.add(likerContactKey);
                            }
                        }
                    }

                    // Build attachment links; a missing attachment list leaves them empty
                    String attachmentText = "";

                    try {
                        // getJSONArray throws when Attachments is absent or not an array, and the
                        // empty catch below turns that into no attachment text.
                        JSONArray attachments = eachRecord.getJSONArray("Attachments");

                        for(int m = 0; m < attachments.length(); m++) {
                            // Each attachment has its own catch, so one malformed entry is skipped
                            // without losing the others or the message.
                            try {
                                JSONObject attachment = attachments.getJSONObject(m);

                                // The values are HTML-encoded because they are placed inside
                                // quoted href and src attributes and as link text; a raw quote or
                                // angle bracket would break the markup.
                                String attachmentIconUrl = TextUtils.htmlEncode(attachment.optString("IconUrl"));
                                String attachmentDownloadUrl = TextUtils.htmlEncode(attachment.optString("DownloadUrl"));
                                String attachmentFileName = TextUtils.htmlEncode(attachment.optString("FileName"));

                                if (j > 0) {
                                    attachmentText += "<a href=\"" + attachmentDownloadUrl + "\"><img src=\"" + attachmentIconUrl + "\" align=\"middle\"></a>  ";
                                    attachmentText += "<a href=\"" + attachmentDownloadUrl + "\">";
                                    attachmentText += attachmentFileName;
                                    attachmentText += "</a><br>";
                                }
                            } catch(JSONException e) {
                                Log.v("NetworkManager", "Unable to parse attachment: " + e.getMessage());
                            }
                        }
                    } catch (JSONException ignored) {
                    }

                    // An empty or missing DatePosted is still passed on, so the message date
                    // depends on how parseISO8601DateTime treats empty input.
                    DateTime messageDate = parseISO8601DateTime(messageDateString);

                    DiscussionMessage message = new DiscussionMessage(messageKey, discussionThreadKey, messageSubject, messageDate, messageBodyText, messageBodyTextWithoutHtml, attachmentText, authorDisplayName, authorPictureUrl, authorContactKey, messageDiscussionName, messageDiscussionKey, messageStatus, messageIsPinned, authorIsCompany, messageIsAnswer, likedByContactKeys);
                    messages.add(message);
                } catch (JSONException e) {
                    Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                }
            }
        }

        return messages;
    }
}
