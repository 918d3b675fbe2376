/*
 * Lets the member choose the item type that each of four dashboard-widget tiles shows, with a
 * five-cell preview whose first cell is the fixed organization logo. onCreate makes sure default
 * items exist and then loads the organization's tile items from the local database. Tapping cell2
 * through cell5 opens an edit dialog for list positions 0 through 3. The dialog's listener changes
 * that item in memory and redraws the preview. Nothing is written until Save, which inserts the
 * whole list, refreshes the widget and closes the screen; going Back drops the edits.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.dialog.DashboardWidgetEditTileDialog;
import net.rd.android.membercentric.dialog.DashboardWidgetEditTileDialogListener;
import net.rd.android.membercentric.model.Constants;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.room.DashboardWidgetItem;
import net.rd.android.membercentric.util.PicassoHttp;

public class DashboardWidgetSettingsActivity extends BaseActivity {
	private static final String TAG = "DashWidgetSettingsAct";

	/**
	 * One listener is shared by every edit dialog. It receives the chosen type and the list
	 * position the dialog was opened for.
	 */
	private DashboardWidgetEditTileDialogListener onTileChangedListener = null;

	// data
	private List<DashboardWidgetItem> items = null;
	private Organization org = null;

	// UI
	private TextView helpText = null;

	private FrameLayout cell1 = null;
	private FrameLayout cell2 = null;
	private FrameLayout cell3 = null;
	private FrameLayout cell4 = null;
	private FrameLayout cell5 = null;

	private ImageView orgLogo = null;
	private ImageView icon2 = null;
	private ImageView icon3 = null;
	private ImageView icon4 = null;
	private ImageView icon5 = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load the view
		setContentView(R.layout.widget_dashboard_settings);

		org = getApplicationManager().getSelectedOrg();
		if (org == null) {
			Log.e(TAG, "Unable to find organization.");
			Toast.makeText(this, R.string.ErrorUnableToLoadOrg, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// SETUP TOOLBAR
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			setUpActionBar(actionbar, getString(R.string.WidgetInfoSettings), org.getLongName(), org.getMainColor(), true);
		}

		// ensure dashboard items are in place
		getApplicationManager().ensureDefaultDashboardItems(org.getTenantCode());

		// grab the items from the local DB
		items = getApplicationManager().getUserDataDb().dashboardWidgetItemDao().getItems(org.getTenantCode());

		// update the helptext
		helpText = findViewById(R.id.helpText);
		// The [orgName] placeholder in the localized help text becomes the organization's short
		// name.
		helpText.setText(getString(R.string.DashboardWidgetSettingsHelpText).replace("[orgName]", org.getShortName()));

		// add an event listener for tile changes
		onTileChangedListener = new DashboardWidgetEditTileDialogListener() {
			@Override
			public void onTileSelected(int itemType, int position) {
				// Guards against a list that never loaded or a position outside it.
				if (items == null || position < 0 || position >= items.size()) {
					Log.w(TAG, "Unable to update tile at position " + position);
					return;
				}

				DashboardWidgetItem item = items.get(position);
				item.itemType = itemType;
				item.badgeCount = 0;
				item.extraData = null;
				// sortOrder follows the list position, so the tile in cell3 (position 1) is saved
				// with sortOrder 1.
				item.sortOrder = position;

				drawPreview();
			}
		};

		// set up the preview
		cell1 = findViewById(R.id.cell1);
		cell2 = findViewById(R.id.cell2);
		cell3 = findViewById(R.id.cell3);
		cell4 = findViewById(R.id.cell4);
		cell5 = findViewById(R.id.cell5);

		orgLogo = findViewById(R.id.orgLogo);
		icon2 = findViewById(R.id.icon2);
		icon3 = findViewById(R.id.icon3);
		icon4 = findViewById(R.id.icon4);
		icon5 = findViewById(R.id.icon5);

		// All five cells share one listener, which tells them apart by their view tag.
		cell1.setOnClickListener(tileListener);
		cell2.setOnClickListener(tileListener);
		cell3.setOnClickListener(tileListener);
		cell4.setOnClickListener(tileListener);
		cell5.setOnClickListener(tileListener);

		PicassoHttp.getInstance(this)
				.load(org.getLogoUrl())
				.into(orgLogo);

		drawPreview();
	}

	/**
	 * Hides icon2 to icon5, then shows one icon per list item. The item at index i goes into the
	 * icon numbered i+2, so a two-item list shows icon2 and icon3 and leaves icon4 and icon5
	 * hidden. Items after the fourth are never drawn.
	 */
	private void drawPreview() {
		// blank existing, set up defaults
		icon2.setVisibility(View.INVISIBLE);
		icon3.setVisibility(View.INVISIBLE);
		icon4.setVisibility(View.INVISIBLE);
		icon5.setVisibility(View.INVISIBLE);

		if (items == null || items.isEmpty()) {
			return;
		}

		// remember, first cell is the OrgLogo -- non-customizable
		if (items.size() >= 4) {
			icon5.setVisibility(View.VISIBLE);

			setIcon(icon5, items.get(3).itemType);
		}

		if (items.size() >= 3) {
			icon4.setVisibility(View.VISIBLE);

			setIcon(icon4, items.get(2).itemType);
		}

		if (items.size() >= 2) {
			icon3.setVisibility(View.VISIBLE);

			setIcon(icon3, items.get(1).itemType);
		}

		if (items.size() >= 1) {
			icon2.setVisibility(View.VISIBLE);

			setIcon(icon2, items.get(0).itemType);
		}
	}

	private void setIcon(ImageView icon, int itemType) {
		// map the tile type to its icon; unknown types get none
		int res = 0;
		switch (itemType) {
			case Constants.DASHBOARD_WIDGET_ITEM_ANNOUNCEMENTS:
				res = R.drawable.nav_megaphone;
				break;
			case Constants.DASHBOARD_WIDGET_ITEM_DISCUSSIONS:
				res = R.drawable.nav_chat;
				break;
			case Constants.DASHBOARD_WIDGET_ITEM_INBOX:
				res = R.drawable.nav_inbox;
				break;
			case Constants.DASHBOARD_WIDGET_ITEM_PEOPLE:
				res = R.drawable.nav_users2;
				break;
		}
		icon.setImageResource(res);
	}

	/**
	 * A cell whose tag is not a String throws a ClassCastException, which is caught and logged
	 * here.
	 */
	private View.OnClickListener tileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				handleTap((String) v.getTag());
			} catch (Exception ex) {
				Log.e(TAG, "Exception caught on tile tap: " + ex.getMessage());
			}
		}
	};

	/**
	 * Tags are compared case-insensitively. cell1 is the logo and only shows a message, while
	 * cell2 to cell5 map to list positions 0 to 3.
	 */
	private void handleTap(String tag) {
		if (TextUtils.isEmpty(tag)) {
			return;
		}

		if (tag.equalsIgnoreCase("cell1")) {
			Toast.makeText(this, "The organization logo can't be changed.", Toast.LENGTH_SHORT).show();
		} else if (tag.equalsIgnoreCase("cell2")) {
			editItem(0);
		} else if (tag.equalsIgnoreCase("cell3")) {
			editItem(1);
		} else if (tag.equalsIgnoreCase("cell4")) {
			editItem(2);
		} else if (tag.equalsIgnoreCase("cell5")) {
			editItem(3);
		}
	}

	private void editItem(int position) {
		// A list too short for the tapped cell only logs. For example, with two items, tapping
		// cell4 asks for position 2 and no dialog opens.
		if (items == null || items.size() <= position) {
			Log.e(TAG, "Invalid position specified: " + position);
		} else {
			DashboardWidgetEditTileDialog dialog = DashboardWidgetEditTileDialog.newInstance(position);
			dialog.setListener(onTileChangedListener);
			dialog.show(getSupportFragmentManager(), "DashboardWidgetEditTileDialog");
		}
	}

	/**
	 * Even a failed insert shows its error and then closes the screen, so the in-memory edits are
	 * gone either way.
	 */
	private void saveChanges() {
		try {
			getApplicationManager().getUserDataDb().dashboardWidgetItemDao().insert(items);
			// Refreshes the dashboard widget after the items are written.
			getApplicationManager().updateDashboardWidget();
			Toast.makeText(this, R.string.DashboardWidgetChangesSaved, Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			Log.e(TAG, "Failed to save changes to dashboard items: " + ex.getMessage());
			Toast.makeText(this, R.string.ErrorFailedToSaveDashboardChanges, Toast.LENGTH_SHORT).show();
		}

		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// see which item
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() == R.id.save) {
			saveChanges();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
