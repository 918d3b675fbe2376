/*
 * Holds one related link as four strings: its own key, an item key, the URL and the creator's
 * contact key. The constructor sets all four, and the public setters allow later changes; the
 * URL's form is never checked.
 */
package net.rd.android.membercentric.model;

public class LibraryRelatedLink {

    private String relatedLinkKey = "";
    private String itemKey = "";
    private String url = "";
    private String createdByContactKey = "";

    /**
     * Arguments are stored as given, so nulls replace the empty-string defaults.
     */
    public LibraryRelatedLink(String relatedLinkKey, String itemKey, String url, String createdByContactKey) {
        this.relatedLinkKey = relatedLinkKey;
        this.itemKey = itemKey;
        this.url = url;
        this.createdByContactKey = createdByContactKey;
    }

    public String getRelatedLinkKey() {
        return relatedLinkKey;
    }

    public void setRelatedLinkKey(String relatedLinkKey) {
        this.relatedLinkKey = relatedLinkKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCreatedByContactKey() {
        return createdByContactKey;
    }

    public void setCreatedByContactKey(String createdByContactKey) {
        this.createdByContactKey = createdByContactKey;
    }
}
