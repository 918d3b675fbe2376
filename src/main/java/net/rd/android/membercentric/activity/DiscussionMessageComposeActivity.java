/*
 * Lets the user write a discussion post in one of three modes: a new message to one discussion
 * named in the launching intent, a reply to an existing post, or a message to a discussion picked
 * from a spinner when the discussion key is absent or "all". onCreate reads the intent extras to
 * choose the mode and fills the header, subject and original-post button. The send menu item
 * checks the input, asks for confirmation and then calls sendMessage. Mentions picked on a lookup
 * screen return through onActivityResult as placeholders in the body, and the mentions map shared
 * with sendMessage turns each placeholder into its markup just before sending. The post runs in
 * SendMessageTask, which closes the screen on success.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.SpinnerItem;

public class DiscussionMessageComposeActivity extends BaseActivity {
	private static final String TAG = "MessageComposeActivity";
	/**
	 * Request code for the mention lookup screen; onActivityResult acts only on results carrying
	 * this code.
	 */
	private static final int MENTION_LOOKUP_REQUEST_CODE = 103;
	/**
	 * Communities whose discussion key equals this all-zero value are left out of the spinner.
	 */
	private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

	private Spinner spinner;
	/**
	 * Set only by populateSpinner, so it stays null when a specific discussion is targeted.
	 */
	private ArrayList<SpinnerItem> spinnerItems;
	
	private EditText etSubject;
	private EditText etBody;

	private Button mentionButton;
	private Button originalPostButton;
	
	private SimpleArrayMap mentions;

	/**
	 * Held so cancelTasks can cancel the send that is running.
	 */
	private SendMessageTask sendMessageTask;

	/**
	 * Formatted body of the post being replied to, handed to the web view when the original-post
	 * button is tapped.
	 */
	private String messageBody = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_compose_activity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			toolbar.setElevation(0);
		}
		setSupportActionBar(toolbar);

		Organization selectedOrg = getApplicationManager().getSelectedOrg();
		// With no selected organization the method stops here, before any view fields or listeners
		// are set.
		if (selectedOrg == null)
			return;
		
		setUpActionBar(getSupportActionBar(), getTitle().toString(), selectedOrg.getLongName(), selectedOrg.getMainColor(), true);

		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.composeHeader);
		headerLayout.setBackgroundColor(selectedOrg.getMainColor());

		TextView tvActionType = (TextView) findViewById(R.id.composeActionType);
		TextView tvActionTarget = (TextView) findViewById(R.id.composeActionTarget);
		spinner = (Spinner) findViewById(R.id.composeTargetSpinner);
		etSubject = (EditText) findViewById(R.id.composeSubject);
		etBody = (EditText) findViewById(R.id.composeText);
		
		mentionButton = (Button) findViewById(R.id.mentionLookupButton);
		originalPostButton = (Button) findViewById(R.id.originalPostButton);

		// MULTIPLY tints the button's existing background with the organization's highlight color
		// instead of replacing the background.
		mentionButton.getBackground().setColorFilter(selectedOrg.getHlColor(), PorterDuff.Mode.MULTIPLY);
		mentionButton.setTextColor(Color.WHITE);
		mentionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(DiscussionMessageComposeActivity.this, MentionLookupActivity.class);
				startActivityForResult(i, MENTION_LOOKUP_REQUEST_CODE);
			}
		});

		originalPostButton.getBackground().setColorFilter(selectedOrg.getHlColor(), PorterDuff.Mode.MULTIPLY);
		originalPostButton.setTextColor(Color.WHITE);
		
		String discussionThreadKey = getIntent().getStringExtra("ThreadKey");
		String discussionKey = getIntent().getStringExtra("DiscussionKey");
		// Index of the message within its thread, defaulting to 0; it is used with the thread key
		// to look up the original post.
		int idx = getIntent().getIntExtra("idx", 0);
		String toName = getIntent().getStringExtra("DiscussionName");
		String replyToDiscussionPostKey = getIntent().getStringExtra("DiscussionPostKey");
		String inReplyTo = getIntent().getStringExtra("Subject");
		String replyToName = getIntent().getStringExtra("AuthorName");
		
		Log.d(TAG, "Compose for all discussion; key = " + discussionKey);		
		// A concrete key other than "all" means the target discussion is fixed and the spinner is
		// not shown.
		if (discussionKey != null && !discussionKey.equals("all")) {
			if (replyToDiscussionPostKey == null) {
				// We're posting a message to a particular discussion
				tvActionType.setText(getString(R.string.ComposePostingAMessageTo));
				tvActionTarget.setText(toName);
				tvActionTarget.setVisibility(View.VISIBLE);
				originalPostButton.setVisibility(View.GONE);
			} else {
				// We're sending a reply message to a particular DiscussionPost
				// Now we might be replying to the Sender or the Discussion
				boolean replyToSender = getIntent().getBooleanExtra("ReplyToSender", false);
				// When the reply goes to the sender and the sender's name is known, the header
				// names the author. Otherwise it names the discussion.
				if (replyToSender && replyToName != null) {
					tvActionType.setText(getString(R.string.ComposeReplyingTo));
					tvActionTarget.setText(replyToName);
					tvActionTarget.setVisibility(View.VISIBLE);
				} else {
					tvActionType.setText(getString(R.string.ComposeReplyingTo));
					tvActionTarget.setText(toName);
					tvActionTarget.setVisibility(View.VISIBLE);
				}
				
				// Finds the same view as the etSubject field and writes the reply subject into it.
				EditText etSubject = (EditText) findViewById(R.id.composeSubject);
				// The check is case-sensitive. "Meeting" becomes "RE:Meeting" and "RE:Meeting"
				// stays as it is, while "Re:Meeting" becomes "RE:Re:Meeting".
				if (!inReplyTo.startsWith("RE:"))
					etSubject.setText("RE:" + inReplyTo);
				else
					etSubject.setText(inReplyTo);

				DiscussionMessage msg = getApplicationManager().getDiscussionMessage(discussionThreadKey, idx);
				// The original-post button is shown only when the message can be found by thread
				// key and index.
				if (msg != null) {
					originalPostButton.setVisibility(View.VISIBLE);
					messageBody = msg.getFormattedBody(selectedOrg.getMainColor());
					originalPostButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(DiscussionMessageComposeActivity.this, WebviewActivity.class);
							i.putExtra("Title", getString(R.string.OriginalPostActivityTitle));
							i.putExtra("Body", messageBody);
							startActivity(i);
						}
					});
				} else {
					originalPostButton.setVisibility(View.GONE);
				}
			}
		} else {
			// We're potentially posting to any or all discussions
			// so populate the spinner
			tvActionType.setText(getString(R.string.ComposePostingAMessageTo));
			tvActionTarget.setText(getString(R.string.DialogMessageLoadingCommunities));
			originalPostButton.setVisibility(View.GONE);
			// Builds the list before the default lookup below, since that loop reads spinnerItems.
			populateSpinner();
			
			// If we're posting to all, then look for a default
			// discussion to set in the spinner
			String defaultDiscussionKey = PreferencesManager.getDefaultDiscussion(this, selectedOrg.getTenantCode());
			// An empty preference skips the search. Otherwise the first item whose value matches
			// is selected, and with no match the spinner keeps its first item.
			if (defaultDiscussionKey.length() > 0) {
				for (int i = 0; i < spinnerItems.size(); i++) {
					if (spinnerItems.get(i).getValue().equals(defaultDiscussionKey)) {
						spinner.setSelection(i);
						break;
					}
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// OPTIONSITEM METHODS
	// //////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message_compose, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button goes through the same discard check as cancelling instead of closing at
		// once.
		if (item.getItemId() == android.R.id.home) {
			displayCancelConfirmation();
			return true;
		} else if (item.getItemId() == R.id.send) {
			String subject = etSubject.getText().toString();
			String body = etBody.getText().toString();

			// Checks run in a fixed order: body first, then subject, then the chosen community.
			// Only the first failure is reported.
			if (body == null || body.length() <= 0)
				Toast.makeText(this, getString(R.string.ErrorEnterAMessage),
						Toast.LENGTH_SHORT).show();
			else if (subject == null || subject.length() <= 0)
				Toast.makeText(this, getString(R.string.ErrorEnterASubject),
						Toast.LENGTH_SHORT).show();
			else {
				String discussionKey = getIntent().getStringExtra("DiscussionKey");
				// A community has to be chosen only when the intent names no single discussion; an
				// item with an empty value counts as no choice.
				if (discussionKey == null || discussionKey.equals("all")) {
					SpinnerItem spinnerItem = (SpinnerItem) spinner.getSelectedItem();
					String spinnerDiscussionKey = null;
					if (spinnerItem != null)
						spinnerDiscussionKey = spinnerItem.getValue();
					if (spinnerDiscussionKey == null || spinnerDiscussionKey.length() <= 0)
						Toast.makeText(this, getString(R.string.ErrorChooseACommunity),
								Toast.LENGTH_SHORT).show();
					else
						displaySendConfirmation();
				} else {
					displaySendConfirmation();
				}
			}
			// Returns true for every send attempt, even a failed check, so the item counts as
			// handled.
			return true;
		} 
		
		return super.onOptionsItemSelected(item);
	}

	// //////////////////////////////////////////////////////////////////////
	// HELPER METHODS
	// //////////////////////////////////////////////////////////////////////

	private void displaySendConfirmation() {
		YesNoDialog alert = YesNoDialog.newInstance(this, 0,
				getString(R.string.DialogMessageSendMessageConfirmationTitle),
				getString(R.string.DialogMessageSendMessageConfirmation),
				getString(android.R.string.yes),
				getString(android.R.string.no));
		alert.setYesNoDialogListener(new YesNoDialogListener() {
			@Override
			public void onPositiveActionSelected() {
				// Only a "yes" answer sends; a "no" answer leaves the draft untouched.
				sendMessage();
			}

			@Override
			public void onNegativeActionSelected() {
				
			}
		});
		alert.show(getSupportFragmentManager(), "YesNoDialog");
	}

	private void displayCancelConfirmation() {
		// With both fields empty there is nothing to lose, so the screen closes without asking.
		if (etSubject.getText().length() == 0
				&& etBody.getText().length() == 0) {
			finish();
		} else {
			YesNoDialog alert = YesNoDialog.newInstance(this, 0, getString(R.string.DialogCancelConfirmationTitle),
					getString(R.string.DialogCancelConfirmationMessage),
					getString(android.R.string.yes),
					getString(android.R.string.no));
			alert.setYesNoDialogListener(new YesNoDialogListener() {
				@Override
				public void onPositiveActionSelected() {
					// Make sure we dismiss the dialog (if we can)
					try {
						// Looks up the shown dialog by the tag given at show time, so both answers
						// remove it before the screen finishes or stays open.
						YesNoDialog yesNoDialog = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
						if (yesNoDialog != null)
							yesNoDialog.dismiss();
					} catch (Exception ex) {
						Log.w(TAG, "Could not close dialog fragment");
						// Intentionally swallowing this exception
					}
					finish();
				}

				@Override
				public void onNegativeActionSelected() {
					// Make sure we dismiss the dialog (if we can)
					try {
						YesNoDialog yesNoDialog = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
						if (yesNoDialog != null)
							yesNoDialog.dismiss();
					} catch (Exception ex) {
						Log.w(TAG, "Could not close dialog fragment");
						// Intentionally swallowing this exception
					}
				}
			});
			alert.show(getSupportFragmentManager(), "YesNoDialog");
		}
	}

	private void sendMessage() {
		// Get the text from the 2 main controls
		EditText subject = (EditText) findViewById(R.id.composeSubject);
		EditText text = (EditText) findViewById(R.id.composeText);
		String m1 = subject.getText().toString();
		String m2 = text.getText().toString();
		
		// See if there are any mentions to convert
		if (mentions != null) {
			// String.replace swaps every copy of each placeholder in the body. The subject is sent
			// without conversion.
			for (int i = 0; i < mentions.size(); i++) {
				String markupKey = (String)mentions.keyAt(i);
				m2 = m2.replace(markupKey, (String)mentions.get(markupKey));
			}
		}

		// Get the extra parameters
		String discussionKey = getIntent().getStringExtra("DiscussionKey");
		String inReplyToDiscussionPostKey = getIntent().getStringExtra("DiscussionPostKey");
		Organization selectedOrg = getApplicationManager().getSelectedOrg();

		// A non-empty spinner value overrides the intent's discussion key. If there is no selected
		// item, the exception is absorbed and the intent key is kept.
		try {
			// Check the spinner for a different discussion key
			SpinnerItem spinnerItem = (SpinnerItem) spinner.getSelectedItem();
			String spinnerDiscussionKey = spinnerItem.getValue();
			if (spinnerDiscussionKey != null && spinnerDiscussionKey.length() > 0)
				discussionKey = spinnerDiscussionKey;
		} catch (Exception ex) {
			// Intentionally swallow this exception
		}
		
		sendMessageTask = new SendMessageTask(this);
		// Args is an inner class of the task, so it is created through the task instance.
		SendMessageTask.Args args = sendMessageTask.new Args(selectedOrg.getTenantCode(), 
																		m1, m2, 
																		discussionKey, 
																		inReplyToDiscussionPostKey, 
																		getIntent().getBooleanExtra("ReplyToSender", false));
		// Runs on the thread pool executor rather than the default serial executor used by
		// execute.
		sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);		
	}

	// //////////////////////////////////////////////////////////////////////
	// SPINNER METHODS
	// //////////////////////////////////////////////////////////////////////

	private void populateSpinner() {
		spinnerItems = new ArrayList<SpinnerItem>();
		// Keeps only communities that have a real discussion key. Each item shows the discussion
		// name and carries its key as the value.
		for (Community c : getApplicationManager().getMyCommunities()) {
			// Ignore this if there is no discussion key or an empty guid
			if (c.getDiscussionKey() != null
					&& c.getDiscussionKey().length() > 0
					&& !c.getDiscussionKey().equals(EMPTY_GUID))			
				spinnerItems.add(new SpinnerItem(c.getDiscussionName(), c.getDiscussionKey()));
		}
		ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this, R.layout.spinner_item, spinnerItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		TextView tvActionTarget = (TextView) findViewById(R.id.composeActionTarget);
		// The spinner takes the place of the target label in the header.
		tvActionTarget.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);		
	}

	// //////////////////////////////////////////////////////////////////////
	// ACTIVITYRESULT METHODS
	// //////////////////////////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MENTION_LOOKUP_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				String userName = data.getStringExtra("ContactName");
				String mentionMarkup = data.getStringExtra("MentionMarkup");
				// A mention is used only when it has a non-empty contact name and some markup.
				if (userName != null && userName.length() > 0 && mentionMarkup != null) {
					if (mentions == null)
						mentions = new SimpleArrayMap();
					
					// The placeholder is built from the name. For "Ann", if {@Ann} already holds
					// different markup, the loop tries {@Ann(1)}, {@Ann(2)} and so on. It takes
					// the first slot that is free or already holds the same markup, so picking the
					// same person again reuses that placeholder.
					String markupKey = "{@" + userName + "}";
					String mapValue = (String) mentions.get(markupKey);
					if (mapValue == null) {
						// Don't have a markup key so add it
						mentions.put(markupKey, mentionMarkup);
					} else {
						// Do we have the same value?  If so, then we don't need to do anything
						if (!mapValue.equals(mentionMarkup)) {
							int cnt = 1;
							boolean gotSpot = false;
							while (!gotSpot) {
								markupKey = "{@" + userName + "(" + cnt + ")}";
								mapValue = (String) mentions.get(markupKey);
								if (mapValue == null || mentionMarkup.equals(mapValue)) {
									mentions.put(markupKey, mentionMarkup);
									gotSpot = true;
								} else {
									cnt++;
								}
							}							
						}
					}

					// Put the markup text into the body
					etBody.clearFocus();
					// Inserts the placeholder at the cursor position of the body.
					etBody.getText().insert(etBody.getSelectionStart(), markupKey);
					etBody.requestFocus();
					
					// Force the keyboard back up now
					etBody.postDelayed(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(etBody, 0);
						}
					}, 200);
				}
			}
			break;
		default:
			break;
		}
	}
	
	// //////////////////////////////////////////////////////////////////////
	// MISCELLANEOUS OVERRIDES
	// //////////////////////////////////////////////////////////////////////

	private class SendMessageTask extends AsyncTask<SendMessageTask.Args, Void, NetworkResponse> {
		/**
		 * Context passed to the network call; it is set by the constructor.
		 */
		private Context context;
		
		@Override
		protected NetworkResponse doInBackground(Args... args) {
			// Only the first argument is used; sendMessage always passes exactly one.
			Args thisArgs = args[0];
			return NetworkManager.getInstance().postDiscussionMessage(context, thisArgs.tenantCode, 
																						thisArgs.subject, 
																						thisArgs.body, 
																						thisArgs.discussionKey, 
																						thisArgs.inReplyToDiscussionPostKey, 
																						thisArgs.replyToSenderOnly);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown under a tag so onPostExecute and onCancelled can find it again to remove it.
			LoadingDialog.newInstance(getString(R.string.DialogMessageSendingMessage)).show(getSupportFragmentManager(), "LoadingDialog");			
		}
		
		@Override
		protected void onPostExecute(NetworkResponse result) {
			super.onPostExecute(result);
			
			// Make sure we dismiss the dialog (if we can)
			LoadingDialog alert = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (alert != null && alert.getActivity() != null) {
				// commitAllowingStateLoss lets the removal go through even after the activity's
				// state has been saved. The activity check skips a dialog that is no longer
				// attached.
				getSupportFragmentManager().beginTransaction().remove(alert).commitAllowingStateLoss();
			}
			
			// On success the discussion list is flagged for refresh and the screen closes. A
			// failure whose message matches the invalid-credentials string prompts for login, and
			// any other failure shows a toast and keeps the draft.
			if (result.success) {
				getApplicationManager().setRefreshDiscussionList(true);
				finish();
			} else if (!result.success && result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
				promptForLogin(DiscussionMessageComposeActivity.this);
			} else {
				Toast.makeText(DiscussionMessageComposeActivity.this, getString(R.string.ErrorUnableToSendMessage), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled(NetworkResponse result) {
			super.onCancelled(result);
			// A send already made when the screen paused is reported as onPostExecute does; one
			// cancelled before it began has no response, and only the dialog is removed.
			if (result != null) {
				onPostExecute(result);
				return;
			}
			LoadingDialog alert = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (alert != null && alert.getActivity() != null) {
				getSupportFragmentManager().beginTransaction().remove(alert).commitAllowingStateLoss();
			}
		}
		
		public SendMessageTask(Context c) {
			context = c;
		}
		
		public class Args {
			public String tenantCode;
			public String subject;
			public String body;
			public String discussionKey;
			public String inReplyToDiscussionPostKey;
			/**
			 * Read from the intent's "ReplyToSender" extra, which defaults to false.
			 */
			public Boolean replyToSenderOnly;
			public Args(String tenantCode, String subject, String body, 
										String discussionKey, String inReplyToDiscussionPostKey, 
										Boolean replyToSenderOnly) {
				this.tenantCode = tenantCode;
				this.subject = subject;
				this.body = body;
				this.discussionKey = discussionKey;
				this.inReplyToDiscussionPostKey = inReplyToDiscussionPostKey;
				this.replyToSenderOnly = replyToSenderOnly;
			}
		}
	}

	@Override
	protected void cancelTasks() {
		if (sendMessageTask != null) {
			// Cancels with interruption allowed and drops the reference before the superclass does
			// its own cancelling.
			sendMessageTask.cancel(true);
			sendMessageTask = null;
		}
		super.cancelTasks();
	}
}
