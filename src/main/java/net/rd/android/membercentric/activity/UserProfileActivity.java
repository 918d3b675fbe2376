/*
 * Hosts UserProfileFragment for the member whose key arrives in the ContactKey extra, such as the
 * one QRCodeActivity sends from its already-contact dialog.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.UserProfileFragment;
import net.rd.android.membercentric.model.Organization;

public class UserProfileActivity extends BaseActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_fragmentstub);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

     // Sanity check
        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected org the method returns before the fragment is added.
        if(org == null) {
        	return;
        }
        setUpActionBar(getSupportActionBar(), getTitle().toString(), org.getMainColor());
		
		UserProfileFragment tdf = new UserProfileFragment();
		Bundle args = new Bundle();
		args.putString("ContactKey", getIntent().getStringExtra("ContactKey"));
		tdf.setArguments(args);
		// The fragment is replaced on every onCreate, even when saved state exists.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, tdf, "UserProfileFragment").commit();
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
