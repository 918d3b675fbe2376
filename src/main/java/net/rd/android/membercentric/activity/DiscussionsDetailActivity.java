package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DiscussionMessagesPagerFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts the message pager for one thread. The fragment is kept so threadContentHasChanged can ask
 * it to refresh.
 */
public class DiscussionsDetailActivity extends BaseActivity {
	private DiscussionMessagesPagerFragment fragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragmentstub);

		// Set up the Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Gather the organization data
		Organization selectedOrg = getApplicationManager().getSelectedOrg();
		// Returning here leaves fragment null, which turns threadContentHasChanged into a no-op.
		if (selectedOrg == null)
			return;

		// Finish setting up the action bar with the organization colors
		setUpActionBar(getSupportActionBar(), 
								 getTitle().toString(), 
								 selectedOrg.getMainColor());

		// Pass the discussion message extras received by the activity on to the pager fragment
		fragment = new DiscussionMessagesPagerFragment();
		Bundle arguments = new Bundle();
		arguments.putString("ThreadKey", getIntent().getStringExtra("ThreadKey"));
		arguments.putString("DiscussionKey", getIntent().getStringExtra("DiscussionKey"));
		// Defaults to 0, the first message, when the intent has no idx.
		arguments.putInt("idx", getIntent().getIntExtra("idx", 0));
		arguments.putString("DiscussionOriginalMessageKey", getIntent().getStringExtra("DiscussionOriginalMessageKey"));
		arguments.putString("DiscussionThreadAuthorKey", getIntent().getStringExtra("DiscussionThreadAuthorKey"));
		fragment.setArguments(arguments);

		// Put the discussion messages fragment on the stub for the activity to display
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, 
																														 fragment, 
																														 "DiscussionMessagesPagerFragment").commit();
		} else {
			fragment = (DiscussionMessagesPagerFragment) getSupportFragmentManager().findFragmentByTag("DiscussionMessagesPagerFragment");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Safe to call before or without a pager, because the null check skips the refresh.
	 */
	public void threadContentHasChanged() {
		if (fragment != null)
			fragment.refresh();
	}
}
