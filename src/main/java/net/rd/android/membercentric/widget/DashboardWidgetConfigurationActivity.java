/*
 * Configuration screen the launcher opens when a dashboard widget is placed. It reads the widget
 * ID from the launch intent and loads the member's signed-in organizations from the local
 * database. A single organization is chosen automatically; otherwise the organizations are listed
 * and a tap chooses one. Choosing stores the tenant code for that widget ID, ensures the default
 * dashboard items exist, returns RESULT_OK with the ID, pushes the first widget views and closes.
 */
package net.rd.android.membercentric.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.util.PicassoHttp;

public class DashboardWidgetConfigurationActivity extends Activity {
	private static final String TAG = "DashWidgetConfig";

	/**
	 * Stays INVALID_APPWIDGET_ID when the launch intent has no extras or no widget ID extra.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * The adapter reads this field directly on each bind, so replacing or changing the list after
	 * the adapter is attached needs an adapter notification to show.
	 */
	private List<MyOrg> myOrgs = new ArrayList<>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_dashboard_configure);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		myOrgs = ApplicationManager.getInstance().getUserDataDb().myOrgDao().getAll();
		// With zero or several organizations nothing is chosen here, and the list below waits for
		// a tap.
		if (myOrgs.size() == 1) {
			MyOrg itemClicked = myOrgs.get(0);
			Log.v(TAG, "User is only signed into " + itemClicked.getTenantCode()
							+ ", so automatically selecting that.");
			chooseOrg(itemClicked);
		}

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.myOrgs);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new ResultsAdapter());
	}

	private class ResultsAdapter extends RecyclerView.Adapter<DashboardWidgetConfigurationActivity.ResultHolder> {
		@Override
		public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.listitem_orgsearch, parent, false);
			return new ResultHolder(view);
		}

		@Override
		public void onBindViewHolder(ResultHolder holder, int position) {
			MyOrg result = myOrgs.get(position);
			holder.bindResult(result);
		}

		@Override
		public int getItemCount() {
			return myOrgs.size();
		}
	}

	private class ResultHolder extends RecyclerView.ViewHolder {
		private ImageView logo;
		private TextView abbreviation;
		private TextView name;
		/**
		 * Set on each bind and read by the click listener, so a recycled holder always reports the
		 * organization it shows at the moment of the tap.
		 */
		private MyOrg result;

		public ResultHolder(View itemView) {
			super(itemView);
			logo = (ImageView) itemView.findViewById(R.id.logo);
			abbreviation = (TextView) itemView.findViewById(R.id.abbreviation);
			name = (TextView) itemView.findViewById(R.id.name);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseOrg(result);
				}
			});
		}

		public void bindResult(MyOrg result) {
			this.result = result;
			PicassoHttp.getInstance(getApplicationContext())
					.load(this.result.getLogoUrl())
					.into(logo);
			abbreviation.setText(this.result.getShortName());
			name.setText(this.result.getLongName());
		}
	}

	/**
	 * Binds the chosen organization's tenant to this widget ID, then completes the configuration
	 * handshake with the launcher.
	 */
	private void chooseOrg(MyOrg itemClicked) {
		PreferencesManager.setTenantCodeForWidget(DashboardWidgetConfigurationActivity.this, appWidgetId,
				itemClicked.getTenantCode());
		Log.d(TAG, "Widget ID " + appWidgetId + " is now assigned to " + itemClicked.getTenantCode());

		ApplicationManager.getInstance().ensureDefaultDashboardItems(itemClicked.getTenantCode());

		// RETURN RESULT_OK since we're done!
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The host keeps the widget only when it gets RESULT_OK with the same widget ID extra.
		setResult(RESULT_OK, resultValue);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
		// The minimum width is in dp and is passed along so the views can be laid out for the
		// widget's current size.
		int width = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		RemoteViews remoteViews = DashboardWidgetProvider.buildRemoteViews(this, width, appWidgetId);
		// The host sends no update broadcast after a configuration activity, so the first views
		// must be pushed from here.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		finish(); // Close this Activity since we don't need to show anything
	}
}
