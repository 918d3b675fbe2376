// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Stand-in back end, news feeds: the RSS feeds and the Twitter-style XML feeds that the tenant
 * catalog names (/Feeds/ID), written from standin/feeds.json with RFC-822 dates.
 */
public final class FeedEndpoints implements Area {

    private static final String[] ITEM_FIELDS = {"title", "link", "guid", "description", "content:encoded"};

    @Override
    public void register(Router router, Store store) {
        router.open("GET", "/Feeds/*", request -> {
            JSONObject feed = store.data("feeds").optJSONObject(request.rest());
            if (feed == null) {
                throw new HttpError(404, "No feed " + request.rest());
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            xml.append("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n<channel>\n");
            element(xml, "title", feed.optString("title"));
            element(xml, "link", feed.optString("link"));
            element(xml, "description", feed.optString("description"));
            for (JSONObject item : Store.list(feed.optJSONArray("items"))) {
                xml.append("<item>");
                for (String field : ITEM_FIELDS) {
                    if (item.has(field)) {
                        element(xml, field, item.optString(field));
                    }
                }
                element(xml, "pubDate", rfc822(item.optString("pubDate")));
                xml.append("</item>\n");
            }
            xml.append("</channel>\n</rss>\n");
            return Response.text(200, "application/rss+xml; charset=utf-8", xml.toString());
        });
    }

    /** e.g. "Thu, 01 Mar 2018 10:20:30 +0000" from "2018-03-01T10:20:30.000Z". */
    private static String rfc822(String iso) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(Store.parseIso(iso));
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>');
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': xml.append("&amp;"); break;
                case '<': xml.append("&lt;"); break;
                case '>': xml.append("&gt;"); break;
                case '"': xml.append("&quot;"); break;
                default: xml.append(c);
            }
        }
        xml.append("</").append(name).append('>');
    }
}
