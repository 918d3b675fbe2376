/*
 * Shows a WebviewFragment built from the Body and URL extras. The toolbar is titled by the Title
 * extra, with the org's long name as subtitle. Both the back key and the home button are passed to
 * the fragment's backButtonPressed.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.WebviewFragment;
import net.rd.android.membercentric.model.Organization;

public class WebviewActivity extends BaseActivity {
	
	/**
	 * Set only once the org check passes; while it is null, back falls through to the default
	 * behaviour.
	 */
	WebviewFragment webviewFragment = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_fragmentstub);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
     // Sanity check
        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected org the method returns, webviewFragment stays null, and nothing is
        // shown.
        if(org == null) {
        	return;
        }
        
        String title = getIntent().getStringExtra("Title");
        setUpActionBar(getSupportActionBar(), title, org.getLongName(), org.getMainColor());
        
        
        webviewFragment = new WebviewFragment();
		Bundle args = new Bundle();
		args.putString("Body", getIntent().getStringExtra("Body"));
		args.putString("URL", getIntent().getStringExtra("URL"));
        webviewFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, webviewFragment, "WebViewFragment").commit();
	}
	
	
	@Override
	public void onBackPressed() {
		if(webviewFragment != null) {
			// Whenever the fragment exists, back is left entirely to it, and the activity does not
			// finish here.
			webviewFragment.backButtonPressed();
		} else {
			super.onBackPressed();
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Home goes through onBackPressed, so it behaves exactly like the back key.
	            onBackPressed();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
