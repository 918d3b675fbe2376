package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DiscussionsFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts DiscussionsFragment. DiscussionKey, DiscussionName and IsCommunityMember (default false)
 * are passed from the intent as fragment arguments.
 */
public class DiscussionsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragmentstub);

		// Set up the Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Gather the organization data
		Organization selectedOrg = getApplicationManager().getSelectedOrg();
		// Without a selected org no fragment is added and the screen stays blank.
		if (selectedOrg == null)
			return;

		// Finish setting up the action bar with the organization colors
		setUpActionBar(getSupportActionBar(), 
								 getString(R.string.DiscussionsActivityLabel), 
								 selectedOrg.getMainColor());

		// Pass the discussion extras received by the activity on to the fragment
		DiscussionsFragment fragment = new DiscussionsFragment();
		// On recreation the replace below swaps the fragment the manager restored for a new one
		// built from the intent.
		Bundle arguments = new Bundle();
		arguments.putString("DiscussionKey", getIntent().getStringExtra("DiscussionKey"));
		arguments.putString("DiscussionName", getIntent().getStringExtra("DiscussionName"));
		arguments.putBoolean("IsCommunityMember", getIntent().getBooleanExtra("IsCommunityMember", false));
		fragment.setArguments(arguments);

		// Put the discussions fragment on the stub for the activity to display
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "DiscussionsFragment").commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow just finishes this screen and returns to the previous one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
