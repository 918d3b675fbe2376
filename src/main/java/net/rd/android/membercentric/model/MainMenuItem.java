package net.rd.android.membercentric.model;

/**
 * One row of the navigation drawer: its id (see Constants.MAIN_MENU_ITEM_*), label, icon and an
 * optional value the row needs when picked (a Feed, a MyOrg, an announcement type list, a count).
 */
public class MainMenuItem {

    private String id = "";
    private String label = "";
    private Object data = null;
    private int iconResource = 0;

    public MainMenuItem(String id, String label, int iconResource) {
        this(id, label, null, iconResource);
    }

    public MainMenuItem(String id, String label, Object data, int iconResource) {
        this.id = id;
        this.label = label;
        this.data = data;
        this.iconResource = iconResource;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Object getData() {
        return data;
    }

    public int getIconResource() {
        return iconResource;
    }
}
