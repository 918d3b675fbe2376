/*
 * Shows a LibraryCollectionFragment in the shared fragment-stub layout, passing the CollectionType
 * extra on as a fragment argument, under a toolbar colored for the selected organization. Home
 * closes the screen.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.LibraryCollectionFragment;
import net.rd.android.membercentric.model.Organization;

public class LibraryCollectionActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragmentstub);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Organization org = getApplicationManager().getSelectedOrg();
		// Without a selected organization the fragment is never added and the stub stays empty.
		if (org == null) return;
		setUpActionBar(getSupportActionBar(), getTitle().toString(), org.getMainColor());

		LibraryCollectionFragment libraryCollectionFragment = new LibraryCollectionFragment();
		Bundle args = new Bundle();
		args.putString("CollectionType", getIntent().getStringExtra("CollectionType"));
		libraryCollectionFragment.setArguments(args);

		// Runs on every creation, so after recreation a fresh fragment replaces the restored one
		// under the same tag.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, libraryCollectionFragment, "LibraryCollectionFragment").commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home finishes this activity instead of navigating up to a declared parent.
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
