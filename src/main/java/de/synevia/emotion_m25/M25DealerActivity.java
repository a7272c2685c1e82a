package de.synevia.emotion_m25;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import de.synevia.bluetoothclassic.BluetoothBackgroundService2Devices;
import de.synevia.emotion_m25.M25Application.DealerModules;
import de.synevia.emotion_m25.bluetooth.DeviceSearchActivity;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.fragments.AutoOffEditFragment;
import de.synevia.emotion_m25.fragments.DriveProfileEditFragment;
import de.synevia.emotion_m25.fragments.DuoDriveFragment;
import de.synevia.emotion_m25.fragments.FactoryResetFragment;
import de.synevia.emotion_m25.fragments.M25ErrorMemoryFragment;
import de.synevia.emotion_m25.fragments.M25FirmwareFragment;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.helpers.YesNoDialog;
import de.synevia.emotion_m25.menu.SideMenuArrayAdapter;
import de.synevia.emotion_m25.menu.SideMenuItem;
import de.synevia.emotion_m25.tour.TourManager;
import de.synevia.log.AL;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import static de.synevia.emotion_m25.helpers.ScreenFunctions.pxFromDp;

public class M25DealerActivity extends AppCompatActivity {

    private static M25DealerActivity mM25DealerActivity;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    //toolbar
    private Menu mMenu;
    private ImageView ivAssistLevel;

    private ImageView ivAutoHoldCruise;
    private FragmentIndex mActiveFragment = FragmentIndex.PROFILE_CONFIG;
    private DealerModules mActiveModule;

    // Fragments
    private FragmentIndex lastShownFragment = FragmentIndex.PROFILE_CONFIG;
    private FragmentIndex secondLastShownFragment = FragmentIndex.PROFILE_CONFIG;
    private String[] menuItems;
    private boolean startDeviceSearchAfterDisconnect = false;
    private ProgressDialog progressDialog;
    private Timer checkConnectionTimer;
    private boolean mConnecting = false;
    private boolean mConnectingToggleFlag = false;
    private ImageView ivTourRecording;

    public String mLastConnectedMACLW = "MAC";
    public String mLastConnectedMACRW = "MAC";
    private boolean doingFactoryReset = false;
    private boolean speedEnabledInitially = false;

    public static M25DealerActivity getDealerActivity() {
        return mM25DealerActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealer_main);

        //init content update
        checkConnectionTimer = new Timer();
        // TimerTask runs on a background thread, so every view change in updateToolbarIcons goes
        // through runOnUiThread. It ticks every 250 ms until onDestroy cancels it.
        checkConnectionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateToolbarIcons();
            }
        }, 0, 250);  //check every 250 ms

        // store active settings
        speedEnabledInitially = M25Wheelchair.getInstance().isSpeedEnabled();

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        //auto hold cruise
        ivAutoHoldCruise = new ImageView(this, null);
        ivAutoHoldCruise.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        ivAutoHoldCruise.setScaleType(ScaleType.CENTER_INSIDE);
        // 20 dp square slot, converted to pixels for the current screen density.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(pxFromDp(20, this), pxFromDp(20, this));
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;  //right aligned
        ivAutoHoldCruise.setLayoutParams(layoutParams);
        toolbar.addView(ivAutoHoldCruise);
        ivAutoHoldCruise.setVisibility(View.GONE);
        //assist level
        ivAssistLevel = new ImageView(this, null);
        ivAssistLevel.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        ivAssistLevel.setScaleType(ScaleType.CENTER_INSIDE);
        // The same LayoutParams object is shared with ivAutoHoldCruise. This 10 dp end margin
        // therefore applies to both views, not only to the assist-level icon.
        layoutParams.setMarginEnd(pxFromDp(10, this));  //margin right
        ivAssistLevel.setLayoutParams(layoutParams);
        toolbar.addView(ivAssistLevel);
        ivAssistLevel.setVisibility(View.GONE);
        //tour recorder
        ivTourRecording = new ImageView(this, null);
        ivTourRecording.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.toolbar_tour_rec));
        ivTourRecording.setScaleType(ScaleType.CENTER_INSIDE);
        Toolbar.LayoutParams layoutParamsTourStart =
                new Toolbar.LayoutParams(pxFromDp(35, this), pxFromDp(20, this));
        layoutParamsTourStart.gravity = Gravity.END | Gravity.CENTER_VERTICAL; //right aligned
        layoutParamsTourStart.setMarginEnd(pxFromDp(10, this));  //margin right
        ivTourRecording.setLayoutParams(layoutParamsTourStart);
        toolbar.addView(ivTourRecording);
        ivTourRecording.setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        // mDrawerLayout & mDrawerList : are DrawerLayout and ListView found in layout.xml
        // drawer_layout & left_drawer : are IDs found in layout.xml
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Customize the Drawer Layout
        mDrawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.scrim_color));

        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, R.string.empty_text, R.string.empty_text);

        // let the toggle follow the drawer's open/close state
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // set custom drawer indicator
        mDrawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.drawer_grey));

        // enable and show "up" arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sync here so the indicator matches the drawer state before the first layout.
        // onPostCreate syncs again after state restore.
        mDrawerToggle.syncState();

        // set up the drawer's list view with items and click listener
        mDrawerList = findViewById(R.id.left_drawer);

        updateSideMenu();

        // This must be assigned before selectModule, because its posted Runnable passes
        // mM25DealerActivity as the Context for the action bar colour.
        mM25DealerActivity = this;
        invalidateOptionsMenu();

        selectModule(DealerModules.DRIVE_PROFILES);

        // A new instance always starts outside any factory reset.
        doingFactoryReset = false;
    }

    public void updateSideMenu() {
        // Update the side menu
        ArrayList<SideMenuItem> items = new ArrayList<SideMenuItem>();
        // The array needs at least 7 entries, because indices 0 to 6 are read unconditionally.
        menuItems = getResources().getStringArray(R.array.side_menu_entries_profi);

        // Create all necessary menu items:
        items.add(new SideMenuItem(R.drawable.icon_menu_profile_edit, menuItems[0],
                ContextCompat.getColor(this, R.color.menu_text_grey)));
        items.add(new SideMenuItem(R.drawable.icon_menu_off_timer, menuItems[1],
                ContextCompat.getColor(this, R.color.menu_text_grey)));
        items.add(new SideMenuItem(R.drawable.icon_menu_software, menuItems[2],
                ContextCompat.getColor(this, R.color.menu_text_grey)));
        items.add(new SideMenuItem(R.drawable.icon_menu_errmem, menuItems[3],
                ContextCompat.getColor(this, R.color.menu_text_grey)));
        items.add(new SideMenuItem(R.drawable.icon_menu_reset, menuItems[4],
                ContextCompat.getColor(this, R.color.menu_text_grey)));

        //check if duo drive is possible
        if (M25Application.getApplication().areBothWheelsConnected() && M25Wheelchair.getInstance().isDuoDrive()) {
            items.add(new SideMenuItem(R.drawable.icon_menu_duodrive, menuItems[5],
                    ContextCompat.getColor(this, R.color.menu_text_grey)));
        }
        items.add(new SideMenuItem(R.drawable.icon_menu_leave, menuItems[6],
                ContextCompat.getColor(this, R.color.menu_text_grey)));

        // Add menu items to drawer:
        mDrawerList.setAdapter(new SideMenuArrayAdapter(getApplicationContext(), items));

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    public boolean wasSpeedEnabledInitially() {
        return speedEnabledInitially;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application is re-registered on every resume, so it calls back into the activity
        // that is currently visible.
        M25Application.getApplication().setDealerActivity(this);
    }

    @Override
    protected void onDestroy() {
        checkConnectionTimer.cancel();
        super.onDestroy();
    }

    public void intendedDisconnectCompleted() {
        // The device search starts only if a disconnect was requested with this flag set. The flag
        // is cleared afterwards so a later disconnect does not open it again.
        if (startDeviceSearchAfterDisconnect) {
            M25Application.getApplication().cancelAutoconnecting();
            Intent i = new Intent(M25DealerActivity.this, DeviceSearchActivity.class);
            startActivityForResult(i, M25Application.RC_BLUETOOTH_DEV_SEARCH);
            startDeviceSearchAfterDisconnect = false;
        }
    }

    /**
     * Update the menu items based on the wheelchairs connection status. Checks for active
     * auto hold, cruise control and assist level. Called every 250 ms. This is called
     * by "checkConnectionTimer".
     */
    private void updateToolbarIcons() {
        // see if wheelchairs are connected
        BluetoothBackgroundService2Devices bbs = M25Application.getBTService();
        // mMenu stays null until onCreateOptionsMenu runs. Timer ticks before that, or while no BT
        // service exists, leave the toolbar untouched.
        if (mMenu != null && bbs != null) {
            if (!M25Application.getApplication().areBothWheelsConnected()) {
                if (mConnecting) {
                    if (mConnectingToggleFlag) {
                        runOnUiThread(() -> mMenu.findItem(R.id.mmi_bt_connection).setIcon(
                                R.drawable.link_active));
                    } else {
                        runOnUiThread(() -> mMenu.findItem(R.id.mmi_bt_connection).setIcon(
                                R.drawable.link_inactive));
                    }
                    // The flag flips on every 250 ms tick while connecting. The link icon
                    // therefore alternates between active and inactive, giving a 500 ms blink
                    // cycle.
                    mConnectingToggleFlag = !mConnectingToggleFlag;
                }
                else {
                    // Not connected:
                    runOnUiThread(() -> mMenu.findItem(R.id.mmi_bt_connection).setIcon(
                            R.drawable.link_inactive));
                }

                // No assist level or cruise control infos available
                runOnUiThread(() -> {
                    ivAssistLevel.setVisibility(View.GONE);
                    ivAutoHoldCruise.setVisibility(View.GONE);
                });
            }
            else {
                // Wheelchairs connected:
                runOnUiThread(() -> mMenu.findItem(R.id.mmi_bt_connection).setIcon(
                        R.drawable.link_active));

                //changed drive modes
                try {
                    // check auto hold and cruise control...
                    if (M25Wheelchair.getInstance().isAutoHoldActive()) {
                        runOnUiThread(() -> ivAutoHoldCruise.setVisibility(View.VISIBLE));
                        runOnUiThread(() -> ivAutoHoldCruise.setImageDrawable(ContextCompat.getDrawable(this,
                                R.drawable.toolbar_autohold)));
                    }
                    else if (M25Wheelchair.getInstance().isCruiseActive()) {
                        runOnUiThread(() -> ivAutoHoldCruise.setVisibility(View.VISIBLE));
                        runOnUiThread(() -> ivAutoHoldCruise.setImageDrawable(ContextCompat.getDrawable(this,
                                R.drawable.toolbar_cruise)));
                    }
                    else
                        runOnUiThread(() -> ivAutoHoldCruise.setVisibility(View.GONE));

                    // check assist level...
                    switch (M25Wheelchair.getInstance().getActiveAssistLevel()) {
                        case ASSIST_LEVEL_LEARNING:
                            runOnUiThread(() -> ivAssistLevel.setImageDrawable(ContextCompat.getDrawable(this,
                                    R.drawable.toolbar_assist_learner)));
                            runOnUiThread(() -> ivAssistLevel.setVisibility(View.VISIBLE));
                            break;
                        case ASSIST_LEVEL_2:
                            runOnUiThread(() -> ivAssistLevel.setImageDrawable(ContextCompat.getDrawable(this,
                                    R.drawable.toolbar_assist_2)));
                            runOnUiThread(() -> ivAssistLevel.setVisibility(View.VISIBLE));
                            break;
                        case ASSIST_LEVEL_1:
                            runOnUiThread(() -> ivAssistLevel.setImageDrawable(ContextCompat.getDrawable(this,
                                    R.drawable.toolbar_assist_1)));
                            runOnUiThread(() -> ivAssistLevel.setVisibility(View.VISIBLE));
                            break;
                    }
                } catch (Exception e) {}
            }

            //check tour recorder; unknown states leave the icon unchanged
            switch (TourManager.getInstance(this).getCurrentTourState()) {
                // Tour states 1, 2 and 4 show the recording icon, and 0 and 3 hide it.
                case 1:
                case 2:
                case 4:
                    runOnUiThread(() -> ivTourRecording.setVisibility(View.VISIBLE));
                    break;
                case 0:
                case 3:
                    runOnUiThread(() -> ivTourRecording.setVisibility(View.GONE));
                    break;
                default:
                    break;
            }
        }
    }

    public void onConnected() {
        mConnecting = false;
    }

    public void onConnectingFailed() {
        mConnecting = false;
        // A failed connect attempt also closes the dealer screen.
        finish();
    }

    public void onDisconnected() {
        mConnecting = false;

        // The disconnect progress dialog may not exist when the link drops unexpectedly, hence the
        // check.
        if(progressDialog!=null)
            progressDialog.dismiss();

        // Losing the connection always ends the dealer screen.
        finish();
    }

    public void onConnecting() {
        mConnecting = true;
        // This resets the blink phase, so the first tick after a new connect attempt shows
        // link_active.
        mConnectingToggleFlag = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dealer, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateToolbarIcons();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Swaps fragments in the main content view
     *
     * @param module the module selected in the side menu
     */
    public void selectModule(final DealerModules module) {

        // Update the main content by replacing fragments
        runOnUiThread(new Runnable() {
            public void run() {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mM25DealerActivity, R.color.actionbar_bg_grey)));
                mDrawerToggle.setHomeAsUpIndicator(R.drawable.drawer_grey);
                mActiveModule = module; //set active module

                // The title is looked up by the module's ordinal, so the DealerModules order must
                // match the entries of side_menu_entries_profi. For example, DRIVE_PROFILES needs
                // to sit at index 0, next to menuItems[0].
                setTitle(menuItems[module.ordinal()].toUpperCase());
                mDrawerList.setItemChecked(module.ordinal(), true);
                // Create new fragment from module

                switch (mActiveModule) {
                    case AUTO_OFF:
                        showFragment(FragmentIndex.AUTO_OFF_TIME, false);
                        break;
                    case ERRMEM:
                        showFragment(FragmentIndex.ERRMEM, false);
                        break;
                    case DRIVE_PROFILES:
                        showFragment(FragmentIndex.PROFILE_CONFIG, false);
                        break;
                    case SOFTWARE:
                        showFragment(FragmentIndex.SW_VERSION, false);
                        break;
                    case RESET:
                        showFragment(FragmentIndex.FACTORY_RESET, false);
                        break;
                    case DUODRIVE:
                        showFragment(FragmentIndex.DUODRIVE, false);
                        break;
                    // LEAVE only finishes the activity; no fragment is shown for it.
                    case LEAVE:
                        finish();
                        break;
                }
                // Close drawer
                invalidateOptionsMenu();
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        });
    }

    public FragmentIndex getActiveFragment() {
        return mActiveFragment;
    }

    /**
     * Shows the given fragment in the content view. The last shown fragment is not removed but
     * just hidden. A fragment that was already added is shown again.
     *
     * @param e the fragment to show
     * @param addToBackStack whether the transaction is added to the back stack
     */
    public void showFragment(FragmentIndex e, boolean addToBackStack) {
        // An enum value without a case would leave this null, and isAdded below would then throw.
        Fragment mFragment = null;
        // Choose the fragment
        switch (e) {
            case AUTO_OFF_TIME:
                mFragment = new AutoOffEditFragment();
                break;
            case ERRMEM:
                mFragment = new M25ErrorMemoryFragment();
                break;
            case PROFILE_CONFIG:
                // PROFILE_CONFIG reuses a shared instance, so it can already be added and is only
                // shown again. Every other case builds a new fragment, which is always added.
                mFragment = DriveProfileEditFragment.getInstance();
                break;
            case SW_VERSION:
                mFragment = new M25FirmwareFragment();
                break;
            case FACTORY_RESET:
                mFragment = new FactoryResetFragment();
                break;
            case DUODRIVE:
                mFragment = new DuoDriveFragment();
                break;
        }

        // Update active fragment
        mActiveFragment = e;

        // Load the fragment into the container
        // Hide last fragment
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment lFragment = fm
                .findFragmentByTag(Integer.toString(lastShownFragment.ordinal()));
        if (lFragment != null) {
            transaction.hide(lFragment);
        } else {
            AL.e("M25", "Not able to hide " + lastShownFragment);
        }
        // Show and add the new fragment
        if (mFragment.isAdded()) {
            transaction.show(mFragment);
        } else {
            Fragment oldFragment = fm.findFragmentByTag(Integer.toString(e.ordinal()));
            if (oldFragment != null) {
                transaction.remove(oldFragment);
            }
            transaction.add(R.id.content, mFragment,
                    Integer.toString(e.ordinal())).setBreadCrumbShortTitle(e.ordinal());
            transaction.show(mFragment);
        }
        if (addToBackStack) {
            transaction.addToBackStack(Integer.toString(e.ordinal()));
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        try {
            transaction.commit();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        // Update last and second last menu item
        secondLastShownFragment = lastShownFragment;
        lastShownFragment = e;
    }

    /**
     * Set a spannable title for the toolbar
     *
     * @param title The title to set
     */
    @Override
    public void setTitle(CharSequence title) {
        // title must not be null, because toString is called on it.
        Spannable titleText = new SpannableString(title.toString());
        // The colour span covers the whole title, and SPAN_INCLUSIVE_INCLUSIVE also extends it to
        // text inserted at either end.
        titleText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.dark_text_grey)), 0,
                titleText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(titleText);
    }

    /**
     * The drawer item click listener
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The clicked list position is used as a DealerModules ordinal. Without the optional
            // DuoDrive row, the rows from DUODRIVE on sit one position lower.
            if (position >= DealerModules.DUODRIVE.ordinal() && parent.getCount() < DealerModules.values().length)
                position++;
            selectModule(DealerModules.values()[position]);
        }
    }

    /**
     * Handles a selected options menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle action buttons
        if (item.getItemId() == R.id.mmi_bt_connection) {
            // dealer activity connection options!
            if (!mConnecting) {
                showConnectionOptions();
            } else
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Snackbar.make(findViewById(R.id.content),
                                R.string.please_wait, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the connection options for the wheelchairs.
     */
    public void showConnectionOptions() {
        // The stored MACs of the last left and right wheels are reloaded each time the options
        // open. "MAC" is used when none is stored.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key_filename), 0);
        mLastConnectedMACLW = preferences.getString(getString(R.string.pref_key_lastConnectedMACLW), "MAC");
        mLastConnectedMACRW = preferences.getString(getString(R.string.pref_key_lastConnectedMACRW), "MAC");

        // Only the disconnect option exists. When the wheels are not both connected, no dialog is
        // shown.
        if (M25Application.getApplication().areBothWheelsConnected()) {
            // Wheelchairs already connected, offer disconnect
            AlertDialog.Builder b = new AlertDialog.Builder(M25DealerActivity.this);
            b.setItems(new CharSequence[]{getString(R.string.close_conn), getString(R.string.cancel)},
                    new DialogInterface.OnClickListener() {

                        /**
                         * Shows an indeterminate progress dialog while pending disconnect is
                         * performed.
                         */
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 is close_conn. Item 1, cancel, just closes the list with no
                            // action.
                            if (which == 0) {
                                showIndeterminateProgressDialog(getString(R.string.disconnecting),
                                        getString(R.string.please_wait));
                                // The disconnect itself is only flagged as pending here. The
                                // progress dialog is dismissed later in onDisconnected.
                                M25Communication.getInstance().setDisconnectPending(true);
                            }
                        }
                    }
            );
            b.show();
        }
    }

    /**
     * Shows an indeterminate progress dialog with the given message, title. Can be dismissed only
     * by programmatically calling progressDialog.dismiss().
     *
     * @param title the dialog title
     * @param msg the dialog message
     */
    public void showIndeterminateProgressDialog(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier dialog is dismissed first, so only one progress dialog is referenced
                // and can later be dismissed.
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                // Indeterminate and without a cancel listener. It goes away only through dismiss
                // on progressDialog.
                progressDialog = ProgressDialog.show(mM25DealerActivity, title, msg, true);
            }
        });
    }

    /**
     * Shows a dialog that leaves professional mode when back button is pressed.
     */
    @Override
    public void onBackPressed() {
        YesNoDialog.show(this, getString(R.string.leave_pro_mode), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button leaves; any other choice keeps the dealer
                        // screen open.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * Starts a factory reset by setting the factory reset pending flag.
     */
    public void startFactoryReset() {
        // Set before the request, so initCompleted can tell a reset-triggered init apart from an
        // ordinary one.
        doingFactoryReset = true;
        showIndeterminateProgressDialog(getString(R.string.please_wait), getString(R.string.doing_factory_reset));
        M25Communication.getInstance().setFactoryResetPending();
    }

    public void onFactoryResetFailed() {
        try {
            // Any exception in here, such as a missing dialog, is swallowed, and the user message
            // is then skipped.
            progressDialog.dismiss();

            // Cleared on failure so a later init is not reported as a successful reset.
            doingFactoryReset = false;

            //notify the user
            runOnUiThread(new Runnable() {
                public void run() {
                    // Inform user
                    OKDialog.show(M25DealerActivity.getDealerActivity(),
                            getString(R.string.error),
                            getString(R.string.reset_failed), null);
                }
            });
        } catch (Exception e) {
        }
    }

    private void onFactoryResetSucceeded() {
        try {
            doingFactoryReset = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    // Inform user
                    OKDialog.show(M25DealerActivity.getDealerActivity(),
                            getString(R.string.hint),
                            getString(R.string.reset_successful), null);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * This assumes a progress dialog has been shown, because it dismisses progressDialog without a
     * null check.
     */
    public void initCompleted() {
        progressDialog.dismiss();

        // A successful factory reset is recognised only by init completing while this flag is set.
        if (doingFactoryReset) {
            onFactoryResetSucceeded();
        }
    }

    /**
     * Fragments that can be opened from the side menu.
     */
    public enum FragmentIndex {PROFILE_CONFIG, AUTO_OFF_TIME, ERRMEM, SW_VERSION, FACTORY_RESET, DUODRIVE}
}
