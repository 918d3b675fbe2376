package net.rd.android.membercentric.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import java.util.ArrayList;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.BlogComment;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.BlogRelatedLink;
import net.rd.android.membercentric.model.LibraryComment;
import net.rd.android.membercentric.model.LibraryRelatedLink;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the raw result of each request into a NetworkResponse for the caller. On success, the body
 * is checked or parsed where one is expected, and a body that cannot be read becomes a failure
 * with a localized message. On a failed request, the server's message is kept when there is one.
 */
public class NetworkManager {

    @NonNull
    public NetworkResponse createLibraryComment(final Context context, final String itemKey, final String communityKey, final String text) {
        // Succeeds only when the body is a JSON object that parseLibraryCommentJSON turns into a
        // comment. That comment then replaces the raw body as the response data.
        NetworkResponse response = createLibraryCommentInAPI(context, itemKey, communityKey, text);
        if(response.success) {
            // On success the data must be the body as a String. This cast is outside the try
            // below, so data of any other type propagates a ClassCastException to the caller
            // instead of becoming a failure response.
            String responseString = (String)response.data;
            try {
                JSONObject commentObject = new JSONObject(responseString);
                LibraryComment comment = parseLibraryCommentJSON(commentObject);
                if(comment != null) {
                    response = new NetworkResponse(true, null, comment);
                } else {
                    Log.e("NetworkManager", "Add comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, null, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            // Rebuilding keeps only the message and drops any data the failed response carried.
            // Without a message, the generic localized text is used so the caller always has
            // something to show.
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse editLibraryComment(final Context context, final String itemKey, final String commentKey, final String text) {
        // Same outcomes as creating a comment: the parsed comment becomes the data, and a body
        // that parses to no comment is a failure.
        NetworkResponse response = editLibraryCommentInAPI(context, itemKey, commentKey, text);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONObject commentObject = new JSONObject(responseString);
                LibraryComment comment = parseLibraryCommentJSON(commentObject);
                if(comment != null) {
                    response = new NetworkResponse(true, null, comment);
                } else {
                    Log.e("NetworkManager", "Edit comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, null, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse deleteLibraryComment(final Context context, final String itemKey, final String commentKey) {
        // The server confirms a delete with a JSON array whose first element is true; any other
        // body counts as a failure.
        NetworkResponse response = deleteLibraryCommentInAPI(context, itemKey, commentKey);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONArray responseArray = new JSONArray(responseString);
                // getBoolean throws on an empty array or on a first element that is not a boolean,
                // so those bodies land in the catch and fail as well. A body like [true] leaves
                // the original response, with the raw body as its data, unchanged.
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Delete comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse createLibraryRelatedLink(final Context context, final String itemKey, final String communityKey, final String text) {
        // Succeeds with a LibraryRelatedLink built from the returned object, which replaces the
        // raw body as data.
        NetworkResponse response = createLibraryRelatedLinkInAPI(context, itemKey, communityKey, text);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONObject linkObject = new JSONObject(responseString);
                // optString returns an empty string for a missing key. Any body that parses as a
                // JSON object therefore yields a link, possibly with empty fields, and only a body
                // that is not an object fails.
                String linkKey = linkObject.optString("RelatedLinkKey");
                String itemKeyInner = linkObject.optString("ItemKey");
                String linkUrl = linkObject.optString("Url");
                LibraryRelatedLink link = new LibraryRelatedLink(linkKey, itemKeyInner, linkUrl, null);
                response = new NetworkResponse(true, null, link);
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse deleteLibraryRelatedLink(final Context context, final String itemKey, final String linkKey) {
        // Confirmed the same way as deleting a comment, with a JSON array whose first element is
        // true.
        NetworkResponse response = deleteLibraryRelatedLinkInAPI(context, itemKey, linkKey);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Delete related link request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse getBlogEntries(final Context context, final String itemKey, final String communityKey, int page) {
            // Loads one page of entries. On success the data is an ArrayList of BlogEntry, empty
            // when the server returns an empty array.
            NetworkResponse response = getBlogEntriesFromAPI(context, itemKey, communityKey, page);
            if (response.success) {
                ArrayList<BlogEntry> blogEntries = new ArrayList<>();
                // Starts empty, so data that is not a String leaves an empty body. That body fails
                // to parse below and reports ErrorUnableToLoad instead of throwing.
                String responseString = "";
                try {
                    responseString = (String) response.data;
                } catch (Exception e) {
                    // no need to log
                }

                JSONArray responseArray;
                try {
                    responseArray = new JSONArray(responseString);
                } catch (JSONException ex) {
                    Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + ex.getMessage());
                    // Some JSONExceptions carry no message, and the warning above would then log
                    // only its prefix. The stack trace is printed in that case so the cause is
                    // still visible.
                    if (ex.getMessage() == null) ex.printStackTrace();
                    responseArray = null;
                }

                if (responseArray != null) {
                    // An empty array is a successful load with an empty list. This is distinct
                    // from an unparseable body, which is a failure.
                    if (responseArray.length() > 0) {
                        // Each element is parsed on its own. An element that is not an object,
                        // fails to parse, or parses to null is skipped, so the list can be shorter
                        // than the array: three elements with one bad one give a list of two.
                        for (int x = 0; x < responseArray.length(); x++) {
                            try {
                                JSONObject itemObj = responseArray.getJSONObject(x);
                                BlogEntry newBlogEntry = parseBlogEntryJSON(itemObj);
                                if (newBlogEntry != null) blogEntries.add(newBlogEntry);
                            } catch (JSONException ex) {
                                Log.w("NetworkManager", "Error parsing JSON: " + ex.getMessage());
                            }
                        }
                        response = new NetworkResponse(true, null, blogEntries);
                    } else {
                        response = new NetworkResponse(true, null, blogEntries);
                    }
                } else {
                    // List loads report ErrorUnableToLoad, while the write calls in this class
                    // fall back to ErrorServiceUnavailable.
                    String message = context.getString(R.string.ErrorUnableToLoad);
                    response = new NetworkResponse(false, message);
                }
            } else {
                if (response.message != null) {
                    response = new NetworkResponse(false, response.message);
                } else {
                    String message = context.getString(R.string.ErrorUnableToLoad);
                    response = new NetworkResponse(false, message);
                }
            }

            return response;
    }

    @NonNull
    public NetworkResponse getBlogEntriesForCommunity(final Context context, final String userKey, final String membershipKey, int page) {
        // Same parsing and outcomes as getBlogEntries. Only the request differs, keyed by user and
        // membership instead of item and community.
        NetworkResponse response = getBlogEntriesForCommunityFromAPI(context, userKey, membershipKey, page);
        if (response.success) {
            ArrayList<BlogEntry> blogEntries = new ArrayList<>();
            String responseString = "";
            try {
                responseString = (String) response.data;
            } catch (Exception e) {
                // no need to log
            }

            JSONArray responseArray;
            try {
                responseArray = new JSONArray(responseString);
            } catch (JSONException ex) {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + ex.getMessage());
                if (ex.getMessage() == null) ex.printStackTrace();
                responseArray = null;
            }

            if (responseArray != null) {
                if (responseArray.length() > 0) {
                    for (int x = 0; x < responseArray.length(); x++) {
                        try {
                            JSONObject itemObj = responseArray.getJSONObject(x);
                            BlogEntry newBlogEntry = parseBlogEntryJSON(itemObj);
                            if (newBlogEntry != null) blogEntries.add(newBlogEntry);
                        } catch (JSONException ex) {
                            Log.w("NetworkManager", "Error parsing JSON: " + ex.getMessage());
                        }
                    }
                    response = new NetworkResponse(true, null, blogEntries);
                } else {
                    response = new NetworkResponse(true, null, blogEntries);
                }
            } else {
                String message = context.getString(R.string.ErrorUnableToLoad);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorUnableToLoad);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse addBlogEntryRecommendation(final Context context, final String itemKey, final String communityKey) {
        NetworkResponse response = addBlogEntryRecommendationInAPI(context, itemKey, communityKey);
        // The body is not inspected here. Any successful request counts as done and is returned as
        // it came back, raw data included.
        if(response.success) {
            // Nothing to do
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse removeBlogEntryRecommendation(final Context context, final String itemKey, final String communityKey) {
        NetworkResponse response = removeBlogEntryRecommendationInAPI(context, itemKey, communityKey);
        // As with adding a recommendation, a successful request is returned as it came back
        // without looking at the body.
        if(response.success) {
            // Nothing to do
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse createBlogComment(final Context context, final String itemKey, final String communityKey, final String text) {
        // Succeeds only when the body parses into a BlogComment, which then replaces the raw body
        // as data.
        NetworkResponse response = createBlogCommentInAPI(context, itemKey, communityKey, text);
        if(response.success) {
            // Same String precondition as the cast above: this cast is also outside the try, so
            // non-String data throws to the caller.
            String responseString = (String)response.data;
            try {
                JSONObject commentObject = new JSONObject(responseString);
                BlogComment comment = parseBlogCommentJSON(commentObject);
                if(comment != null) {
                    response = new NetworkResponse(true, null, comment);
                } else {
                    Log.e("NetworkManager", "Add comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, null, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse editBlogComment(final Context context, final String itemKey, final String commentKey, final String text) {
        // Same outcomes as creating a blog comment, with the parsed comment as data on success.
        NetworkResponse response = editBlogCommentInAPI(context, itemKey, commentKey, text);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONObject commentObject = new JSONObject(responseString);
                BlogComment comment = parseBlogCommentJSON(commentObject);
                if(comment != null) {
                    response = new NetworkResponse(true, null, comment);
                } else {
                    Log.e("NetworkManager", "Edit comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, null, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse deleteBlogComment(final Context context, final String itemKey, final String commentKey) {
        // Confirmed with a JSON array whose first element is true, as for the other deletes that
        // check the body.
        NetworkResponse response = deleteBlogCommentInAPI(context, itemKey, commentKey);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Delete comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse createBlogRelatedLink(final Context context, final String itemKey, final String communityKey, final String text) {
        // Succeeds with a BlogRelatedLink built from the returned object. Missing keys give empty
        // fields rather than a failure.
        NetworkResponse response = createBlogRelatedLinkInAPI(context, itemKey, communityKey, text);
        if(response.success) {
            // This cast is outside the try as well, so the body must be a String on success.
            String responseString = (String)response.data;
            try {
                JSONObject linkObject = new JSONObject(responseString);
                String linkKey = linkObject.optString("RelatedLinkKey");
                String itemKeyInner = linkObject.optString("ItemKey");
                String linkUrl = linkObject.optString("Url");
                BlogRelatedLink link = new BlogRelatedLink(linkKey, itemKeyInner, linkUrl, null);
                response = new NetworkResponse(true, null, link);
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse deleteBlogRelatedLink(final Context context, final String itemKey, final String linkKey) {
        NetworkResponse response = deleteBlogRelatedLinkInAPI(context, itemKey, linkKey);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Delete related link request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse postBlogEntry(final Context context, final String itemKey, final String communityKey, final String subject, final String content, final String tags, final String categories, final boolean publish) {
        // The publish flag is passed straight through to the request; this method treats a
        // published and an unpublished post alike.
        NetworkResponse response = postBlogEntryInAPI(context, itemKey, communityKey, subject, content, tags, categories, publish);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONObject blogObject = new JSONObject(responseString);
                // Only the presence of BlogKey is checked. The response keeps the raw body as
                // data, so callers that need the key must parse it again.
                if(!blogObject.has("BlogKey")) {
                    Log.e("NetworkManager", "Blog post request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse editBlogEntry(final Context context, final String itemKey, final String itemId, final String subject, final String content, final String tags, final String categories, final String stringBlogVisible) {
        // Unlike posting, an edit is confirmed by a JSON array whose first element is true, not by
        // an object with BlogKey.
        NetworkResponse response = editBlogEntryInAPI(context, itemKey, itemId, subject, content, tags, categories, stringBlogVisible);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Blog edit request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse publishBlogEntry(final Context context, final String itemKey, final String microBlogKey) {
        // Publishing is confirmed the same way as editing, with a JSON array whose first element
        // is true.
        NetworkResponse response = publishBlogEntryInAPI(context, itemKey, microBlogKey);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Blog edit request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    @NonNull
    public NetworkResponse deleteBlogEntry(final Context context, final String itemKey, final String microBlogKey) {
        // Unlike the comment and link deletes, the body is not checked. Any successful request
        // counts as deleted and is returned as it came back.
        NetworkResponse response = deleteBlogEntryInAPI(context, itemKey, microBlogKey);
        if(response.success) {
            // Nothing to do
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }
}
