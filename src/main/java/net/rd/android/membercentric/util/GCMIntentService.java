package net.rd.android.membercentric.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.LoaderActivity;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Constants;
import net.rd.android.membercentric.room.MyOrg;

/**
 * Push notifications.
 * <p>
 * Started plainly (ApplicationManager.onCreate, NetworkManager.getDeviceToken), it gets this
 * installation's token from the push service and stores it under "GCMRegistrationID" in the
 * "Preferences" file. MainActivity registers the stored token with the push gateway each time it
 * opens (ApplicationManager.registerForPush); a token that is new while an org is already selected
 * is registered here.
 * <p>
 * Started with the action "com.google.android.c2dm.intent.RECEIVE", it shows a received message.
 * The message's extras:
 * <ul>
 * <li>"tenantCode": the organization the message is about (required)</li>
 * <li>"type": "Discussion", "Inbox" or "Announcement" (Constants.BADGE_TYPE_*); any other type is
 * shown without opening a particular screen</li>
 * <li>"message": the text to show (required)</li>
 * </ul>
 * The notification is posted under the type's id (Constants.NOTIFICATION_TYPE_*, which the screens
 * cancel), the type's badge count is raised by one (the unread count for the inbox) and the
 * dashboard widget is redrawn. Tapping it opens LoaderActivity with "GCMTenantCode" and
 * "SelectedItem".
 */
public class GCMIntentService extends IntentService {
	private static final String TAG = "GCMIntentService";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_TENANT_CODE = "tenantCode";
	private static final String EXTRA_TYPE = "type";
	private static final String EXTRA_MESSAGE = "message";
	private static final String CHANNEL_ID = "push";

	public GCMIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			showMessage(intent.getExtras());
		}
		else {
			register();
		}
	}

	private void register() {
		try {
			String token = InstanceID.getInstance(this).getToken(Constants.SENDER_ID, "GCM");

			SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_FILE, 0);
			if (!token.equals(prefs.getString(Constants.GCM_REGISTRATION_ID, ""))) {
				prefs.edit().putString(Constants.GCM_REGISTRATION_ID, token).apply();
				Log.v(TAG, "Stored push registration token");

				// With no org selected yet, MainActivity registers the token when it opens.
				ApplicationManager applicationManager = ApplicationManager.getInstance();
				if (applicationManager.getSelectedOrg() != null) {
					applicationManager.registerForPush();
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "Failed to get push registration token: " + ex.getMessage());
		}
	}

	private void showMessage(Bundle extras) {
		if (extras == null) {
			Log.w(TAG, "Received push message without data");
			return;
		}

		final String tenantCode = extras.getString(EXTRA_TENANT_CODE);
		final String type = extras.getString(EXTRA_TYPE);
		final String message = extras.getString(EXTRA_MESSAGE);
		if (TextUtils.isEmpty(tenantCode) || TextUtils.isEmpty(message)) {
			Log.w(TAG, "Received push message without tenant code or text");
			return;
		}

		int notificationId;
		String selectedItem;
		int icon;
		if (Constants.BADGE_TYPE_DISCUSSION.equals(type)) {
			notificationId = Constants.NOTIFICATION_TYPE_DISCUSSION;
			selectedItem = Constants.MAIN_MENU_ITEM_DISCUSSIONS;
			icon = R.drawable.nav_chat;
			PreferencesManager.setBadgeCount(this, tenantCode, type, PreferencesManager.getBadgeCount(this, tenantCode, type) + 1);
		}
		else if (Constants.BADGE_TYPE_INBOX.equals(type)) {
			notificationId = Constants.NOTIFICATION_TYPE_INBOX;
			selectedItem = Constants.MAIN_MENU_ITEM_INBOX;
			icon = R.drawable.nav_inbox;
			PreferencesManager.setUnreadMessageCount(this, tenantCode, PreferencesManager.getUnreadMessageCount(this, tenantCode) + 1);
		}
		else if (Constants.BADGE_TYPE_ANNOUNCEMENT.equals(type)) {
			notificationId = Constants.NOTIFICATION_TYPE_ANNOUNCEMENT;
			selectedItem = Constants.MAIN_MENU_ITEM_ANNOUNCEMENTS;
			icon = R.drawable.nav_megaphone;
			PreferencesManager.setBadgeCount(this, tenantCode, type, PreferencesManager.getBadgeCount(this, tenantCode, type) + 1);
		}
		else {
			notificationId = Constants.NOTIFICATION_TYPE_UNKNOWN;
			selectedItem = null;
			icon = R.drawable.nav_megaphone;
		}

		ApplicationManager applicationManager = ApplicationManager.getInstance();
		MyOrg org = applicationManager.getUserDataDb().myOrgDao().get(tenantCode);
		String title = org != null ? org.getLongName() : getString(R.string.app_name);

		Intent intent = new Intent(this, LoaderActivity.class);
		intent.putExtra(Constants.INTENT_EXTRA_GCM_TENANT_CODE, tenantCode);
		if (selectedItem != null) {
			intent.putExtra(Constants.INTENT_EXTRA_SELECTED_ITEM, selectedItem);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The request code is the notification id (0 to 3), so each type keeps its own extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.PushNotificationChannelName), NotificationManager.IMPORTANCE_DEFAULT));
		}

		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		notificationManager.notify(notificationId, notification);

		applicationManager.updateDashboardWidget();
	}
}
