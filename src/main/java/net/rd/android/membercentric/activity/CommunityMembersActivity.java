/*
 * Shows the member list of a community by putting a CommunityMembersFragment into the fragment
 * stub layout. onCreate colors the action bar with the selected organization's main color and
 * forwards the community key, name and member count from the intent. With no organization
 * selected, it stops before adding the fragment.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.CommunityMembersFragment;
import net.rd.android.membercentric.model.Organization;

public class CommunityMembersActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentstub);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        setUpActionBar(actionBar, getTitle().toString(), org.getMainColor());

        CommunityMembersFragment fragment = new CommunityMembersFragment();
        Bundle args = new Bundle();
        args.putString("CommunityKey", getIntent().getStringExtra("CommunityKey"));
        args.putString("CommunityName", getIntent().getStringExtra("CommunityName"));
        // A missing MemberCount extra reaches the fragment as 0; key and name arrive as null when
        // absent.
        args.putInt("MemberCount", getIntent().getIntExtra("MemberCount", 0));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "CommunityMembersFragment").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow finishes the activity; other items go to the base class.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
