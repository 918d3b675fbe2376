/*
 * Opens a LibraryEntriesPagerFragment at the entry index given in the idx extra, inside the
 * fragment-stub layout under an org-colored toolbar. Home closes the screen.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.LibraryEntriesPagerFragment;
import net.rd.android.membercentric.model.Organization;

public class LibraryEntryDetailActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragmentstub);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Organization org = getApplicationManager().getSelectedOrg();
		if (org == null) return;
		setUpActionBar(getSupportActionBar(), getTitle().toString(), org.getMainColor());

		LibraryEntriesPagerFragment pagerFragment = new LibraryEntriesPagerFragment();
		Bundle args = new Bundle();
		// A missing idx opens the first entry, index 0.
		args.putInt("idx", getIntent().getIntExtra("idx", 0));
		pagerFragment.setArguments(args);

		// Added only on first creation; after recreation the FragmentManager restores the existing
		// pager, and the freshly built arguments go unused.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, pagerFragment, "LibraryEntriesPagerFragment").commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
