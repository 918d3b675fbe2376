/*
 * Hosts VolunteerPagerFragment, passing the intent's idx extra as its idx argument, or 0 when the
 * extra is absent.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.VolunteerPagerFragment;
import net.rd.android.membercentric.model.Organization;

public class VolunteerOpportunityDetailActivity extends BaseActivity {
	
	private static final String TAG = "VolunteerOpportunityDetailActivity";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_fragmentstub);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
     // Sanity check
        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected org the method returns after setting the toolbar, and no fragment is
        // added.
        if(org == null) {
        	return;
        }
        setUpActionBar(getSupportActionBar(), getTitle().toString(), org.getMainColor());
		
		VolunteerPagerFragment tdf = new VolunteerPagerFragment();
		Bundle args = new Bundle();
        args.putInt("idx", getIntent().getIntExtra("idx", 0));
        tdf.setArguments(args);
		// After recreation the fragment manager restores the existing fragment, so one is added
		// only on first creation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, tdf, "VolunteerPagerFragment").commit();
		}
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
