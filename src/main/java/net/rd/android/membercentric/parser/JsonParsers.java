/*
 * Turns the tenant catalog JSON array into a list of Organization objects, one per element that is
 * a JSON object. Each element is parsed on its own: scalar fields are read with opt* defaults, and
 * nested sections such as feeds, menu settings, navigation, sponsorship and the eventsential block
 * are optional. Branding colours are forced fully opaque, with a resource colour as fallback. A
 * failure in one element drops only that element and does not stop the loop.
 */
package net.rd.android.membercentric.parser;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.CustomNavigationItem;
import net.rd.android.membercentric.model.Feed;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Sponsorship;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParsers {

    public static List<Organization> parseTenantCatalog(Context context, JSONArray organizationsJson) {

        List<Organization> organizations = new ArrayList<>();

        // Each iteration builds fresh collections, so no state leaks from one organization to the
        // next.
        for (int i = 0; i < organizationsJson.length(); i++) {

            try {

                JSONObject organizationJson = organizationsJson.getJSONObject(i);
                ArrayList<Feed> feeds = new ArrayList<Feed>();
                ArrayList<String> excludedMenuItems = new ArrayList<String>();
                Hashtable<String,String> customMenuLabels = new Hashtable<String,String>();
                ArrayList<Sponsorship> sponsorships = new ArrayList<Sponsorship>();
                ArrayList<CustomNavigationItem> navigationItems = new ArrayList<CustomNavigationItem>();
                Boolean includeAnnouncementsWithNoType = false;

                // optString yields "" for a missing key, so absent fields reach Organization as
                // empty strings rather than null.
                String api_user = organizationJson.optString("hlIAMKey");
                String api_pass = organizationJson.optString("apiPw");
                String v1TenantKey = organizationJson.optString("tenantKey");
                String code = organizationJson.optString("code");
                String longName = organizationJson.optString("longName");
                String shortName = organizationJson.optString("shortName");
                String brandedName = organizationJson.optString("brandedName");
                String searchTerms = organizationJson.optString("searchTerms");
                String organizationUrl = organizationJson.optString("organizationURL");
                String communityUrl = organizationJson.optString("communityURL");
                String supportUrl = organizationJson.optString("supportURL");
                String passwordRecoveryUrl = organizationJson.optString("passwordRecoveryURL");
                String aboutText = organizationJson.optString("aboutText");
                includeAnnouncementsWithNoType = organizationJson.optBoolean("includeAnnouncementsWithNoType",false);
                int purchaseLevel = organizationJson.optInt("purchaseLevel",0);

                JSONArray announcements = organizationJson.optJSONArray("announcements");
                // Joins the announcement types with commas and no spaces, so ["news","events"]
                // becomes "news,events". A missing array leaves "".
                String announcementTypes = "";
                if (announcements != null) {
                    for (int j = 0; j < announcements.length(); j++) {
                        if (j > 0) {
                            announcementTypes += ",";
                        }
                        announcementTypes += announcements.optString(j);
                    }
                }

                JSONArray feedJsonArray = organizationJson.optJSONArray("feeds");
                if (feedJsonArray != null) {
                    for (int j = 0; j < feedJsonArray.length(); j++) {
                        // Entries that are not objects are skipped instead of failing the whole
                        // organization.
                        JSONObject feedObject = feedJsonArray.optJSONObject(j);
                        if (feedObject == null) {
                            continue;
                        }

                        String feedType = feedObject.optString("type");
                        String feedName = feedObject.optString("name");
                        String feedUrl = feedObject.optString("url");
                        feeds.add(new Feed(feedType, feedName, feedUrl));
                    }
                }

                String logoUrl = "";
                try {
                    // getJSONObject throws when "branding" is missing, and a missing "images"
                    // object causes a NullPointerException. The broad catch covers both, leaving
                    // logoUrl as "".
                    logoUrl = organizationJson.getJSONObject("branding").optJSONObject("images").optString("logo");
                } catch (Exception e) {
                    // couldn't find branding details, or decode them
                }

                int mainColor = 0;
                int highlightColor = 0;
                int backgroundColor = 0;
                try {
                    // A missing "branding" object makes optJSONObject return null, which throws
                    // here and lands in the catch with fallback colours. If branding exists but
                    // has no "colors", all three colours stay 0.
                    JSONObject colorBranding = organizationJson.optJSONObject("branding").optJSONObject("colors");
                    if (colorBranding != null) {
                        // isNull is true both for an explicit null and for a missing key, so
                        // either case uses the fallback colour.
                        if (!colorBranding.isNull("main")) {
                            // OR-ing with 0xFF << 24 sets the alpha byte to fully opaque, so
                            // 0x336699 becomes 0xFF336699.
                            mainColor = colorBranding.optInt("main") | (0xFF << 24);
                        } else {
                            mainColor = ContextCompat.getColor(context, R.color.FallbackThemeColor);
                        }
                        if (!colorBranding.isNull("highlight")) {
                            highlightColor = colorBranding.optInt("highlight") | (0xFF << 24);
                        } else {
                            highlightColor = ContextCompat.getColor(context, R.color.FallbackThemeColor);
                        }
                        if (!colorBranding.isNull("background")) {
                            // Background has no resource fallback. It stays 0, fully transparent,
                            // when the key is null or missing.
                            backgroundColor = colorBranding.optInt("background") | (0xFF << 24);
                        }
                    }
                } catch (Exception e) {
                    // couldn't find branding details
                    Log.e("JsonParsers$TenantCat", "Error parsing organization data: " + e.getMessage());
                    mainColor = ContextCompat.getColor(context, R.color.FallbackThemeColor);
                    highlightColor = ContextCompat.getColor(context, R.color.FallbackThemeColor);
                    backgroundColor = 0;
                }

                JSONArray menuExcludeJsonArray = organizationJson.optJSONArray("menu-exclusions");
                if (menuExcludeJsonArray != null) {
                    for (int j = 0; j < menuExcludeJsonArray.length(); j++) {
                        // Remove the "torino://current-tenant/" if it's included (so go to "Search" instead of "torino://current-tenant/Search")
                        String excludedItem = menuExcludeJsonArray.optString(j).replace("torino://current-tenant/","");

                        // Entries that were empty, or that held only the prefix, are dropped.
                        if (excludedItem.length() > 0) {
                            excludedMenuItems.add(excludedItem);
                        }
                    }
                }

                JSONObject menuLabelsJson = organizationJson.optJSONObject("menu-custom-labels");
                if (menuLabelsJson != null) {
                    Iterator<String> labelKeys = menuLabelsJson.keys();

                    while(labelKeys.hasNext()) {
                        String currentKey = labelKeys.next();
                        // Keys come in the JSON object's iteration order, but the Hashtable keeps
                        // no order. A repeated key cannot occur in a JSONObject, so each label
                        // maps once.
                        customMenuLabels.put(currentKey,menuLabelsJson.optString(currentKey));
                    }
                }

                JSONArray navigationArray = organizationJson.optJSONArray("navigation");
                if (navigationArray != null) {
                    for (int j = 0; j < navigationArray.length(); j++) {
                        JSONObject navigationItem = navigationArray.optJSONObject(j);

                        // The checks admit any entry that is a JSON object. A missing description
                        // becomes "".
                        if (navigationItem != null &&
                            navigationItem.optString("label") != null &&
                            navigationItem.optString("icon") != null &&
                            navigationItem.optString("url") != null) {
                            String navLabel = navigationItem.optString("label");
                            String navIcon = navigationItem.optString("icon");
                            String navURL = navigationItem.optString("url");
                            String navDescription = navigationItem.optString("description");

                            CustomNavigationItem customNav = new CustomNavigationItem(navLabel, navIcon, navURL, navDescription);

                            navigationItems.add(customNav);
                        }
                    }
                }

                JSONObject sponsorshipsJson = organizationJson.optJSONObject("sponsorships");
                if (sponsorshipsJson != null) {
                    // Only the "community-all" key is read, so the list holds at most one
                    // sponsorship.
                    JSONObject communityAllJson = sponsorshipsJson.optJSONObject("community-all");
                    if (communityAllJson != null) {
                        String sponsorshipImage = communityAllJson.optString("img");
                        String sponsorshipDest = communityAllJson.optString("dest");

                        sponsorships.add(new Sponsorship("community-all", sponsorshipImage, sponsorshipDest));
                    }
                }

                JSONObject eventsentialJson = organizationJson.optJSONObject("eventsential");
                String appName = "";
                String appLogo = "";
                String androidPackage = "";
                // These stay "" and 0 when the "eventsential" block is absent, and optLong also
                // gives 0 for a missing "tenantId".
                Long tenantId = 0L;
                if (eventsentialJson != null) {
                    appName = eventsentialJson.optString("appName");
                    appLogo = eventsentialJson.optString("appLogo");
                    androidPackage = eventsentialJson.optString("androidPackage");
                    tenantId = eventsentialJson.optLong("tenantId");
                }

                // shortName is passed before longName here, unlike the read order above. Keep this
                // argument order in step with Organization's constructor.
                organizations.add(new Organization(api_user, api_pass, v1TenantKey, code, shortName, longName, brandedName, searchTerms, organizationUrl, communityUrl, announcementTypes, includeAnnouncementsWithNoType, feeds, sponsorships, excludedMenuItems, customMenuLabels, navigationItems, logoUrl, supportUrl, passwordRecoveryUrl, mainColor, highlightColor, backgroundColor, appName, appLogo, androidPackage, tenantId, aboutText, purchaseLevel));
            } catch (JSONException e) {
                // The only call in the outer try that throws JSONException is getJSONObject(i), so
                // this fires when an array element is not an object. That element is logged and
                // skipped.
                Log.w("JsonParsers$TenantCat", "Error parsing JSON: " + e.getMessage());
            }
        }

        // Never null. An empty input gives an empty list, and the order follows the input minus
        // any skipped elements.
        return organizations;
    }


}
