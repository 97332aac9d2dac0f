package ch.sbb.mobile.android.lib;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import ch.sbb.mobile.android.lib.adserver.AdserverController;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.util.SsoSessionPing;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

import java.util.ArrayList;

/**
 * Base activity of every tab: hosts the fragments of the tab in one container, the navigation
 * drawer, an overlay for interstitial ads and the one dialog that may be shown at a time.
 */
public abstract class AbstractTabFragmentActivity extends FragmentActivity implements SensorEventListener {

    /**
     * Tag of the activity's log messages.
     */
    private final static String TAG = AbstractTabFragmentActivity.class.getCanonicalName();
    /**
     * Every dialog is added under this one tag, so dismissDialog can still find a dialog that was
     * restored with the activity after mCurrentDialog was lost.
     */
    private final static String DIALOG_TAG = "dialog";

    /**
     * Dialogs the activity builds itself, see {@link #getDialog(DialogEnum)}.
     */
    public static enum DialogEnum {
        PROGRESS, ERROR, NO_MARKET_ERROR
    }

    /**
     * Set by subclasses when the app was opened with an SSO link; the SSO session check is then
     * skipped.
     */
    protected boolean mUserOpenedAppWithSsoLink = false;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private LinearLayout mOverlay;
    private NavigationDrawerAdapter mDrawerAdapter;

    /**
     * This is not saved with the activity, so it is null after recreation even when a dialog is
     * showing.
     */
    private GenericDialogFragment mCurrentDialog;

    // menu items hidden by the fragments, applied in onPrepareOptionsMenu
    private final SparseBooleanArray mHiddenMenuItems = new SparseBooleanArray();

    /**
     * When set, back does nothing at all, not even close the drawer.
     */
    private boolean mBackDisabled = false;
    /**
     * Blocks only the home button; the swipe is locked separately in setDrawerDisabled.
     */
    private boolean mDrawerDisabled = false;

    // shake detection
    private SensorManager mSensorManager;
    private boolean mShakeEnabled = true;
    private long mLastShakeTime = 0;
    /**
     * In multiples of standard gravity. A phone at rest measures about 1 g, so a shake has to
     * exceed 2.5 g, about 24.5 m/s².
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
    /**
     * Shakes within 1.5 s of the last accepted one are ignored, so one shake opens the viewer only
     * once.
     */
    private static final long SHAKE_PAUSE_MS = 1500;

    /**
     * Checks and prepares the resources the tab needs (databases etc.).
     */
    public abstract void initResources();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a tab may be the first screen (widget, notification, restore): analytics needs the app first
        Calnenix.init(this);
        // web views of the tabs sync their cookies through the CookieSyncManager
        CookieSyncManager.createInstance(this);

        // The layout must be set before the drawer, list and overlay views are looked up.
        setContentView(R.layout.tab_activity_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mOverlay = (LinearLayout) findViewById(R.id.overlay);

        // every drawer entry is part of this app
        mDrawerAdapter = NavigationDrawerAdapter.create(R.menu.navigation_drawer, new ArrayList<Integer>(), mDrawerLayout, this);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(mDrawerAdapter);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // This runs after the views, drawer and sensor manager are set up, so subclasses can use
        // them here.
        initResources();

        // interstitial ad of the tab, only on the first start of the activity
        if (savedInstanceState == null) {
            // The extra must name an AdPlacement constant; any other value makes valueOf throw.
            String adsZoneId = getIntent().getStringExtra("adsZoneId");
            if (adsZoneId != null) {
                new AdserverController(this, AdserverController.AdPlacement.valueOf(adsZoneId), null).showInterstitial();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // subclasses decide in their onCreate whether the app was opened with an SSO link
        if (savedInstanceState == null) {
            // onPostCreate runs after the subclass's whole onCreate, so the SSO flag is final by
            // now. On a restore the check is not repeated.
            SsoSessionPing.checkSSOSession(mUserOpenedAppWithSsoLink, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSensorManager != null) {
            // Devices without an accelerometer get no shake gesture and no error.
            Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                // Registered only while resumed and paired with the unregister in onPause, so the
                // sensor never runs in the background.
                mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    protected void onPause() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * Marks the current tab in the drawer and shows its icon in the action bar.
     */
    public void setCurrentTab(int iconDrawable, int navId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(iconDrawable);
        }
        // The adapter is null only before onCreate has run.
        if (mDrawerAdapter != null) {
            mDrawerAdapter.setSelectedMenuId(navId);
            mDrawerAdapter.notifyDataSetChanged();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Fragments
    // ---------------------------------------------------------------------------------------

    /**
     * Shows the fragment and adds it to the back stack.
     */
    public void startFragment(Fragment fragment) {
        startFragment(fragment, null, true, false);
    }

    /**
     * Shows the fragment and adds it to the back stack under the given name.
     */
    public void startFragment(Fragment fragment, String backStackName) {
        startFragment(fragment, backStackName, true, false);
    }

    /**
     * Shows the fragment in the content container.
     * 
     * @param fragment
     *            fragment to show
     * @param name
     *            name of the back stack entry
     * @param addToBackStack
     *            true to be able to return with back
     * @param allowStateLoss
     *            true to commit even after the state was saved
     * @return the id of the back stack entry, or a negative number if it was not added
     */
    public int startFragment(Fragment fragment, String name, boolean addToBackStack, boolean allowStateLoss) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace removes whatever fragment is in content_frame; only one fragment of the tab is
        // shown at a time.
        ft.replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            ft.addToBackStack(name);
        }
        if (allowStateLoss) {
            // Committing after onSaveInstanceState would throw; here the transaction may simply be
            // missing after a restore.
            return ft.commitAllowingStateLoss();
        }
        // Returns the back stack id, or a negative number when addToBackStack is false.
        return ft.commit();
    }

    /**
     * Shows the fragment without a back stack entry; back never returns to it.
     */
    public void startFragmentNoHistory(Fragment fragment) {
        startFragment(fragment, null, false, false);
    }

    /**
     * Opens the ticket viewer.
     */
    protected void startTicketViewer() {
        Intent intent = new Intent(this, TicketingFragmentActivity.class);
        intent.putExtra("tktShowTkt", true);
        // If the ticketing activity is already in the task, the activities above it are finished
        // instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the ticketing with a "sbbmobile..." link (ticket, promotion or reservation).
     */
    public void startTicketingWithUrl(String url) {
        // getLinkIntent returns null for links that are not the app's; such URLs are ignored.
        Intent intent = MainActivity.getLinkIntent(this, Uri.parse(url));
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs
    // ---------------------------------------------------------------------------------------

    /**
     * Shows the dialog; a dialog that is still shown is dismissed first.
     */
    public void showDialog(GenericDialogFragment dialog) {
        // Dismissing first keeps at most one dialog under DIALOG_TAG.
        dismissDialog();
        mCurrentDialog = dialog;
        dialog.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * Dismisses the current dialog.
     */
    public void dismissDialog() {
        GenericDialogFragment dialog = mCurrentDialog;
        if (dialog == null) {
            // dialog restored with the activity
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
            if (fragment instanceof GenericDialogFragment) {
                dialog = (GenericDialogFragment) fragment;
            }
        }
        // The reference is cleared before dismissing, so a second call finds nothing to dismiss.
        mCurrentDialog = null;
        if (dialog != null) {
            // Allowing state loss lets a dialog be dismissed even after the state was saved, for
            // example from a late callback.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * @param onlyProgress
     *            {@code true} only dismisses progress dialogs.
     */
    public void dismissDialog(boolean onlyProgress) {
        if (onlyProgress) {
            GenericDialogFragment dialog = mCurrentDialog;
            if (dialog == null) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
                if (fragment instanceof GenericDialogFragment) {
                    dialog = (GenericDialogFragment) fragment;
                }
            }
            // With onlyProgress, error dialogs stay open, and with no dialog at all nothing
            // happens.
            if (dialog == null || !dialog.isPorgressDialog()) {
                return;
            }
        }
        dismissDialog();
    }

    /**
     * Builds one of the activity's own dialogs.
     */
    public GenericDialogFragment getDialog(DialogEnum id) {
        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The buttons go through dismissDialog rather than the dialog itself, so mCurrentDialog is
        // cleared too.
        DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dismissDialog();
            }
        };
        switch (id) {
            case PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.loading));
                dialogFragment.setDialog(progressDialog, true, true);
                break;
            case ERROR:
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.errorUnknown));
                builder.setPositiveButton(getString(R.string.ok), dismissListener);
                dialogFragment.setDialog(builder.create());
                break;
            case NO_MARKET_ERROR:
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.error_no_market));
                builder.setPositiveButton(getString(R.string.ok), dismissListener);
                dialogFragment.setDialog(builder.create());
                break;
        }
        return dialogFragment;
    }

    /**
     * Error dialog showing the given error code.
     */
    public GenericDialogFragment getErrorDialog(String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error));
        // The string resource must hold exactly one placeholder for the code.
        builder.setMessage(String.format(getString(R.string.errorServerConnectionGeneral), code));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dismissDialog();
            }
        });
        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setDialog(builder.create());
        return dialogFragment;
    }

    // ---------------------------------------------------------------------------------------
    // Menu, back and drawer
    // ---------------------------------------------------------------------------------------

    /**
     * Hides or shows an option menu item; kept until changed and applied whenever the menu is
     * prepared.
     */
    public void hideSupportMenu(int itemId, boolean hide) {
        // Entries are never removed; passing false shows the item again. invalidateOptionsMenu
        // makes onPrepareOptionsMenu apply the change.
        mHiddenMenuItems.put(itemId, hide);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < mHiddenMenuItems.size(); i++) {
            // Ids that are not in the current menu are skipped.
            MenuItem item = menu.findItem(mHiddenMenuItems.keyAt(i));
            if (item != null) {
                item.setVisible(!mHiddenMenuItems.valueAt(i));
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!mDrawerDisabled) {
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
            // Home is always consumed, even with the drawer disabled, so it never reaches the
            // default handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pops the back stack; the root fragment is never popped, the activity finishes instead.
     */
    @Override
    public void onBackPressed() {
        if (mBackDisabled) {
            return;
        }
        // An open drawer is closed first; the fragments are left as they are.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // startFragment puts even the first fragment on the back stack, so popping at a count of 1
        // would leave an empty container. A count of 0 means nothing was pushed at all.
        if (fm.getBackStackEntryCount() <= 1) {
            // leaving the last screen of the task ends the app
            if (isTaskRoot()) {
                Calnenix.registerAppStop(this);
            }
            finish();
        } else {
            fm.popBackStack();
        }
    }

    public void setBackDisabled(boolean disabled) {
        mBackDisabled = disabled;
    }

    public void setDrawerDisabled(boolean disabled) {
        mDrawerDisabled = disabled;
        if (mDrawerLayout != null) {
            // LOCK_MODE_LOCKED_CLOSED also blocks opening the drawer by swiping from the edge.
            mDrawerLayout.setDrawerLockMode(disabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Full screen container above the content, used for interstitial ads.
     */
    public LinearLayout getOverlay() {
        return mOverlay;
    }

    /**
     * Last known location of any provider, the most recent one; null if there is none.
     */
    public Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (locationManager != null) {
            // Only enabled providers are asked. The newest fix wins, whatever its accuracy.
            for (String provider : locationManager.getProviders(true)) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException e) {
                    // A missing permission for one provider skips that provider only.
                    Log.w(TAG, "No permission for location provider " + provider);
                }
            }
        }
        return best;
    }

    // ---------------------------------------------------------------------------------------
    // Shake
    // ---------------------------------------------------------------------------------------

    /**
     * Turns the shake gesture (opens the ticket viewer) on or off.
     */
    public void enableShake(boolean enable) {
        mShakeEnabled = enable;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!mShakeEnabled || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        // Values are in m/s². For example, (0, 0, 9.81) gives a gForce of 1.0, the reading at
        // rest.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            long now = System.currentTimeMillis();
            // The "shake" preference (default true) is read on each candidate shake, so a change
            // takes effect at once.
            if (now - mLastShakeTime > SHAKE_PAUSE_MS
                    && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shake", true)) {
                mLastShakeTime = now;
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.d(TAG, "Shake detected, opening ticket viewer");
                }
                startTicketViewer();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
