package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DashboardWidgetInfoFragment;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.util.PicassoCircleTransform;

/**
 * An onboarding activity to show the user how to enable the dashboard widget, and
 * to set up a shortcut to the organization if on Oreo or up.
 */
@SuppressWarnings("unused")
public class WidgetOnboardingActivity extends BaseActivity {
    private static final String TAG = "WidgetOnboardingAct";

    private AppCompatButton next;
    private Organization org = null;

    /**
     * Called during state creation or restore to handle view creation and/or data population.
     *
     * @param savedInstanceState A bundle containing the saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_widget_onboarding);

        Toolbar myChildToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        org = getApplicationManager().getSelectedOrg();

        if (org == null) {
            return;
        }

        // Set up the action bar, handle home/up navigation, etc.
        ActionBar actionBar = getSupportActionBar();
        setUpActionBar(actionBar, getTitle().toString(), org.getMainColor());

        // Add some content
        DashboardWidgetInfoFragment fragment = new DashboardWidgetInfoFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "DashboardWidgetInfoFragment").commit();

        // Set up the UI...build-specific text
        next = findViewById(R.id.next);
        ViewCompat.setBackgroundTintList(next, ColorStateList.valueOf(org.getMainColor()));

        if (org != null && org.getPurchaseLevel() == 4000 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            next.setText(R.string.OrgOnboardingNext);
        } else {
            next.setText(R.string.OrgOnboardingDone);
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShortcutPromptIfNecessary();
            }
        });

        // We'll mark the org as completed even though this onboarding routine is optional. We don't want to pester
        // the user with it when they launch the app.
        try {
            MyOrg myOrg = getApplicationManager().getUserDataDb().myOrgDao().get(org.getTenantCode());

            if (myOrg != null && !myOrg.isHasShownWidgetOnboarding()) {
                myOrg.setHasShownWidgetOnboarding(true);
                getApplicationManager().getUserDataDb().myOrgDao().insert(myOrg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to update hasShownWidgetOnboarding flag");
            // Do not re-throw exception.
        }
    }

    /**
     * If on Oreo for community organizations, prompts the user to decide whether or not to place
     * a shortcut to the organization on the home screen.  If not on Oreo or some other condition
     * fails, no prompt is shown and we'll just finish the activity.
     */
    private void showShortcutPromptIfNecessary() {
        if (org != null && org.getPurchaseLevel() == 4000 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                @SuppressWarnings("ConstantConditions") ShortcutManager sm = getApplicationManager().getSystemService(ShortcutManager.class);

                if (sm != null && sm.isRequestPinShortcutSupported()) {
                    // Convert the branded logo drawable to a bitmap
                    int resId = getResources().getIdentifier("branded_" + org.getTenantCode().toLowerCase(), "drawable", getApplicationManager().getPackageName());

                    if (resId != 0) {
                        ConvertIconTask ict = new ConvertIconTask(this, resId, sm);
                        ict.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Resource not found
                        close();
                    }
                }
            } catch (Exception shortcutException) {
                Log.e(TAG, "Failed to update dynamic shortcut: " + shortcutException.getMessage());
                // Do not throw exception.
            }

            // Update UI afterwards
            next.setText(R.string.OrgOnboardingDone);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close the activity, return control to the main activity
                    close();
                }
            });
        } else {
            // Close the activity, return control to the main activity
            close();
        }
    }

    /**
     * Closes this activity and returns to MainActivity.
     */
    private void close() {
        // Return to the main activity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Called when the physical Back button is pressed.
     */
    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Called when one of the menu items is selected.  For example, the user may have pressed up/back on the action bar.
     *
     * @param item The menu item that was selected by the user.
     * @return A boolean indicating if the event was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // User pressed up/back button, handle accordingly.
                showShortcutPromptIfNecessary();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Background task to convert the Drawable to a Bitmap.
     */
    @SuppressWarnings("WeakerAccess")
    private class ConvertIconTask extends AsyncTask<Void, Void, Bitmap> {
        private Context context;
        private int iconResId;
        private ShortcutManager shortcutManager;

        /**
         * Constructs a ConvertIconTask on the specified context for the specified parameters.
         *
         * @param context The context to use.
         * @param iconResId The bitmap drawable resource to convert.
         * @param shortcutManager The shortcut manager to use for Oreo+ functions.
         */
        public ConvertIconTask(Context context, int iconResId, ShortcutManager shortcutManager) {
            this.context = context;
            this.iconResId = iconResId;
            this.shortcutManager = shortcutManager;
        }

        /**
         * Converts the Drawable to a Bitmap as a background task.
         *
         * @param params Parameters passed into doInBackground().
         * @return The circular icon bitmap, or null on failure.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                Bitmap icon = null;

                Log.v(TAG, "Attempting to convert icon res ID: " + iconResId);

                icon = Picasso.with(context).load(iconResId).transform(new PicassoCircleTransform()).get();

                return icon;
            } catch (Exception e) {
                Log.e(TAG, "Failed to convert icon: " + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Called when the icon conversion completes; requests the pinned shortcut.
         *
         * @param bitmap The converted icon, or null if the conversion failed.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap != null) {
                // Try to tell the system it can add a pinned shortcut...
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getApplicationManager(), "ds-" + org.getTenantCode())
                        .setShortLabel(org.getShortName())
                        .setLongLabel(org.getLongName())
                        .setIcon(Icon.createWithBitmap(bitmap));

                // Retrieve the launch intent for the app.
                Intent launchIntent = getApplicationManager().getPackageManager().getLaunchIntentForPackage(getApplicationManager().getPackageName());

                //  Adjust the launch intent to tell the app the organization ID this shortcut points to
                if (launchIntent != null) {
                    launchIntent.putExtra("TenantCode", org.getTenantCode());

                    // Update the [visible] builder
                    builder.setIntent(launchIntent);
                }

                ShortcutInfo pinShortcutInfo = builder.build();
                boolean canPin = shortcutManager.requestPinShortcut(pinShortcutInfo, null);

                Log.v(TAG, "Sent request for pinned shortcut.");

                if (!canPin) {
                    Log.e(TAG, "System indicated failure from request to show pinned shortcut prompt.");

                    Toast.makeText(context, R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_SHORT).show();
                }
            }

            // The next button now closes the activity and returns control to the main activity
            next.setText(R.string.OrgOnboardingDone);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
    }
}
