package net.rd.android.membercentric.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.LoaderActivity;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Constants;
import net.rd.android.membercentric.room.DashboardWidgetItem;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.util.PicassoHttp;

/**
 * The home-screen dashboard widget: the organization logo (cell 1) and the four tiles chosen in
 * DashboardWidgetSettingsActivity (cells 2 to 5), each opening LoaderActivity on its menu item.
 * Every widget is redrawn on the system's update and on the "UPDATE" broadcast that
 * ApplicationManager.updateDashboardWidget sends.
 */
public class DashboardWidgetProvider extends AppWidgetProvider {
	/**
	 * Below this minimum width (dp) the tiles show their icons without labels.
	 */
	private static final int LABELS_MIN_WIDTH_DP = 300;

	private static final int[] CELLS = { R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5 };
	private static final int[] ICONS = { R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5 };
	private static final int[] LABELS = { R.id.label2, R.id.label3, R.id.label4, R.id.label5 };
	private static final int[] BADGES = { R.id.badge2, R.id.badge3, R.id.badge4, R.id.badge5 };

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("UPDATE".equals(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DashboardWidgetProvider.class));
			onUpdate(context, appWidgetManager, appWidgetIds);
		}
		else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			int width = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, width, appWidgetId));
		}
	}

	/**
	 * A widget without a tenant shows nothing; one whose tenant is not signed in shows only the
	 * logo. The tiles start hidden in the layout.
	 */
	public static RemoteViews buildRemoteViews(Context context, int minWidthDp, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dashboard);

		String tenantCode = PreferencesManager.getTenantCodeForWidget(context, appWidgetId);
		if (TextUtils.isEmpty(tenantCode)) {
			return views;
		}

		views.setOnClickPendingIntent(R.id.cell1, openIntent(context, appWidgetId, 0, tenantCode, null));

		if (PreferencesManager.getCredentials(context, tenantCode).isValid()) {
			setTiles(context, views, minWidthDp, appWidgetId, tenantCode);
		}

		// Last, because Picasso sends these views to the widget as soon as the logo is at hand.
		MyOrg org = ApplicationManager.getInstance().getUserDataDb().myOrgDao().get(tenantCode);
		if (org != null && !TextUtils.isEmpty(org.getLogoUrl())) {
			PicassoHttp.getInstance(context)
					.load(org.getLogoUrl())
					.into(views, R.id.orgLogo, new int[] { appWidgetId });
		}

		return views;
	}

	private static void setTiles(Context context, RemoteViews views, int minWidthDp, int appWidgetId, String tenantCode) {
		List<DashboardWidgetItem> items = ApplicationManager.getInstance().getUserDataDb().dashboardWidgetItemDao().getItems(tenantCode);
		if (items == null) {
			return;
		}

		boolean showLabels = minWidthDp >= LABELS_MIN_WIDTH_DP;
		for (int i = 0; i < CELLS.length && i < items.size(); i++) {
			DashboardWidgetItem item = items.get(i);

			// The inbox badge is the item's own count (kept equal to the unread count); discussions
			// and announcements use the badge counts that push messages raise and their screens clear.
			int icon;
			int label;
			String selectedItem;
			int badge = item.badgeCount;
			switch (item.itemType) {
				case Constants.DASHBOARD_WIDGET_ITEM_INBOX:
					icon = R.drawable.nav_inbox;
					label = R.string.MainMenuInboxLabel;
					selectedItem = Constants.MAIN_MENU_ITEM_INBOX;
					break;
				case Constants.DASHBOARD_WIDGET_ITEM_DISCUSSIONS:
					icon = R.drawable.nav_chat;
					label = R.string.MainMenuDiscussionsLabel;
					selectedItem = Constants.MAIN_MENU_ITEM_DISCUSSIONS;
					badge = PreferencesManager.getBadgeCount(context, tenantCode, Constants.BADGE_TYPE_DISCUSSION);
					break;
				case Constants.DASHBOARD_WIDGET_ITEM_ANNOUNCEMENTS:
					icon = R.drawable.nav_megaphone;
					label = R.string.MainMenuAnnouncementsLabel;
					selectedItem = Constants.MAIN_MENU_ITEM_ANNOUNCEMENTS;
					badge = PreferencesManager.getBadgeCount(context, tenantCode, Constants.BADGE_TYPE_ANNOUNCEMENT);
					break;
				case Constants.DASHBOARD_WIDGET_ITEM_PEOPLE:
					icon = R.drawable.nav_users2;
					label = R.string.MainMenuPeopleLabel;
					selectedItem = Constants.MAIN_MENU_ITEM_PEOPLE;
					break;
				default:
					continue;
			}

			views.setViewVisibility(CELLS[i], View.VISIBLE);
			views.setImageViewResource(ICONS[i], icon);
			views.setTextViewText(LABELS[i], context.getString(label));
			views.setViewVisibility(LABELS[i], showLabels ? View.VISIBLE : View.GONE);
			views.setTextViewText(BADGES[i], String.valueOf(badge));
			views.setViewVisibility(BADGES[i], badge > 0 ? View.VISIBLE : View.GONE);
			views.setOnClickPendingIntent(CELLS[i], openIntent(context, appWidgetId, i + 1, tenantCode, selectedItem));
		}
	}

	/**
	 * Widget ids start at 1, so the request codes (5 per widget) never meet the notification ids
	 * 0 to 3 that GCMIntentService uses for the same activity.
	 */
	private static PendingIntent openIntent(Context context, int appWidgetId, int cell, String tenantCode, String selectedItem) {
		Intent intent = new Intent(context, LoaderActivity.class);
		intent.putExtra(Constants.INTENT_EXTRA_TENANT_CODE, tenantCode);
		if (selectedItem != null) {
			intent.putExtra(Constants.INTENT_EXTRA_SELECTED_ITEM, selectedItem);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return PendingIntent.getActivity(context, appWidgetId * 5 + cell, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
