package net.rd.android.membercentric.dialog;

/**
 * Receives the button picked in YesNoDialog.
 */
public interface YesNoDialogListener {
    public void onPositiveActionSelected();
    public void onNegativeActionSelected();
}
