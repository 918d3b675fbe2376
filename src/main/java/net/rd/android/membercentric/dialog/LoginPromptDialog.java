/*
 * Asks the user for a username and password in an alert dialog and hands them to the hosting
 * BaseActivity's retryLogin. newInstance stores the title in the arguments. onCreateDialog reads
 * the title back, inflates the login layout and builds a dialog with OK and cancel buttons. The
 * fragment is retained across configuration changes. onDestroyView clears the dismiss listener, so
 * the dismissal that happens while the view is torn down does not reach the fragment's own dismiss
 * handling.
 */
package net.rd.android.membercentric.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;

//-------------------------------------------------------------------------------------------------
public class LoginPromptDialog extends DialogFragment {

    public static LoginPromptDialog newInstance(String title) {
        LoginPromptDialog frag = new LoginPromptDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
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

        // Relies on creation through newInstance; a fragment with no arguments gets null from
        // getArguments and throws here.
        String title = getArguments().getString("title");

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because AlertDialog supplies the parent through setView; the
        // lint warning about a null root is suppressed for that reason.
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.login_dialog, null);

        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(getString(R.string.LoginOKButtonText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The fields are looked up only when OK is pressed, in the view
                            // captured when the dialog was built.
                            EditText etUsername = (EditText) view.findViewById(R.id.loginDialogUsername);
                            EditText etPassword = (EditText) view.findViewById(R.id.loginDialogPassword);
                            String username = etUsername.getText().toString();
                            String password = etPassword.getText().toString();
                            // The cast throws if the host is not a BaseActivity, and the call
                            // throws if the fragment is detached. The catch prints the trace, and
                            // the dialog closes without a retry.
                            BaseActivity activity = ((BaseActivity) getActivity());
                            activity.retryLogin(username, password);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses through the fragment so that the fragment is removed along
                        // with the dialog.
                        LoginPromptDialog.this.dismiss();
                    }
                })
                .create();

    }
}
//-------------------------------------------------------------------------------------------------
