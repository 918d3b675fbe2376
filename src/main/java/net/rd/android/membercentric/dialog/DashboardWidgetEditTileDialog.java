/*
 * Lets the user pick which content type fills a dashboard tile slot, and reports that choice
 * together with the slot index. newInstance stores the index under "idx" in the arguments.
 * onCreateView inflates the popup and finds the four tile frames. onViewCreated reads the index
 * back and attaches a click handler to each frame. Each handler passes one Constants tile type and
 * the index to the static listener, then dismisses. Because that listener is static and set
 * through setListener, it is shared by all instances and must be set before a tile is tapped.
 */
package net.rd.android.membercentric.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Constants;

public class DashboardWidgetEditTileDialog extends DialogFragment {
    private static final String TAG = "DashboardWidgetEdit";
    private FrameLayout inbox, discussions, announcements, contacts;
    private int index = -1;
    static DashboardWidgetEditTileDialogListener sListener;

    public static DashboardWidgetEditTileDialog newInstance(int idx) {
        DashboardWidgetEditTileDialog frag = new DashboardWidgetEditTileDialog();
        Bundle args = new Bundle();
        args.putInt("idx", idx);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.widget_dashboard_settings_popup, container);

        inbox = (FrameLayout) root.findViewById(R.id.inbox);
        discussions = (FrameLayout) root.findViewById(R.id.discussions);
        announcements = (FrameLayout) root.findViewById(R.id.announcements);
        contacts = (FrameLayout) root.findViewById(R.id.contacts);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments no click handlers are attached, so tapping a tile does nothing;
        // newInstance always supplies arguments.
        if (bundle == null) {
            return;
        }

        // Falls back to -1 when the key is absent; for example, newInstance(2) yields 2 here, and
        // every click handler below captures this value.
        int index = bundle.getInt("idx", -1);

        // Tile types: 1 = inbox, 2 = discussions, 3 = announcements, 4 = contacts
        inbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the tile type and slot before dismissing, so the listener sees the
                // choice while the dialog is still up.
                sListener.onTileSelected(Constants.DASHBOARD_WIDGET_ITEM_INBOX, index);
                DashboardWidgetEditTileDialog.this.dismiss();
            }
        });

        discussions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sListener.onTileSelected(Constants.DASHBOARD_WIDGET_ITEM_DISCUSSIONS, index);
                DashboardWidgetEditTileDialog.this.dismiss();
            }
        });

        announcements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sListener.onTileSelected(Constants.DASHBOARD_WIDGET_ITEM_ANNOUNCEMENTS, index);
                DashboardWidgetEditTileDialog.this.dismiss();
            }
        });

        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The contacts frame maps to the people tile constant.
                sListener.onTileSelected(Constants.DASHBOARD_WIDGET_ITEM_PEOPLE, index);
                DashboardWidgetEditTileDialog.this.dismiss();
            }
        });
    }

    /**
     * Assigns the static field, so the last listener set applies to every instance of this dialog.
     */
    public void setListener(DashboardWidgetEditTileDialogListener listener) {
        sListener = listener;
    }
}
