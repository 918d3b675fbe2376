/*
 * Lets the user write an inbox message, either as a reply (a non-empty MessageKey extra) or as a
 * new message to a contact that comes from the intent or from a person picker. onCreate fills the
 * colored header, subject and body from intent extras, and contactKey is the shared recipient
 * state that onActivityResult can replace. The send menu item checks the body, then the subject,
 * then the recipient, and asks for confirmation in a YesNoDialog. sendMessage then starts
 * SendMessageTask, which shows a loading dialog and calls NetworkManager.sendInboxMessage off the
 * main thread. On success it toasts and finishes; on rejected credentials it prompts for login.
 * onPause cancels any running send through cancelTasks.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Organization;

public class InboxMessageComposeActivity extends BaseActivity {

	private static final String TAG = "InboxCompAct";

	/**
	 * Request code that onActivityResult checks so that only the person picker's result updates
	 * the recipient.
	 */
	private static final int PICKER_REQUEST_CODE = 101;

	/**
	 * The send in flight, kept so cancelTasks can cancel it; null before the first send and after
	 * a cancel.
	 */
	private SendMessageTask sendMessageTask;

	/**
	 * A non-empty messageKey selects reply mode; contactKey is the recipient of a new message and
	 * is sent along with messageKey in either mode.
	 */
	private String messageKey = null;
	private String contactKey = null;
	private Button chooseRecipient;
	private TextView actionType;
	private TextView actionTarget;
	private EditText etSubject;
	private EditText etBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_message_compose_activity);

		// Apply Toolbar
		Toolbar myToolbar =  (Toolbar)findViewById(R.id.toolbar);
		// View.setElevation exists only from API 21; setting it to 0 removes the toolbar shadow
		// above the header, which is filled with the same org color.
		if (Build.VERSION.SDK_INT >= 21) {
			myToolbar.setElevation(0);
		}
		setSupportActionBar(myToolbar);

		Organization org = getApplicationManager().getSelectedOrg();
		// With no selected organization the method returns before any view is looked up or any
		// extra is read.
		if (org == null) return;
		setUpActionBar(getSupportActionBar(), getTitle().toString(), org.getLongName(), org.getMainColor(), true);

		LinearLayout header = (LinearLayout)findViewById(R.id.composeHeader);
		header.setBackgroundColor(org.getMainColor());

		chooseRecipient = (Button)findViewById(R.id.composeChooseRecipient);
		chooseRecipient.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker reports its choice through onActivityResult under
				// PICKER_REQUEST_CODE, with ContactKey and ContactName extras.
				Intent intent = new Intent(InboxMessageComposeActivity.this, PersonPickerActivity.class);
				intent.putExtra("PickerMode", true);
				intent.putExtra("TaskType", "SendDirectMessage");
				startActivityForResult(intent, PICKER_REQUEST_CODE);
			}
		});
		actionType = (TextView)findViewById(R.id.composeActionType);
		actionTarget = (TextView)findViewById(R.id.composeActionTarget);
		etSubject = (EditText)findViewById(R.id.composeSubject);
		etBody = (EditText)findViewById(R.id.composeText);

		// Are we replying or starting a new discussion?
		messageKey = getIntent().getStringExtra("MessageKey");
		contactKey = getIntent().getStringExtra("ContactKey");
		String contactName = getIntent().getStringExtra("RecipientName");
		String subject = getIntent().getStringExtra("Subject");
		// Reads the same extra as subject; only the new-message branch uses it, and there it may
		// be null.
		String prevSubject = getIntent().getStringExtra("Subject");
		String composeBody = getIntent().getStringExtra("Body");

		// An empty MessageKey counts as no MessageKey, so "" opens a new message rather than a
		// reply.
		if (messageKey != null && messageKey.length() > 0) {
			// We are replying to a message - fill in name
			actionType.setText(getString(R.string.ComposeReplyingTo));
			actionTarget.setText(contactName);
			actionTarget.setVisibility(View.VISIBLE);
			// A reply's recipient is fixed by the original message, so the picker button is
			// hidden.
			chooseRecipient.setVisibility(View.GONE);

			// The prefix check is case-sensitive: "Dues" becomes "RE: Dues", "RE: Dues" stays as
			// is, and "Re: Dues" becomes "RE: Re: Dues".
			if (!subject.startsWith("RE: ")) {
				etSubject.setText("RE: " + subject);
			} else {
				etSubject.setText(subject);
			}

			if (composeBody != null) {
				etBody.setText(composeBody);
			}
		} else {
			// We are starting a new message. Are we targeting anyone?
			actionType.setText(getString(R.string.ComposeSendingAMessageTo));
			chooseRecipient.setVisibility(View.VISIBLE);

			// A contact key without a name switches to the generic heading and hides the target;
			// with no key the target stays hidden until the picker returns one.
			if (contactKey != null && contactKey.length() > 0) {
				if (contactName != null && contactName.length() > 0) {
					actionTarget.setText(contactName);
					actionTarget.setVisibility(View.VISIBLE);
				} else {
					actionType.setText(getString(R.string.ComposeSendingAMessage));
					actionTarget.setVisibility(View.GONE);
				}
			} else {
				actionTarget.setVisibility(View.GONE);
			}

			if (prevSubject != null) {
				etSubject.setText(prevSubject);
			}
			if (composeBody != null) {
				etBody.setText(composeBody);
			}
		}
	}

	/**
	 * onPause
	 */
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause()");
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, which reports a send
		// interrupted by pausing.
		cancelTasks();
		super.onPause();
	}

	/**
	 * Yes removes the dialog, found by the tag used in show, and then sends; No only removes it.
	 * commitAllowingStateLoss lets the removal go through even after the activity state has been
	 * saved.
	 */
	private void displaySendConfirmation() {
		YesNoDialog dialog = YesNoDialog.newInstance(
				this,
				0,
				getString(R.string.DialogMessageSendMessageConfirmationTitle),
				getString(R.string.DialogMessageSendMessageConfirmation),
				getString(android.R.string.yes),
				getString(android.R.string.no)
		);
		dialog.setYesNoDialogListener(new YesNoDialogListener() {
			@Override
			public void onPositiveActionSelected() {
				YesNoDialog fragment =  (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if (fragment != null && fragment.getActivity() != null) {
					getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
				}
				sendMessage();
			}

			@Override
			public void onNegativeActionSelected() {
				YesNoDialog fragment =  (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if (fragment != null && fragment.getActivity() != null) {
					getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
				}
			}
		});

		dialog.show(getSupportFragmentManager(), "YesNoDialog");
	}

	private void displayCancelConfirmation() {
		// If both fields are empty the screen closes without asking; text in either field brings
		// up the discard prompt.
		if (etSubject.getText().length() == 0 && etBody.getText().length() == 0) {
			finish();
		} else {
			YesNoDialog dialog = YesNoDialog.newInstance(
					this,
					0,
					getString(R.string.DialogCancelConfirmationTitle),
					getString(R.string.DialogCancelConfirmationMessage),
					getString(android.R.string.yes),
					getString(android.R.string.no)
			);
			dialog.setYesNoDialogListener(new YesNoDialogListener() {
				@Override
				public void onPositiveActionSelected() {
					// A failure to dismiss is only logged, so finish still runs and the screen
					// closes anyway.
					try {
						final YesNoDialog fragment = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
						if (fragment != null) {
							fragment.dismiss();
						}
					} catch (Exception e) {
						Log.w(TAG, "Could not close dialog fragment");
					}
					finish();
				}

				@Override
				public void onNegativeActionSelected() {
					try {
						final YesNoDialog fragment = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
						if (fragment != null) {
							fragment.dismiss();
						}
					} catch (Exception e) {
						Log.w(TAG, "Could not close dialog fragment");
					}
				}
			});

			dialog.show(getSupportFragmentManager(), "YesNoDialog");
		}
	}

	/**
	 * Reads the current field text and the org's tenant code at send time. THREAD_POOL_EXECUTOR
	 * keeps the send from queuing behind other AsyncTasks on the default serial executor.
	 */
	private void sendMessage() {
		String subject = etSubject.getText().toString();
		String message = etBody.getText().toString();
		Organization org = getApplicationManager().getSelectedOrg();

		sendMessageTask = new SendMessageTask(this);
		// Args is an inner class of SendMessageTask, so it has to be built from a task instance
		// with this qualified new.
		SendMessageTask.Args arguments = sendMessageTask.new Args(
				org.getTenantCode(),
				subject,
				message,
				contactKey,
				messageKey
		);
		sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arguments);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message_compose, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Cancel Button
			displayCancelConfirmation();
			return true;
		} else if (item.getItemId() == R.id.send) {
			String subject = etSubject.getText().toString();
			String body = etBody.getText().toString();

			// The body is checked before the subject, so with both empty only the missing-message
			// toast appears.
			if (body == null || body.length() <= 0) {
				Toast.makeText(this, getString(R.string.ErrorEnterAMessage), Toast.LENGTH_SHORT).show();
			} else if (subject == null || subject.length() <= 0) {
				Toast.makeText(this, getString(R.string.ErrorEnterASubject), Toast.LENGTH_SHORT).show();
			} else {
				// messageKey is read again from the intent, and a reply needs no contactKey; a new
				// message without a picked or passed contact gets the choose-recipient toast.
				messageKey = getIntent().getStringExtra("MessageKey");
				if (messageKey != null && messageKey.length() > 0) {
					// Send Reply Confirmation
					displaySendConfirmation();
				} else if (contactKey != null && contactKey.length() > 0) {
					displaySendConfirmation();
				} else {
					// No Contact Selected - Error
					Toast.makeText(this, getString(R.string.ErrorChooseARecipient), Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or another request code changes nothing, and an empty key keeps the
		// previous recipient.
		if (requestCode == PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
			String newContactKey = data.getStringExtra("ContactKey");
			if (newContactKey != null && newContactKey.length() > 0) {
				contactKey = newContactKey;
				String newContactName = data.getStringExtra("ContactName");
				actionTarget.setText(newContactName);
				actionTarget.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Cancel Tasks
	 */
	@Override
	protected void cancelTasks() {
		// cancel(true) may interrupt the background thread; clearing the field lets the next send
		// start a new task. The base class then cancels its own tasks.
		if (sendMessageTask != null) {
			sendMessageTask.cancel(true);
			sendMessageTask = null;
		}
		super.cancelTasks();
	}

	private class SendMessageTask extends AsyncTask<SendMessageTask.Args, Void, NetworkResponse> {

		/**
		 * Passed to NetworkManager for the network call.
		 */
		private Context context;

		public SendMessageTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown under the tag "LoadingDialog", which onPostExecute and onCancelled use to find
			// and remove it.
			LoadingDialog.newInstance(getString(R.string.DialogMessageSendingMessage)).show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected NetworkResponse doInBackground(Args... params) {
			// Only the first Args is read; sendMessage always passes exactly one.
			Args arguments = params[0];
			return NetworkManager.getInstance().sendInboxMessage(
					context,
					arguments.tenantCode,
					arguments.subject,
					arguments.body,
					arguments.contactKey,
					arguments.messageKey
			);
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			LoadingDialog fragment;

			fragment = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (fragment != null && fragment.getActivity() != null) {
				getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			}

			if (response.success) {
				// go back
				Toast.makeText(InboxMessageComposeActivity.this, R.string.ComposeMessageToastSent, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// A rejected login is recognized by comparing the server message with the
				// localized invalid-credentials string; any other failure shows a long error toast
				// and leaves the draft in place.
				if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
					promptForLogin(InboxMessageComposeActivity.this);
				} else {
					Toast.makeText(InboxMessageComposeActivity.this, getString(R.string.ErrorUnableToSendMessage), Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected void onCancelled(NetworkResponse response) {
			super.onCancelled(response);
			// A send already made when the screen paused is reported as onPostExecute does; one
			// cancelled before it began has no response, and only the dialog is removed.
			if (response != null) {
				// Delegating means a successful send is still toasted and the screen finished even
				// after a pause.
				onPostExecute(response);
				return;
			}
			LoadingDialog fragment = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (fragment != null && fragment.getActivity() != null) {
				getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
		}

		/**
		 * Holds the five values passed to sendInboxMessage; contactKey or messageKey may be null
		 * depending on the mode.
		 */
		public class Args {
			public String tenantCode, subject, body, contactKey, messageKey;

			public Args(String tenantCode, String subject, String body, String contactKey, String messageKey) {
				this.tenantCode = tenantCode;
				this.subject = subject;
				this.body = body;
				this.contactKey = contactKey;
				this.messageKey = messageKey;
			}
		}
	}
}
