package net.rd.android.membercentric.model;

/**
 * One news feed from the organization's catalog: its type ("twitter" or "rss"), the name shown in
 * the menu and its address. The constructor stores the values as given.
 */
public class Feed {

    private String type = "";
    private String name = "";
    private String url = "";

    public Feed(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
