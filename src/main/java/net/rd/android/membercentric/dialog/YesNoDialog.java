/*
 * Shows a confirmation alert whose icon, title, message and two button labels are chosen by the
 * caller, and forwards the answer to a listener. newInstance packs every display value into the
 * arguments and keeps the context in a static field. onCreateDialog reads the values back to build
 * an AlertDialog. The positive button calls onPositiveActionSelected and the negative button calls
 * onNegativeActionSelected on a static listener. That listener is set through
 * setYesNoDialogListener, is shared by all instances and must be set before either button is
 * pressed.
 */
package net.rd.android.membercentric.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class YesNoDialog extends DialogFragment {
    static Context sContext;
    static YesNoDialogListener sListener;

    public static YesNoDialog newInstance(Context context,  int iconId, String title,   String message,
                                          String yesButtonText,   String noButtonText) {
        YesNoDialog frag = new YesNoDialog();
        sContext = context;

        Bundle args = new Bundle();
        args.putInt("iconId", iconId);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("yesButtonText", yesButtonText);
        args.putString("noButtonText", noButtonText);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // detach the dismiss listener before a retained dialog's view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every display value comes from the arguments, so it survives recreation of the fragment;
        // a dialog not built by newInstance has no arguments and fails here.
        int iconId = getArguments().getInt("iconId");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String yesButtonText = getArguments().getString("yesButtonText");
        String noButtonText = getArguments().getString("noButtonText");

        return new AlertDialog.Builder(getActivity())
                .setIcon(iconId)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // There is no explicit dismiss; AlertDialog closes itself after a button
                        // click.
                        sListener.onPositiveActionSelected();
                    }
                })
                .setNegativeButton(noButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sListener.onNegativeActionSelected();
                    }
                })
                .create();
    }

    /**
     * Static assignment, so setting the listener on one instance replaces it for all instances.
     */
    public void setYesNoDialogListener (YesNoDialogListener iListener) {
        sListener = iListener;
    }
}
