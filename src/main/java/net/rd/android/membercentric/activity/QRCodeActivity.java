/*
 * Shows the member's own contact key as a QR code, and scans other members' codes to look them up
 * or send them a contact request. A scan started from the button comes back through
 * onActivityResult, which only stores the trimmed text. onResume then runs checkScanResults, and
 * onPause clears the stored text and name, so each result is handled on one resume. A recognised
 * key starts a chain of background tasks: GetProfileTask loads the name and CheckContactsTask
 * fetches the contact list. Then either a dialog offers the existing profile, or
 * SendFriendRequestTask sends the request and rewrites the help text.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

import org.json.JSONObject;

public class QRCodeActivity extends BaseActivity {
	
	private static final String TAG = "QRCodeActivity";
	/**
	 * Width and height in pixels of both the encoded matrix and the bitmap, so each matrix cell
	 * maps to exactly one pixel.
	 */
	private static final int QR_CODE_SIZE = 300;
	
	private ImageView myQrCode;
	private Button btnScan;
	private TextView scanButtonHelpText;
	/**
	 * Built in onCreate and then shown; it stays null if encoding failed, and then the ImageView
	 * is left unset.
	 */
	private Bitmap qrCode = null;
	
	/**
	 * Replaced with the full contact list each time CheckContactsTask succeeds, and read by
	 * isInContactList.
	 */
	private ArrayList<Person> cachedContacts = new ArrayList<Person>();
	
	/**
	 * Trimmed text of the latest scan, set in onActivityResult and cleared in onPause; null means
	 * nothing is waiting, and both dialogs' positive actions check it before acting.
	 */
	private String lastScannedData = null;
	/**
	 * Name resolved by GetProfileTask, used for the [Name] placeholder in the already-contact
	 * dialog and in the request-sent help text.
	 */
	private String lastScannedContactName = null;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.qr_code_activity);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
       
     // Sanity check
        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected org the method returns before any view is bound, so nothing on the
        // screen is wired up.
        if(org == null) {
        	return;
        }
        setUpActionBar(getSupportActionBar(), getTitle().toString(), org.getMainColor());
        
        myQrCode = (ImageView)findViewById(R.id.myQrCode);
        btnScan = (Button)findViewById(R.id.btnScan);
        scanButtonHelpText = (TextView)findViewById(R.id.scanButtonHelpText);
        
        // Scanning is offered only if the device reports a back or front camera; otherwise the
        // button is hidden and the help text explains why.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
        	btnScan.setVisibility(View.GONE);
        	scanButtonHelpText.setText(getString(R.string.QRCodeNoCameraHelpText));
        } else {
        	btnScan.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(!getApplicationManager().isOnline()) {
						Toast.makeText(QRCodeActivity.this, R.string.QRCodeNoConnection, Toast.LENGTH_LONG).show();
					} else {
						IntentIntegrator integrator = new IntentIntegrator(QRCodeActivity.this);
						// Launches the scanner; its result arrives later in onActivityResult, not
						// here.
						integrator.initiateScan();
					}
				}
	        });
        	
        	// Tints the button background with the org's highlight colour; onResume applies it
        	// again.
        	btnScan.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
        }
        
        if(qrCode == null) {
	        
        	QRCodeWriter writer = new QRCodeWriter();
	        try {
	        	// Encodes the member's own contact key for the selected tenant into a 300 by 300
	        	// matrix.
	        	BitMatrix bitMatrix = writer.encode(PreferencesManager.getSelfContactKey(this, org.getTenantCode()), BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
	        	qrCode = Bitmap.createBitmap(QR_CODE_SIZE, QR_CODE_SIZE, Bitmap.Config.ARGB_8888);
	        	// Copies every cell into the bitmap, with set modules black and the rest white,
	        	// which is 90,000 setPixel calls.
	        	for (int x = 0; x < QR_CODE_SIZE; x++) {
	        		for (int y = 0; y < QR_CODE_SIZE; y++) {
	        			qrCode.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
	        		}
	        	}
	        } catch(Exception e) {
	        	Log.e(TAG, "Error attempting to generate user's QR code: " + e.getMessage());
	        		
	        	// When the exception has no message the log line says little, so the stack trace
	        	// is printed as well.
	        	if(e.getMessage() == null) {
	        		e.printStackTrace();
	        	}
	        }
        }
        
        if(qrCode != null) {
        	myQrCode.setImageBitmap(qrCode);
        }
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Organization org = getApplicationManager().getSelectedOrg();
        if(org == null) {
        	return;
        }
        
        // onResume has its own null-org check and returns before this line, so btnScan is not
        // reached when no org is selected.
        btnScan.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
        
        // Runs on every resume, but does nothing unless a scan result was stored since the last
        // pause.
        checkScanResults();
	}
	
	
	@Override
	protected void onPause() {
		// Clearing both fields means a result is handled only on the resume right after it
		// arrives; a dialog still showing later finds lastScannedData null, so its positive button
		// does nothing.
		lastScannedContactName = null;
		lastScannedData = null;
		
		super.onPause();
	}
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null when the result does not belong to the integrator's
		// scan request, so other results are ignored.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanningResult != null) {
			Log.d(TAG, scanningResult.toString());
			String scanContent = scanningResult.getContents();
			if(scanContent != null) {
				
				// Trimmed so that surrounding whitespace does not upset the length and
				// hyphen-position checks in checkScanResults.
				lastScannedData  = scanContent.trim();
				
			}
		}
	}
	
	
	/**
	 * Sorts the stored scan text into one of three cases. A 36-character string with hyphens at
	 * indices 8, 13, 18 and 23 (the 8-4-4-4-12 layout) is taken as a contact key. Text starting
	 * with "http" is searched for such a key and, if none is found, offered for opening in a
	 * browser. Anything else is rejected with a toast.
	 */
	private void checkScanResults() {
		if(lastScannedData == null) {
			return;
		}
		
		// When offline this only shows a toast; handling goes on below.
		if(!getApplicationManager().isOnline()) {
			Toast.makeText(QRCodeActivity.this, R.string.QRCodeNoConnection, Toast.LENGTH_LONG).show();
		}
		
		// Is it a GUID?
		if(lastScannedData.length() == 36 && lastScannedData.charAt(8) == '-' && lastScannedData.charAt(13) == '-' && lastScannedData.charAt(18) == '-' && lastScannedData.charAt(23) == '-') {
			
			// Scanning the member's own key gives a message instead of a lookup.
			if(lastScannedData.equals(PreferencesManager.getSelfContactKey(this, getApplicationManager().getSelectedOrg().getTenantCode()))) {
				Toast.makeText(QRCodeActivity.this, R.string.QRCodeIsSelfMessage, Toast.LENGTH_LONG).show();
			} else {
				getProfile(lastScannedData);
			}
			
		// Is it a URL?
		} else if(lastScannedData.startsWith("http")) {
			
	    	// The key is assumed to begin 8 characters before a hyphen; each hyphen is tried in
	    	// turn until a GUID is found. For example, a hyphen at index 40 gives start 32, and the
	    	// text must be at least 68 long. If no hyphen yields a key, the browser prompt is shown
	    	// instead.
	    	int hyphenIdx = lastScannedData.indexOf("-");
	    	int startIdx = hyphenIdx - 8;
	    	String ContactKey = null;
	    	
	    	// Stops at the first hyphen that yields a key, or when indexOf returns -1 after the
	    	// last hyphen.
	    	while(ContactKey == null && hyphenIdx > -1) {
	    		startIdx = hyphenIdx - 8;
	    		// Keeps the 36-character window inside the string, so hyphens before index 8 or
	    		// too near the end are skipped.
	    		if(startIdx > -1 && lastScannedData.length() >= startIdx + 36) {
	    			String testContactKey = lastScannedData.substring(startIdx, startIdx + 36);
	    			
	    			// Is it a GUID?
	    			if(testContactKey.length() == 36 && testContactKey.charAt(8) == '-' && testContactKey.charAt(13) == '-' && testContactKey.charAt(18) == '-' && testContactKey.charAt(23) == '-') {
	    				ContactKey = testContactKey;
	    			}
	    		}
	    		// Searching from one past the current hyphen moves on to the next hyphen in the
	    		// text.
	    		hyphenIdx = lastScannedData.indexOf("-", hyphenIdx + 1);
	    	} 
	    	
	    	if(ContactKey != null) {
	    		
	    		if(ContactKey.equals(PreferencesManager.getSelfContactKey(this, getApplicationManager().getSelectedOrg().getTenantCode()))) {
					Toast.makeText(QRCodeActivity.this, R.string.QRCodeIsSelfMessage, Toast.LENGTH_LONG).show();
				} else {
					getProfile(ContactKey);
				}
	    		
	    	} else {
			
				final YesNoDialog yesNoDialog = YesNoDialog.newInstance(this, 
						0, 
						getString(R.string.QRCodeIsURLTitle), 
						getString(R.string.QRCodeIsURLMessage), 
						getString(R.string.QRCodeIsURLOKButtonText),
						getString(android.R.string.cancel));
	
				yesNoDialog.setYesNoDialogListener(new YesNoDialogListener() {
					@Override
					public void onPositiveActionSelected() {
						
						if(lastScannedData == null) {
							return;
						}
						// Opens the whole scanned text, not just a key, in whatever app handles
						// ACTION_VIEW for that URI.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lastScannedData));
		            	startActivity(browserIntent);
					}
					@Override
					public void onNegativeActionSelected() {
						YesNoDialog fragment = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
						if (fragment != null && fragment.getActivity() != null) {
			                // commitAllowingStateLoss lets the removal go ahead even after the
			                // activity's state has been saved.
			                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			            }
					}
				});
				// Shown under the tag YesNoDialog, which the negative action uses to find and
				// remove it.
				yesNoDialog.show(getSupportFragmentManager(), "YesNoDialog");
			}
			
		} else {
			// Reached when the text is neither a bare key nor starts with http.
			Toast.makeText(QRCodeActivity.this, R.string.QRCodeInvalid, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Starts the lookup chain on the thread pool executor, so it runs in parallel rather than on
	 * AsyncTask's serial default.
	 */
	private void getProfile(String contactKey) {
		GetProfileTask getProfileTask = new GetProfileTask(this);
		GetProfileTask.Args args = getProfileTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), contactKey);
		getProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}
	
	
	/**
	 * Compares each Person's id to the key with equals, one by one; a null list counts as not
	 * found.
	 */
	private boolean isInContactList(String contactKey) {
		if(cachedContacts == null) {
			return false;
		}
	
		for(Person p : cachedContacts) {
			if(p.getId().equals(contactKey)) {
				return true;
			}
		}
	
		return false;
	}
	
	
	/**
	 * Send a request to the user to be a friend
	 * @param contactKey The key of the user to send the request to
	 */
	private void sendContactRequest(String contactKey) {
		SendFriendRequestTask friendTask = new SendFriendRequestTask(this);
	   	SendFriendRequestTask.Args args = friendTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), contactKey);
	   	friendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Fetches the scanned member's profile JSON and, on success, passes the same tenant and key on
	 * to CheckContactsTask.
	 */
	public class GetProfileTask extends AsyncTask<GetProfileTask.Args, Void, NetworkResponse> {
		
		private Context context;
		
		private String tenantCode;
		private String contactKey;
		
		public class Args {
			public String tenantCode;
			public String contactKey;
			
			public Args(String tenantCode, String contactKey) {
				this.tenantCode = tenantCode;
				this.contactKey = contactKey;
			}
		}
		
		public GetProfileTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(context, R.string.QRCodeToastLookingUp, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			// Kept in fields because onPostExecute receives only the response, yet needs both
			// values to start CheckContactsTask.
			tenantCode = args.tenantCode;
			contactKey = args.contactKey;
			
			return NetworkManager.getInstance().getUserProfileJson(context, args.tenantCode, args.contactKey, false, false);
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
	    	
	    	if(response.success) {
	    		String result = (String)response.data;
	    		
	    		JSONObject jsonObject = null;
	    		try {
					jsonObject = new JSONObject(result);
	    		} catch(Exception ex) {
	    			// A parse failure is logged and the member is told the user could not be loaded.
	    			Log.e(TAG, "Error trying to parse JSON data: " + ex.getMessage());
	    			Toast.makeText(context, R.string.QRCodeUnableToLoadUser, Toast.LENGTH_LONG).show();
	    		}
	    		
	    		// jsonObject is still null after a parse failure, so the toast above is the only
	    		// result.
	    		if(jsonObject != null) {
	    			String displayName = jsonObject.optString("DisplayName");
					// optString returns an empty string for a missing key, so the fallback joins
					// first and last names with a space; with only FirstName present, the result
					// is that name followed by a space.
					if(displayName == null || displayName.length() == 0) {
						displayName = jsonObject.optString("FirstName") + " " + jsonObject.optString("LastName");
					}
					
					lastScannedContactName = displayName;
					
					CheckContactsTask contactsTask = new CheckContactsTask(context, contactKey);
				   	CheckContactsTask.Args args = contactsTask.new Args(tenantCode);
				   	contactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	    		}
	    		
	    	} else if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
				// An invalid-credentials failure, found by comparing the message to the login
				// string resource, sends the member to log in instead of showing an error.
				promptForLogin(QRCodeActivity.this);
			} else {
				Log.e(TAG, "GetProfileTask failed: " + response.message);
				Toast.makeText(context, R.string.QRCodeUnableToLoadUser, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Loads the member's contact list to decide whether the scanned key is already a contact; the
	 * key comes in through the constructor and the tenant through Args.
	 */
	public class CheckContactsTask extends AsyncTask<CheckContactsTask.Args, Void, NetworkResponse> {
		
		private Context context;
		private String contactKey;
		
		public class Args {
			public String tenantCode;
			
			public Args(String tenantCode) {
				this.tenantCode = tenantCode;
			}
		}
		
		public CheckContactsTask(Context context, String contactKey) {
			this.context = context;
			this.contactKey = contactKey;
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... arg0) {
			Args args = arg0[0];
			return NetworkManager.getInstance().getContacts(context, args.tenantCode, false, false);
		}
		
	   	/**
	   	 * Hides the warning from casting response.data to ArrayList<Person>; any exception while
	   	 * handling the list is caught below and reported as a load failure.
	   	 */
	   	@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(NetworkResponse response) {
	    	super.onPostExecute(response);
	    	
	    	if(response.success) {
		    	try {
			    	ArrayList<Person> contacts = (ArrayList<Person>)response.data;
			    	
			    	cachedContacts = contacts;
			    	
			    	if(isInContactList(contactKey)) {
			    		
						// The [Name] placeholder in the message is replaced with the name resolved
						// by GetProfileTask.
						final YesNoDialog yesNoDialog = YesNoDialog.newInstance(context,
								0, 
								getString(R.string.QRCodeIsAlreadyContactTitle), 
								getString(R.string.QRCodeIsAlreadyContactMessage).replace("[Name]", lastScannedContactName), 
								getString(R.string.QRCodeIsAlreadyContactOKButtonText),
								getString(android.R.string.cancel));
			
						yesNoDialog.setYesNoDialogListener(new YesNoDialogListener() {
							@Override
							public void onPositiveActionSelected() {
								if(lastScannedData == null) {
									return;
								}
			
								Intent intent = new Intent(QRCodeActivity.this, UserProfileActivity.class);
								// UserProfileActivity reads this ContactKey extra and passes it on
								// to its fragment.
								intent.putExtra("ContactKey", contactKey);
			            		startActivity(intent);
							}
							@Override
							public void onNegativeActionSelected() {
								YesNoDialog fragment = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
								if (fragment != null && fragment.getActivity() != null) {
					                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
					            }
							}
						});
						yesNoDialog.show(getSupportFragmentManager(), "YesNoDialog");
			    	} else {
			    		// Not in the list, so the request is sent without asking first.
			    		sendContactRequest(contactKey);
			    	}
			    	
		    	} catch(Exception e) {
		    		Log.e(TAG, "Unable to parse contacts list response: " + e.getMessage());
		    		Toast.makeText(context, R.string.QRCodeUnableToLoadUser, Toast.LENGTH_LONG).show();
		    		
		    		if(e.getMessage() == null) {
		    			e.printStackTrace();
		    		}
		    	}
	    	} else if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
	    		promptForLogin(QRCodeActivity.this);
			} else {
				Toast.makeText(context, R.string.QRCodeUnableToLoadUser, Toast.LENGTH_LONG).show();
				Log.e(TAG, "CheckContactsTask failed: " + response.message);
	    	}
		}
	}
	
	
	/**
	 * Sends the contact request and, on success, rewrites the help text under the scan button.
	 */
	public class SendFriendRequestTask extends AsyncTask<SendFriendRequestTask.Args, Void, NetworkResponse> {
		
		private Context context;
		
		protected class Args {
			public String tenantCode;
			public String contactKey;
			
			public Args(String tenantCode, String contactKey) {
				this.tenantCode = tenantCode;
				this.contactKey = contactKey;
			}
		}
		
		public SendFriendRequestTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(context, R.string.QRCodeToastSendingRequest, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			
			return NetworkManager.getInstance().sendFriendRequest(context, args.tenantCode, args.contactKey);
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
	    	
	    	if(response.success) {
	    		// Show requested state
				Toast.makeText(context, R.string.QRCodeToastRequestSent, Toast.LENGTH_SHORT).show();
				
				String message = null;
				// The text with the name is used only when a name was resolved; once onPause has
				// cleared it, the no-name text is used.
				if(lastScannedContactName != null && lastScannedContactName.length() > 0) {
					message = getString(R.string.QRCodeRequestSentHelpText).replace("[Name]", lastScannedContactName);
				} else {
					message = getString(R.string.QRCodeRequestSentNoNameHelpText);
				}
				
				scanButtonHelpText.setText(message);
				
	    	} else if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
				promptForLogin(QRCodeActivity.this);
			} else {
				// Any other failure is only logged, and the member sees no message.
				Log.e(TAG, "SendFriendRequestTask failed: " + response.message);
			}
		}
	}
}
