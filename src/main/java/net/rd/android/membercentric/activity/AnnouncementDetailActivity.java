/*
 * Shows one announcement inside a swipeable AnnouncementsPagerFragment, placed in the shared
 * fragment-stub layout. onCreate makes the toolbar the action bar and colors it with the selected
 * organization's main color. It then passes the intent's "idx" extra to the fragment as its
 * starting position.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.AnnouncementsPagerFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Activity for displaying announcement details in a View Pager
 */
public class AnnouncementDetailActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentstub);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Get the currently selected org
        Organization currentOrg = getApplicationManager().getSelectedOrg();

        // BaseActivity.onCreate has already started LoaderActivity and called finish when it saw
        // no selected org, so returning here only avoids dereferencing null.
        if (currentOrg == null) {
            return;
        }


        //Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        setUpActionBar(actionBar, getTitle().toString(), currentOrg.getMainColor());


        AnnouncementsPagerFragment fragment = new AnnouncementsPagerFragment();

        //Add data to the fragment
        Bundle args = new Bundle();
        // A missing "idx" extra defaults to 0, the first announcement.
        args.putInt("idx", getIntent().getIntExtra("idx", 0));
        fragment.setArguments(args);

        //Present the fragment
        if (savedInstanceState == null) {
            // Only a fresh create adds the fragment; after recreation the fragment manager
            // restores the existing one, and the new instance built above is simply dropped.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "AnnouncementsPagerFragment").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow finishes this activity, returning to whichever screen launched it
        // rather than to a declared parent.
        if( item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }


}
