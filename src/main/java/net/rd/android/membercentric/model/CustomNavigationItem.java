package net.rd.android.membercentric.model;

/**
 * A link the organization adds to the navigation drawer: its label, the name of its drawable icon,
 * the address it opens and a description. The constructor stores the values as given.
 */
public class CustomNavigationItem {

    private String label = "";
    private String icon = "";
    private String url = "";
    private String description = "";

    public CustomNavigationItem(String label, String icon, String url, String description) {
        this.label = label;
        this.icon = icon;
        this.url = url;
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
