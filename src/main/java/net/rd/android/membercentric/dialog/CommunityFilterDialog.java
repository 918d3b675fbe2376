/*
 * Shows three tappable text choices and reports the chosen community filter to a listener, then
 * closes itself. newInstance keeps the context in a static field, and the listener is static too.
 * The listener set through setCommunityFilterDialogListener is therefore shared by every instance
 * and must be set before a choice is tapped. onCreateView inflates the layout, and onViewCreated
 * finds the three views and ties each one to a MainActivity.CommunityFilter value: mine, all or
 * canJoin.
 */
package net.rd.android.membercentric.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.MainActivity;

public class CommunityFilterDialog extends DialogFragment {
    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the dialog;
     * callers create it through newInstance.
     */
    public CommunityFilterDialog() {
    }

    /**
     * Static, so one listener serves all instances and the most recent assignment wins.
     */
    static CommunityFilterDialogListener sListener;
    private TextView selectMine;
    private TextView selectAll;
    private TextView selectCanJoin;
    static Context sContext;

    public static CommunityFilterDialog newInstance(Context context) {
        sContext = context;
        // The arguments bundle is left empty; nothing in this class reads from it.
        Bundle args = new Bundle();

        CommunityFilterDialog fragment = new CommunityFilterDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.community_filter_dialog, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectMine = (TextView) view.findViewById(R.id.communityFilterMine);
        selectAll = (TextView) view.findViewById(R.id.communityFilterAll);
        selectCanJoin = (TextView) view.findViewById(R.id.communityFilterCanJoin);

        // Each handler reports its filter before dismissing, so the listener runs while the dialog
        // is still showing.
        selectMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sListener.onCommunityFilterSelected(MainActivity.CommunityFilter.mine);
                CommunityFilterDialog.this.dismiss();
            }
        });

        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sListener.onCommunityFilterSelected(MainActivity.CommunityFilter.all);
                CommunityFilterDialog.this.dismiss();
            }
        });

        selectCanJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sListener.onCommunityFilterSelected(MainActivity.CommunityFilter.canJoin);
                CommunityFilterDialog.this.dismiss();
            }
        });
    }

    /**
     * Writes the static field, so calling this on any instance changes the listener for all of
     * them.
     */
    public void setCommunityFilterDialogListener (CommunityFilterDialogListener thisListener) {
        sListener = thisListener;
    }
}
