/*
 * Opens the blog list for a community by putting a BlogsFragment into the shared fragment stub
 * layout. The action bar title depends on whether the intent asks for unpublished entries, and the
 * community key and two flags from the intent are copied into the fragment's arguments.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.BlogsFragment;
import net.rd.android.membercentric.model.Organization;

public class BlogsActivity extends BaseActivity {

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
        // With ShowUnpublished set, the title comes from its own string resource; otherwise the
        // activity's own title is used.
        if (getIntent().getBooleanExtra("ShowUnpublished", false) == true) {
            setUpActionBar(actionBar, getString(R.string.BlogsActivityLabelUnpublished), org.getMainColor());

        } else {
            setUpActionBar(actionBar, getTitle().toString(), org.getMainColor());
        }

        BlogsFragment fragment = new BlogsFragment();
        Bundle args = new Bundle();
        // A missing CommunityKey is passed on as null; missing flags default to false.
        args.putString("CommunityKey", getIntent().getStringExtra("CommunityKey"));
        args.putBoolean("IsCommunityMember", getIntent().getBooleanExtra("IsCommunityMember", false));
        args.putBoolean("ShowUnpublished", getIntent().getBooleanExtra("ShowUnpublished", false));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "BlogsFragment").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow finishes this activity; other items go to the base class.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
