package net.rd.android.membercentric.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows an error message with a single button that closes it.
 */
public class ErrorDialog extends DialogFragment {

    /**
     * The message travels in the arguments so it survives the fragment being re-created.
     */
    public static ErrorDialog newInstance(String message) {
        ErrorDialog frag = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");

        // AlertDialog dismisses itself after the button, which also removes this fragment.
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
