/*
 * Shows a LibraryEntriesFragment for one library. The library name is the title and the libraries
 * header is the subtitle, in the organization's color. The library and community extras are copied
 * into the fragment's arguments, and Home closes the screen.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.LibraryEntriesFragment;
import net.rd.android.membercentric.model.Organization;

public class LibraryEntriesActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragmentstub);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Organization org = getApplicationManager().getSelectedOrg();
		// Without a selected organization nothing is set up and no fragment is added.
		if (org == null) return;
		setUpActionBar(getSupportActionBar(), getIntent().getStringExtra("LibraryName"), getString(R.string.LibrariesLibrariesHeader), org.getMainColor());

		LibraryEntriesFragment libraryEntriesFragment = new LibraryEntriesFragment();
		Bundle args = new Bundle();
		args.putString("LibraryKey", getIntent().getStringExtra("LibraryKey"));
		args.putString("LibraryName", getIntent().getStringExtra("LibraryName"));
		args.putString("LibraryDescription", getIntent().getStringExtra("LibraryDescription"));
		args.putString("CommunityName", getIntent().getStringExtra("CommunityName"));
		args.putString("CommunityKey", getIntent().getStringExtra("CommunityKey"));
		// Missing extras fall back to 0 entries and to showing the community.
		args.putInt("Entries", getIntent().getIntExtra("Entries", 0));
		args.putBoolean("ShowCommunity", getIntent().getBooleanExtra("ShowCommunity", true));
		libraryEntriesFragment.setArguments(args);

		// The fragment is replaced on every creation, using the arguments rebuilt from the intent.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, libraryEntriesFragment, "LibraryEntriesFragment").commit();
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
