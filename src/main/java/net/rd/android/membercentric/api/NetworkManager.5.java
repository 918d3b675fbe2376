package net.rd.android.membercentric.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.Tweet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Turns raw API and feed responses into model lists or checked results. Every public method
 * returns a NetworkResponse. On failure its message is the API's own message when present,
 * otherwise a localized fallback string.
 */
public class NetworkManager {

    /**
     * On success the data is a List of CommunityInvitation. Invitations that fail to parse are
     * left out rather than failing the call.
     */
    @NonNull
    public NetworkResponse getCommunityInvitations(Context context, String accessToken) {
        NetworkResponse apiResponse = getCommunityInvitationsFromAPI(context, accessToken);

        if(apiResponse.success) {
            List<CommunityInvitation> communityInvitations = new ArrayList<>();
            String data;
            try {
                // A non-String payload becomes an empty string, which then fails to parse and is
                // reported as unable to load.
                data = (String) apiResponse.data;
            } catch (Exception e) {
                data = "";
            }

            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(data);
            } catch (JSONException e) {
                jsonArray = null;
                String errorMessage = e.getMessage();
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + errorMessage);
                if(errorMessage == null){
                    e.printStackTrace();
                }
            }

            // Only a body that is not a JSON array is an error; an empty array yields success with
            // an empty list.
            if(jsonArray != null) {
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject object = jsonArray.getJSONObject(i);

                            String communityInvitationKey = object.optString("CommunityInvitationKey");
                            String contactKey = object.optString("ContactKey");
                            String communityKey = object.optString("CommunityKey");
                            String communityName = object.optString("CommunityName");
                            String invitedByContactKey = object.optString("InvitedByContactKey");
                            String invitedByDisplayName = object.optString("InvitedByDisplayName");
                            String invitationText = object.optString("InvitationText");
                            String contactFirstLast = object.optString("ContactFirstLast");
                            String contactName = object.optString("ContactName");
                            String comment = object.optString("Comment");
                            String linkToInvitedBySmallImage = object.optString("LinkToInvitedBySmallImage");
                            String linkToInvitedByLargeImage = object.optString("LinkToInvitedByLargeImage");
                            String invitedOn = object.optString("InvitedOn");
                            String endDate = object.optString("EndDate");

                            boolean isActive = object.optBoolean("isActive");

                            // getJSONObject throws when InvitedByContact is missing or not an
                            // object, so that invitation is skipped by the catch below while the
                            // others are still returned.
                            JSONObject contactObject = object.getJSONObject("InvitedByContact");
                            boolean isCompany = contactObject.optBoolean("IsCompany");

                            CommunityInvitation communityInvitation;

                            // withZoneUTC makes parsed values come back in UTC; the next steps
                            // convert them to the device's default zone.
                            DateTimeFormatter isoDateTimeWithZone = ISODateTimeFormat.dateTime().withZoneUTC();

                            DateTime invitedOnDateTimeUtc = null;
                            // Without an InvitedOn value the invitation is dated now.
                            DateTime invitedOnDateTimeLocal = DateTime.now();
                            if (invitedOn != null && invitedOn.length() > 0) {
                                try {
                                    // Values without a fraction and zone are padded to the form
                                    // the ISO formatter parses. A 19-character
                                    // "yyyy-MM-ddTHH:mm:ss" or a 20-character one ending in "Z"
                                    // becomes "yyyy-MM-ddTHH:mm:ss.00Z" and is read as UTC. A
                                    // value shorter than 19 characters makes substring throw,
                                    // which the catch below handles.
                                    if (invitedOn.length() < 21) {
                                        invitedOn = invitedOn.substring(0, 19) + ".00Z";
                                    }

                                    invitedOnDateTimeUtc = isoDateTimeWithZone.parseDateTime(invitedOn);
                                    invitedOnDateTimeLocal = invitedOnDateTimeUtc.withZone(DateTimeZone.getDefault());
                                } catch (Exception e) {
                                    // A present but unparsable InvitedOn leaves null, while a
                                    // missing one keeps the current time. That value is passed to
                                    // the invitation and also becomes its sort date.
                                    invitedOnDateTimeLocal = null;
                                }
                            }

                            DateTime endDateDateTimeUtc;
                            // Without an EndDate the end is now.
                            DateTime endDateDateTimeLocal = DateTime.now();
                            if (endDate != null && endDate.length() > 0) {
                                try {
                                    if (endDate.length() < 21) {
                                        endDate = endDate.substring(0, 19) + ".00Z";
                                    }

                                    endDateDateTimeUtc = isoDateTimeWithZone.parseDateTime(endDate);
                                    endDateDateTimeLocal = endDateDateTimeUtc.withZone(DateTimeZone.getDefault());
                                } catch (Exception e) {
                                    // Unlike InvitedOn, an unparsable EndDate falls back to the
                                    // current time rather than null.
                                    endDateDateTimeLocal = DateTime.now().withZone(DateTimeZone.getDefault());
                                }
                            }

                            communityInvitation = new CommunityInvitation(communityInvitationKey, contactKey,
                                    communityKey, communityName, invitedByContactKey, invitedByDisplayName,
                                    invitationText, contactFirstLast, contactName, comment,
                                    linkToInvitedBySmallImage, linkToInvitedByLargeImage, invitedOnDateTimeLocal,
                                    endDateDateTimeLocal, isActive, isCompany);

                            // The list is sorted by the local invited time, which can be the
                            // current time or null per the rules above.
                            communityInvitation.setSortDate(invitedOnDateTimeLocal);

                            communityInvitations.add(communityInvitation);
                        } catch (JSONException e) {
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }
                }
            }else{
                // The body could not be parsed as a JSON array at all.
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }

            return new NetworkResponse(true, null, communityInvitations);
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    public NetworkResponse acceptCommunityInvitation(Context context, String accessToken,
                                               String communityInvitationKey) {
        NetworkResponse apiResponse = acceptCommunityInvitationInAPI(context, accessToken,
                communityInvitationKey);

        if(apiResponse.success) {
            String data = (String) apiResponse.data;
            try {
                JSONArray jsonArray = new JSONArray(data);
                // The request counts as successful only when the body is a JSON array whose first
                // element is true. An empty array, a non-boolean first element or an unparsable
                // body all end in the catch below.
                boolean success = jsonArray.getBoolean(0);

                if (success) {
                    // On success the original response is returned unchanged, so its data is still
                    // the raw body string.
                    return apiResponse;
                } else {
                    Log.e("NetworkManager", "Accept community invitation request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("NetworkManager", "Unable to verify request success: " + errorMessage);
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    public NetworkResponse rejectCommunityInvitation(Context context, String accessToken,
                                                     String communityInvitationKey) {
        NetworkResponse apiResponse = rejectCommunityInvitationInAPI(context, accessToken,
                communityInvitationKey);

        if(apiResponse.success) {
            String data = (String) apiResponse.data;
            try {
                JSONArray jsonArray = new JSONArray(data);
                boolean success = jsonArray.getBoolean(0);

                if (success) {
                    return apiResponse;
                } else {
                    Log.e("NetworkManager", "Reject community invitation request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("NetworkManager", "Unable to verify request success: " + errorMessage);
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    public NetworkResponse subscribeToDiscussion(Context context, String accessToken,
                                                 String discussionId) {
        NetworkResponse apiResponse = subscribeToDiscussionInAPI(context, accessToken, discussionId);

        if(apiResponse.success) {
            String data = (String) apiResponse.data;

            try {
                JSONArray jsonArray = new JSONArray(data);
                boolean success = jsonArray.getBoolean(0);

                if (success) {
                    return apiResponse;
                } else {
                    Log.e("NetworkManager", "Subscribe to discussion request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("NetworkManager", "Unable to verify request success: " + errorMessage);
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * On success the data is a List of Tweet parsed from the RSS-style XML at the given URL.
     */
    @NonNull
    public NetworkResponse getTweets(Context context, URL url) {
        List<Tweet> tweets = new ArrayList<>();
        NetworkResponse response = doHttpGet(context, url);

        if (response.success) {
            Document dom = null;
            try {
                String xmlString = ((String) response.data);
                // The XML declaration is dropped and the text trimmed before parsing. A
                // declaration must be the very first characters, so any leading whitespace would
                // make the parse fail. Removing newlines also joins lines inside titles with no
                // space between them.
                xmlString = xmlString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
                xmlString = xmlString.replace("\n", "");
                xmlString = xmlString.replace("\r", "");
                xmlString = xmlString.trim();

                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // External entities are never resolved
                db.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xmlString));
                dom = db.parse(is);
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("NetworkManager", "Error trying to parse Twitter data: " + errorMessage);
                if(errorMessage == null) {
                    e.printStackTrace();
                }
            }

            // A parse failure leaves dom null, which is reported as a load failure rather than as
            // an empty list.
            if(dom != null) {
                try {
                    NodeList items = dom.getElementsByTagName("item");
                    int numberOfItems = items.getLength();
                    for (int i = 0; i < numberOfItems; i++) {
                        // A new Tweet is filled only from element children named title and
                        // pubDate; other children and text nodes are ignored.
                        Tweet tweet = new Tweet();

                        Node item = items.item(i);
                        NodeList children = item.getChildNodes();
                        int numberOfChildren = children.getLength();
                        for (int j = 0; j < numberOfChildren; j++) {
                            Node child = children.item(j);
                            String name = child.getNodeName();

                            if (child.getNodeType() == Node.ELEMENT_NODE) {
                                if (name.equals("title")) {
                                    try {
                                        //Strip the "username: " from the beginning of the string
                                        String regex = "^[\\w]+:\\s";
                                        String content = child.getTextContent().replaceFirst(regex, "");

                                        tweet.setMessage(content);
                                    } catch (Exception e) {
                                        String errorMessage = e.getMessage();
                                        Log.w("NetworkManager", "Error trying to parse tweet content: " + errorMessage);
                                        if(errorMessage == null) {
                                            e.printStackTrace();
                                        }
                                        // A title that cannot be read leaves an empty message, so
                                        // this tweet is later dropped.
                                        tweet.setMessage("");
                                    }
                                } else if (name.equals("pubDate")) {
                                    try {
                                        String timePosted = child.getTextContent();

                                        // pubDate is read by fixed character positions, assuming
                                        // the layout "Www, DD Mmm YYYY hh:mm:ss +zzzz". Day is at
                                        // 5-6, month name at 8-10, year at 12-15, hour at 17-18,
                                        // minute at 20-21 and second at 23-24. A day without a
                                        // leading zero or any other shift in layout makes a
                                        // substring or number parse throw, and the catch below
                                        // falls back to the current time.
                                        String monthString = timePosted.substring(8, 11);
                                        // Month names are matched in English whatever the device
                                        // locale, because the feed's month abbreviation is English
                                        // text.
                                        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM").withLocale(Locale.ENGLISH);
                                        DateTime dateTime = fmt.parseDateTime(monthString);
                                        int month = dateTime.getMonthOfYear();

                                        int year = Integer.parseInt(timePosted.substring(12, 16));
                                        int day = Integer.parseInt(timePosted.substring(5, 7));
                                        int hour = Integer.parseInt(timePosted.substring(17, 19));
                                        int minute = Integer.parseInt(timePosted.substring(20, 22));
                                        int second = Integer.parseInt(timePosted.substring(23, 25));

                                        // The offset after the seconds is never read, so the
                                        // fields are always taken as UTC.
                                        tweet.setPostedAt(new DateTime(year, month, day, hour, minute, second, DateTimeZone.UTC));
                                    } catch (Exception e) {
                                        String errorMessage = e.getMessage();
                                        Log.w("NetworkManager", "Error trying to parse date/time: " + errorMessage);
                                        if(errorMessage == null) {
                                            e.printStackTrace();
                                        }
                                        // A date that fails to parse is replaced by the current
                                        // time, so the tweet is still kept.
                                        tweet.setPostedAt(new DateTime(DateTimeZone.UTC));
                                    }
                                }
                            }
                        }

                        // Items whose title is blank or stripped to nothing are dropped from the
                        // list.
                        if(tweet.getMessage().trim().length() > 0) {
                            tweets.add(tweet);
                        }
                    }
                }catch(Exception e){
                    String errorMessage = e.getMessage();
                    Log.e("NetworkManager", "Error trying to parse Twitter data: " + errorMessage);
                    if(errorMessage == null) {
                        e.printStackTrace();
                    }
                    return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
                }
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }

            return new NetworkResponse(true, null, tweets);
        }else{
            if(response.message != null) {
                return new NetworkResponse(false, response.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * On success the data is a List of Article holding at most the first 30 items. Any exception
     * is reported as unable to load.
     */
    @NonNull
    public NetworkResponse getRSS(Context context, String url) {
        NetworkResponse response;
        try {
            // The callback methods are empty; the articles are taken from the return value of
            // get().
            List<Article> articles = PkRSS.with(context).load(url).callback(new Callback() {
                @Override
                public void onPreload() {
                }

                @Override
                public void onLoaded(List<Article> articles) {
                }

                @Override
                public void onLoadFailed() {
                }
            }).get();

            List<Article> mostRecentArticles = new ArrayList<>();
            // At most 30 articles are kept, taken from the start of the list in the order the feed
            // loader returned them.
            int maxNumberOfItems = 30;
            if(articles.size() > maxNumberOfItems) {
                for (int i = 0; i < maxNumberOfItems; i++) {
                    mostRecentArticles.add(articles.get(i));
                }
            }else{
                mostRecentArticles.addAll(articles);
            }

            response = new NetworkResponse(true, null, mostRecentArticles);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = e.getMessage();
            Log.e("NetworkManager", "Error trying to retrieve and parse RSS data: " + errorMessage);
            if(errorMessage == null) {
                e.printStackTrace();
            }
            response = new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }

        return response;
    }

    /**
     * On success the data is a List of whatever parseVolunteerOpportunityJSON returns for each
     * object in the array.
     */
    public NetworkResponse getVolunteerOpportunities(Context context, String accessToken){
        NetworkResponse apiResponse = getVolunteerOpportunitiesFromAPI(context, accessToken);
        if(apiResponse.success) {
            List<Object> opportunities = new ArrayList<>();
            String data;
            try {
                data = (String) apiResponse.data;
            } catch (Exception e) {
                data = "";
            }

            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(data);
            } catch (JSONException e) {
                jsonArray = null;
                String errorMessage = e.getMessage();
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + errorMessage);
                if(errorMessage == null) {
                    e.printStackTrace();
                }
            }

            if(jsonArray != null) {
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Array elements that are not JSON objects are skipped silently instead of
                        // failing the whole list.
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if(jsonObject != null) {
                            Object opportunity = parseVolunteerOpportunityJSON(jsonObject);
                            opportunities.add(opportunity);
                        }
                    }
                }
            }else{
                // The body could not be parsed as a JSON array at all.
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }

            return new NetworkResponse(true, null, opportunities);
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Expects a single JSON object in the body, not an array.
     */
    public NetworkResponse volunteerForOpportunity(Context context, String accessToken,
                                                      String opportunityKey, String contactKey) {
        NetworkResponse apiResponse = volunteerForOpportunityInAPI(context, accessToken,
                opportunityKey, contactKey);

        if(apiResponse.success) {
            String data;
            try {
                data = (String) apiResponse.data;
            } catch (Exception e) {
                data = "";
            }

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                jsonObject = null;
                String errorMessage = e.getMessage();
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + errorMessage);
                if(errorMessage == null) {
                    e.printStackTrace();
                }
            }

            // An unparsable body still returns success, with null data. Callers must handle a
            // successful response with no opportunity.
            Object opportunity = null;
            if(jsonObject != null) {
                opportunity = parseVolunteerOpportunityJSON(jsonObject);
            }

            return new NetworkResponse(true, null, opportunity);
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    public NetworkResponse withdrawFromOpportunity(Context context, String accessToken,
                                                         String opportunityKey, String contactKey) {
        NetworkResponse apiResponse = withdrawFromOpportunityInAPI(context, accessToken,
                opportunityKey, contactKey);

        if(apiResponse.success) {
            String data;
            try {
                data = (String) apiResponse.data;
            } catch (Exception e) {
                data = "";
            }

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                jsonObject = null;
                String errorMessage = e.getMessage();
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + errorMessage);
                if(errorMessage == null) {
                    e.printStackTrace();
                }
            }

            Object opportunity = null;
            if(jsonObject != null) {
                opportunity = parseVolunteerOpportunityJSON(jsonObject);
            }

            return new NetworkResponse(true, null, opportunity);
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Success or failure comes from the lower-level call alone; the body is not inspected here.
     */
    @NonNull
    public NetworkResponse registerForNotifications(Context context, String accessToken, String pushToken,
            int pushServiceType, boolean restrictWhenActive, String deviceId) {
        NetworkResponse apiResponse = registerForNotificationsInAPI(context, accessToken, pushToken,
                pushServiceType, restrictWhenActive, deviceId);

        if(apiResponse.success) {
            Log.d("NetworkManager", "Registered for notifications successfully!");
            return apiResponse;
        }else{
            Log.d("NetworkManager", "Failed to register for notifications");
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    public NetworkResponse unregisterForNotifications(Context context, String accessToken, String deviceId) {
        NetworkResponse apiResponse = unregisterForNotificationsInAPI(context, accessToken, deviceId);

        if(apiResponse.success) {
            Log.d("NetworkManager", "Unregistered from notifications successfully!");
            return apiResponse;
        }else{
            Log.d("NetworkManager", "Failed to unregister from notifications");
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    public NetworkResponse registerForCommunityNotifications(Context context, String accessToken, String pushToken,
                                                   String communityKey, String sourceKey) {
        NetworkResponse apiResponse = registerForCommunityNotificationsInAPI(context, accessToken, pushToken,
                communityKey, sourceKey);

        if(apiResponse.success) {
            Log.d("NetworkManager", "Registered for community notifications successfully!");
            return apiResponse;
        }else{
            Log.d("NetworkManager", "Failed to register for community notifications");
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    public NetworkResponse getCommunityNotificationStatus(Context context, String accessToken, String pushToken,
                                                             String communityKey) {
        NetworkResponse apiResponse = getCommunityNotificationStatusInAPI(context, accessToken, pushToken,
                communityKey);

        if(apiResponse.success) {
            Log.d("NetworkManager", "Got community notification status successfully!");
            return apiResponse;
        }else{
            Log.d("NetworkManager", "Failed to get community notification status");
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * On success the data is a Boolean telling whether acceptance is required.
     */
    public NetworkResponse checkIfCodeOfConductIsRequired(Context context, String accessToken) {
        NetworkResponse apiResponse = getCodeOfConductFromAPI(context, accessToken);

        if(apiResponse != null && apiResponse.success) {
            String data;
            try {
                data = (String) apiResponse.data;
            } catch (Exception e) {
                data = "";
            }

            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(data);
            } catch (JSONException e) {
                jsonArray = null;
                String errorMessage = e.getMessage();
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + errorMessage);
                if(errorMessage == null) {
                    e.printStackTrace();
                }
            }

            if (jsonArray != null) {
                try {
                    if (jsonArray.length() > 0) {
                        // Only the first element is read. An empty array is a load failure, and a
                        // missing or non-boolean AcceptanceRequired falls to the catch, which
                        // returns the raw parser message.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        boolean acceptanceRequired = jsonObject.getBoolean("AcceptanceRequired");
                        // The data is a boxed Boolean, so callers cast it to Boolean, not boolean.
                        return new NetworkResponse(true, null, new Boolean(acceptanceRequired));
                    } else {
                        return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
                    }
                } catch (JSONException e) {
                    String message = e.getMessage();
                    Log.w("NetworkManager", "Error parsing JSON: " + message);
                    return new NetworkResponse(false, "Error parsing JSON: " + message);
                }
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }
}
