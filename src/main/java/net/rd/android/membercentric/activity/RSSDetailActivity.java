/*
 * Hosts RSSPagerFragment as a full-screen detail view, passing the intent's idx extra (0 if
 * absent) and its Name extra as the page subtitle.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.RSSPagerFragment;
import net.rd.android.membercentric.model.Organization;

public class RSSDetailActivity extends BaseActivity {
	
	 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_fragmentstub);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
     // Sanity check
        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected org the method returns after setting the toolbar, so no fragment is
        // added.
        if(org == null) {
        	return;
        }
        setUpActionBar(getSupportActionBar(), getTitle().toString(), org.getMainColor());
        
        RSSPagerFragment rf = new RSSPagerFragment();
        Bundle args = new Bundle();
        args.putInt("idx", getIntent().getIntExtra("idx", 0));
        args.putString("PageSubtitle", getIntent().getStringExtra("Name"));
        rf.setArguments(args);
        // When the activity is recreated, the fragment manager restores the existing fragment, so
        // a new one is added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, rf, "RSSDetailFragment").commitAllowingStateLoss();
        }
	 }
	 
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    // The toolbar's home button simply closes the activity.
		    switch (item.getItemId()) {
		        case android.R.id.home:
		            finish();
		            return true;
		    }
		    return super.onOptionsItemSelected(item);
		}
}
