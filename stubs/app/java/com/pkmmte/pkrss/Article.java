// Stand-in for the PkRSS feed library, which no registry here serves: it really fetches and parses RSS.
package com.pkmmte.pkrss;

import android.net.Uri;

/**
 * Stand-in for PkRSS's Article (the library is not served by any registry here): one item of an
 * RSS feed.
 */
public class Article {

    private final int id;
    private final String title;
    private final String description;
    private final String content;
    private final long date;
    private final Uri source;

    public Article(int id, String title, String description, String content, long date, Uri source) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.content = content;
        this.date = date;
        this.source = source;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    /** The publication date in milliseconds since the epoch, or 0 when the item has none. */
    public long getDate() {
        return date;
    }

    public Uri getSource() {
        return source;
    }
}
