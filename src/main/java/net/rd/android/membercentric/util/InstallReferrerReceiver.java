package net.rd.android.membercentric.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Constants;

/**
 * Receives the store's "com.android.vending.INSTALL_REFERRER" broadcast after an install. The raw
 * "referrer" extra (e.g. "utm_source=x&utm_content=tc_abc") is stored, and the screens listening
 * for RD_MemberCentric_InstallReferrerUpdated (LoaderActivity, OrgSearchActivity) are told to
 * read it.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	private static final String TAG = "InstallReferrerReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Log.i(TAG, "Install referrer received: " + referrer);
		PreferencesManager.setInstallReferrer(context, referrer);
		context.sendBroadcast(new Intent(Constants.INTENT_FILTER_INSTALL_REFERRER_UPDATED));
	}
}
