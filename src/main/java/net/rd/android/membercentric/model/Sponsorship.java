package net.rd.android.membercentric.model;

/**
 * A sponsor banner: the id of the screen it belongs to ("community-all" or "community-<code>"),
 * the banner image and the address a tap opens. The constructor stores the values as given.
 */
public class Sponsorship {

    private String id = "";
    private String imageUrl = "";
    private String clickUrl = "";

    public Sponsorship(String id, String imageUrl, String clickUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
