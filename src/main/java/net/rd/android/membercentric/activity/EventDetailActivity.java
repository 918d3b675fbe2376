package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.EventsPagerFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts EventsPagerFragment. Only the idx extra is forwarded, defaulting to 0 for the first event.
 */
public class EventDetailActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragmentstub);

		// Set up the Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Gather the organization data
		Organization selectedOrg = getApplicationManager().getSelectedOrg();
		// Without a selected org no pager is added and the screen stays blank.
		if (selectedOrg == null)
			return;

		// Finish setting up the action bar with the organization colors
		setUpActionBar(getSupportActionBar(), 
								 getTitle().toString(),
								 selectedOrg.getMainColor());

		// Pass the event index received by the activity on to the pager fragment
		EventsPagerFragment fragment = new EventsPagerFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("idx", getIntent().getIntExtra("idx", 0));
		fragment.setArguments(arguments);

		// Put the events fragment on the stub for the activity to display
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, 
																														 fragment, 
																														 "EventsPagerFragment").commit();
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
}
