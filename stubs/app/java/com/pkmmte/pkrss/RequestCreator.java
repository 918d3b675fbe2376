// Stand-in for the PkRSS feed library, which no registry here serves: it really fetches and parses RSS.
package com.pkmmte.pkrss;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for PkRSS's RequestCreator (the library is not served by any registry here): get()
 * downloads the feed and turns each RSS item into an Article, telling the callback on the way.
 */
public class RequestCreator {

    private final String url;
    private Callback callback;

    RequestCreator(String url) {
        this.url = url;
    }

    public RequestCreator callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public List<Article> get() throws IOException {
        if (callback != null) callback.onPreload();
        try {
            List<Article> articles = parse(url);
            if (callback != null) callback.onLoaded(articles);
            return articles;
        } catch (IOException e) {
            if (callback != null) callback.onLoadFailed();
            throw e;
        }
    }

    private static List<Article> parse(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("item");
            List<Article> articles = new ArrayList<>();
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String link = text(item, "link");
                String guid = text(item, "guid");
                String content = text(item, "content:encoded");
                articles.add(new Article((guid.isEmpty() ? link : guid).hashCode(), text(item, "title"),
                        text(item, "description"), content.isEmpty() ? null : content,
                        date(text(item, "pubDate")), link.isEmpty() ? null : Uri.parse(link)));
            }
            return articles;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to parse the feed at " + url, e);
        } finally {
            conn.disconnect();
        }
    }

    private static String text(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static long date(String rfc822) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(rfc822).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
