package net.rd.android.membercentric.dialog;

/**
 * Receives the tile picked in DashboardWidgetEditTileDialog: its type (1 = inbox,
 * 2 = discussions, 3 = announcements, 4 = contacts) and the widget slot it goes in.
 */
public interface DashboardWidgetEditTileDialogListener {
    public void onTileSelected(int itemType, int position);
}
