/*
 * Splash screen that runs once-per-start preference migration and then forwards to the main screen
 * or to the manual-acceptance screen. onCreate finishes at once if a main activity already exists.
 * Otherwise it migrates preferences and calls startMainActivity, which picks the next activity
 * from a stored acceptance flag. When both last-connected wheel MACs are known and Bluetooth is
 * off, it asks for Bluetooth to be enabled and hands the forward step to onActivityResult under
 * request code 2. Every other path forwards after a 2500 ms delay.
 */
package de.synevia.emotion_m25;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import de.synevia.bluetoothclassic.BluetoothClassic;
import de.synevia.emotion_m25.helpers.DataHelpers;

public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";
    public static final String EXTRA_BT_DEVICE = "btDev";
    public static int newMapVersionDetected;
    private boolean update = false;
    /**
     * Chosen in startMainActivity and read later by the delayed runnables and onActivityResult, so
     * it must be set before any of them runs.
     */
    private Class nextActivity;
    private long startLibInitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.splash_layout);
        // make sure the main activity isn't already / not any more running
        try {
            // A non-null main activity means the app is already running, so the splash only closes
            // and starts nothing.
            if (M25Application.getApplication().getMainActivity() != null) {
                finish();
            } else {
                standardInitialization();
                startMainActivity();
            }
        } catch (Exception e) {
            // If the check or the startup throws, the preference migration still runs, but the
            // splash closes without forwarding to any activity.
            standardInitialization();
            finish();
        }
    }


    /**
     * Migrates stored preferences before the next screen reads them. A PIN stored in plain text is
     * replaced by its SHA-512 hash and the plain entry is blanked, so on a later launch it is
     * empty and gets skipped. The isEmpty calls here expect getStringPreference to return a
     * non-null string for a missing key.
     */
    private void standardInitialization() {
        // replace a plain stored PIN by its hash and delete the plain one
        String oldPIN = M25Application.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_pin));
        if (!oldPIN.isEmpty()) {
            M25Application.getApplication().getAppPrefs().saveStringPreference(getString(R.string.pref_key_hashed_remote_pin), DataHelpers.sha512(oldPIN));
            M25Application.getApplication().getAppPrefs().saveStringPreference(getString(R.string.pref_key_pin), "");
        }

        String aesKeyLW = M25Application.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_aes_key_lw));
        String prefMACLW = M25Application.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_lastConnectedMACLW));
        String prefMACRW = M25Application.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_lastConnectedMACRW));

        final String prefStoredMACLW = M25Application.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_standard_mac_lw));
        final String prefStoredMACRW = M25Application.getApplication().getAppPrefs().getStringPreference(getString(R.string.pref_key_standard_mac_rw));


        //if no mac for wheels and no key were stored, then store the last connected macs as standard macs.
        if (aesKeyLW.isEmpty() && prefStoredMACLW.isEmpty() && prefStoredMACRW.isEmpty()) {
            M25Application.getApplication().getAppPrefs().saveStringPreference(getString(R.string.pref_key_standard_mac_lw), prefMACLW);
            M25Application.getApplication().getAppPrefs().saveStringPreference(getString(R.string.pref_key_standard_mac_rw), prefMACRW);
        }
    }

    /**
     * get application version
     *
     * @return version number as integer
     */
    public int getVersionCode() {
        // Stays 0 when the package lookup throws NameNotFoundException.
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    private void startMainActivity() {
        // Get the last connected MACs to allow autoconnect
        final String prefMACLW = getSharedPreferences(getString(R.string.pref_key_filename), MODE_PRIVATE).getString(
                getString(R.string.pref_key_lastConnectedMACLW), "MAC");
        final String prefMACRW = getSharedPreferences(getString(R.string.pref_key_filename), MODE_PRIVATE).getString(
                getString(R.string.pref_key_lastConnectedMACRW), "MAC");

        // Only after the manual has been accepted (the flag is written by StartManualPDFActivity)
        // does the app go straight to M25MainActivity; until then, StartManualPDFActivity comes
        // first.
        if (getSharedPreferences(getString(R.string.pref_key_filename), MODE_PRIVATE).getBoolean(getString(R.string.pref_key_manual_read_accepted), false)) {
            nextActivity = M25MainActivity.class;

        } else {
            nextActivity = StartManualPDFActivity.class;
        }

        // Both wheel MACs must differ from the default "MAC" for the Bluetooth check to happen;
        // with either one missing, the app simply forwards after the delay.
        if (!prefMACLW.equals("MAC") && !prefMACRW.equals("MAC")) {
            if (!BluetoothClassic.isEnabled()) {
                try {
                    // Request code 2 sends the user's answer to onActivityResult, which then does
                    // the forward step; this branch schedules nothing itself.
                    BluetoothClassic.requestEnable(this, 2);
                } catch (Exception e) {
                    // workaround if requestEnable fails
                    Handler handler = new Handler();
                    // If the enable request throws, the same 2500 ms delayed forward is used, so
                    // the splash cannot hang.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            finish();
                            startActivity(new Intent(SplashActivity.this, nextActivity));
                        }
                    }, 2500);
                }
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                        startActivity(new Intent(SplashActivity.this, nextActivity));
                    }
                }, 2500);
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                    startActivity(new Intent(SplashActivity.this, nextActivity));
                }
            }, 2500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 is handled; any other code leaves the splash open.
        switch (requestCode) {
            case 2:
                // If Bluetooth is still off (for example, the user declined), the next activity
                // starts at once; if it is on, the usual 2500 ms delay applies.
                if (!BluetoothClassic.isEnabled()) {
                    finish();
                    startActivity(new Intent(this, nextActivity));
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            finish();
                            startActivity(new Intent(SplashActivity.this, nextActivity));
                        }
                    }, 2500);
                }
                break;
        }
    }

}
