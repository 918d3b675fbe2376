package net.rd.android.membercentric.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning progress indicator beside a message, shown while a task runs. It never closes itself:
 * the task that showed it removes it by its tag "LoadingDialog". Touches outside it are ignored;
 * the back key still closes it, so a task cancelled before it could remove the dialog cannot
 * leave it on screen for good.
 */
public class LoadingDialog extends DialogFragment {

    /**
     * The message travels in the arguments so it survives the fragment being re-created.
     */
    public static LoadingDialog newInstance(String message) {
        LoadingDialog frag = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");

        int padding = (int) (24 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView text = new TextView(getActivity());
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
