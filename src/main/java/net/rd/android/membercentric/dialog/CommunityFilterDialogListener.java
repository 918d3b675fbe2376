/*
 * Callback that a host implements to receive the community filter picked in CommunityFilterDialog.
 */
package net.rd.android.membercentric.dialog;

import net.rd.android.membercentric.activity.MainActivity;

public interface CommunityFilterDialogListener {
    public void onCommunityFilterSelected(MainActivity.CommunityFilter communityFilter);
}
