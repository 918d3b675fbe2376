/*
 * Hosts ThreadFragment for one thread, passing on the ThreadKey and DiscussionKey extras as its
 * arguments.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.ThreadFragment;
import net.rd.android.membercentric.model.Organization;

public class ThreadDetailActivity extends BaseActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_fragmentstub);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

     // Sanity check
        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected org the method returns before any fragment is added.
        if(org == null) {
        	return;
        }
        setUpActionBar(getSupportActionBar(), getTitle().toString(), org.getMainColor());
		
		ThreadFragment tdf = new ThreadFragment();
		Bundle args = new Bundle();
		args.putString("ThreadKey", getIntent().getStringExtra("ThreadKey"));
		args.putString("DiscussionKey", getIntent().getStringExtra("DiscussionKey"));
		tdf.setArguments(args);
		// The fragment is replaced on every onCreate, including after recreation, and committed
		// with plain commit.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, tdf, "ThreadFragment").commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The toolbar's home button closes the activity.
	        case android.R.id.home:
	            finish();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

}
