/*
 * Shows one community by setting up the action bar in the organization's color and putting a
 * CommunityFragment into the fragment stub, with the community key and name from the launching
 * intent. If no organization is selected, onCreate returns after installing the toolbar and no
 * fragment is shown.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.CommunityFragment;
import net.rd.android.membercentric.model.Organization;

public class CommunityActivity extends BaseActivity {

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

        CommunityFragment fragment = new CommunityFragment();
        Bundle args = new Bundle();
        // Both extras are copied as they are, so a missing one reaches the fragment as null.
        args.putString("CommunityKey", getIntent().getStringExtra("CommunityKey"));
        args.putString("CommunityName", getIntent().getStringExtra("CommunityName"));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "CommunityFragment").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow simply finishes this activity rather than starting a parent screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
