/*
 * Shows MentionLookupFragment under a toolbar styled with the selected organization's long name
 * and main color; the Up button closes the screen.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.MentionLookupFragment;
import net.rd.android.membercentric.model.Organization;

public class MentionLookupActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Organization selectedOrg = getApplicationManager().getSelectedOrg();
        // With no selected org the screen returns early, leaving the toolbar in place but no
        // styling and no fragment.
        if (selectedOrg == null) {
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        final String title = getTitle().toString();
        setUpActionBar(actionBar, title, selectedOrg.getLongName(), selectedOrg.getMainColor());

        final MentionLookupFragment fragment = new MentionLookupFragment();

        // replace puts a fresh fragment in the stub each time onCreate runs, including on
        // recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentStub, fragment, "ThreadFragment")
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
