/*
 * Binds the two-device Bluetooth background service, connects the left and right wheel directly or
 * by auto-connect, and forwards the service's connection callbacks to the main and dealer
 * activities. The callback object and the Bluetooth-off receiver exist only after
 * onServiceConnected. Until then, connect requests just start binding and return false, so callers
 * must repeat them. The wheel devices, their expected addresses, the connecting flag and the
 * auto-connect attempt counter are shared by the connect methods, the callback and the
 * auto-connect timer. When both wheels report connected, MACs stored in shared preferences decide
 * between plain communication and AES key setup.
 */
package de.synevia.emotion_m25;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import de.synevia.bluetoothclassic.BluetoothBackgroundService2Devices;
import de.synevia.bluetoothclassic.BluetoothClassic;
import de.synevia.bluetoothclassic.BluetoothConnection;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25PairingManager;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.firmwareupdate.M25FirmwareUpdateHelper;
import de.synevia.emotion_m25.helpers.ApplicationPreferences;
import de.synevia.emotion_m25.helpers.AssetHelper;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.service.ErrorCodeContainer;
import de.synevia.log.AL;

import java.lang.reflect.Method;
import java.util.Locale;

public class M25Application extends Application {
    /**
     * Filled by onConnectedSuccesfully when a device's address matches mAddressLW or mAddressRW.
     * Both are non-null only once both wheels are up, and they are cleared together on disconnect
     * or a failed connect.
     */
    private BluetoothDevice m25LW, m25RW;
    /**
     * Set from a connect request or onConnecting until both wheels connect, the attempt fails or
     * the link drops. While true, an unintended disconnect shows no dialog.
     */
    private boolean isConnecting = false;
    /**
     * Read only by the auto-connect timer. Every setConnecting call clears it, which is how
     * connect callbacks stop a pending timeout.
     */
    private boolean autoConnectActive = false;
    private int autoConnectAttempt = 0;
    /**
     * Expected addresses of the wheels. They start empty so the equals comparisons in the callback
     * and in areBothWheelsConnected have a non-null receiver before any connect.
     */
    private String mAddressLW="", mAddressRW="";
    /**
     * True when the requested addresses differ from the last connected pair. It is passed to
     * startCommunication and reset on disconnect or failure.
     */
    private boolean unknownAdresses = false;
    /**
     * Chooses which activity getCurrentActivity returns. The last of setM25MainActity or
     * setDealerActivity to run decides it.
     */
    private M25Activity currentActivity = M25Activity.MAIN;
    /**
     * Keeps onDischargingAborted from stacking dialogs. It is cleared when a discharging dialog is
     * confirmed.
     */
    private boolean showingDischargingAbortedDialog=false;

    private enum M25Activity {MAIN,DEALER};

    public enum MainModules {MODULE_COCKPIT, MODULE_TOUR_LIST, MODULE_CRUISE, MODULE_SPEED,
            MODULE_REMOTE, MODULE_SIGNALS, MODULE_INFO, MODULE_TRAVEL, MODULE_SETTINGS, MODULE_DEALER}

    public enum DealerModules {DRIVE_PROFILES, AUTO_OFF, SOFTWARE, ERRMEM, RESET, DUODRIVE, LEAVE}

    /**
     * Conversion factors: 1 kg = 2.20462 lb, 1 m = 3.28084 ft, 1 mi = 1.609344 km.
     */
    public static final double LBS_FACTOR=2.20462;
    public static final double FOOT_FACTOR = 3.28084;
    public static final double MI_FACTOR = 1.609344;

    /**
     * Request codes for startActivityForResult results; activateAES uses RC_QR_SCAN.
     */
    public static final int RC_BLUETOOTH_DEV_SEARCH = 1;
    public static final int RC_ENABLE_BT = 2;
    public static final int RC_OPEN_FILE = 3;
    public static final int RC_MANUAL_ACTIVITY = 4;
    public static final int RC_FIRSTAID_ACTIVITY = 5;
    public static final int RC_DEALER_ACTIVITY = 6;
    public static final int RC_QR_SCAN = 10;
    public static final int RC_REQUEST_ALL_PERMISSIONS = 34;

    /**
     * Values stored under pref_key_unit. getActiveUnit falls back to UNIT_KM.
     */
    public static final int UNIT_KM = 0;
    public static final int UNIT_MI = 1;

    private BluetoothConnection.BluetoothCallback mBluetoothCallback;
    /**
     * Static so getBTService and isAtLeastOneWheelConnected work without an instance. mService is
     * handed out only while mBluetoothServiceBound is true.
     */
    private static BluetoothBackgroundService2Devices mService;
    private static boolean mBluetoothServiceBound;

    private String mapCreatorFilePath;
    private String mapResourcesDirPath;
    private ApplicationPreferences appPrefs;
    private M25MainActivity mMainActivity;
    private M25DealerActivity mDealerActivity;
    private ErrorCodeContainer detailedErrors;

    /**
     * Assigned in onCreate, or lazily by getApplication if asked for earlier.
     */
    private static M25Application mContext;
    public static final int RC_PLACE_AUTOCOMPLETE_START_REQUEST_CODE = 1001;
    public static final int RC_PLACE_AUTOCOMPLETE_DEST_REQUEST_CODE = 1002;

    /**
     * When the adapter turns off, it reports one disconnect through the same callback used for
     * real link loss: the left wheel if stored, otherwise the right. If neither is stored, nothing
     * happens.
     */
    private final BroadcastReceiver mBluetoothOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case, so the broadcast is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (mBluetoothCallback != null) {
                            if(m25LW!=null)
                                mBluetoothCallback.onDisconnected(m25LW);
                            else if(m25RW!=null)
                                mBluetoothCallback.onDisconnected(m25RW);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Returns null whenever the bound flag is false, even if mService still refers to a service
     * from before onServiceDisconnected.
     */
    public static BluetoothBackgroundService2Devices getBTService() {
        if (mBluetoothServiceBound)
            return mService;
        return null;
    }

    /**
     * True if either address is connected, e.g. left up and right down gives true. Without a bound
     * service it gives false.
     */
    public static boolean isAtLeastOneWheelConnected(String addrLW, String addrRW) {
        if(getBTService()==null)
            return false;
        return getBTService().isDeviceConnected(addrLW) || getBTService().isDeviceConnected(addrRW);
    }

    /**
     * Before onCreate has set mContext, the current application is fetched through
     * ActivityThread.currentApplication by reflection. If that throws, the stack trace is printed
     * and null is returned.
     */
    public static M25Application getApplication() {
        if (mContext == null) {
            try {
                @SuppressLint("PrivateApi")
                Method method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
                mContext = (M25Application) method.invoke(null, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mContext;
    }

    public BluetoothDevice getM25LW() {
        return m25LW;
    }

    public BluetoothDevice getM25RW() {
        return m25RW;
    }

    /**
     * Asks the service about the expected addresses rather than checking m25LW/m25RW, so it
     * reflects link state even before the callback has stored both devices.
     */
    public boolean areBothWheelsConnected() {
        return ((getBTService() != null)
                && mAddressLW!=null
                && mAddressRW!=null
                && getBTService().isDeviceConnected(mAddressLW)
                && getBTService().isDeviceConnected(mAddressRW));
    }

    /**
     * Exchanges the left and right roles and their expected addresses. It needs both devices set,
     * because getAddress is called on each.
     */
    public void swapWheels() {
        BluetoothDevice tmp = m25LW;
        m25LW = m25RW;
        m25RW = tmp;

        mAddressLW=m25LW.getAddress();
        mAddressRW=m25RW.getAddress();
    }

    private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the two-device service's binder type to reach the service
            // instance.
            mService = ((BluetoothBackgroundService2Devices.BTCommunicationBinder2Devices)service).getService();
            mBluetoothServiceBound = true;
            // after successful binding, set up the connection callbacks
            initBluetoothCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, getBTService returns null. The receiver registered in
            // initBluetoothCallback is unregistered here.
            mBluetoothServiceBound = false;
            unregisterReceiver(mBluetoothOffReceiver);
        }
    };

    /**
     * Builds the callback handed to connectDevices and autoconnectDevices, then registers the
     * Bluetooth-off receiver. It runs on every successful bind.
     */
    private void initBluetoothCallback() {
        // Initializing callback functions
        mBluetoothCallback = new BluetoothConnection.BluetoothCallback() {
            @Override
            public void onDisconnected(BluetoothDevice device) {
                // Any pairing in progress is cancelled and the unknown-address state is dropped
                // before the activities are told.
                M25PairingManager.getInstance().cancel();
                unknownAdresses=false;

                if(mMainActivity!=null)
                    mMainActivity.onDisconnected();
                if(mDealerActivity!=null)
                    mDealerActivity.onDisconnected();
                M25FirmwareUpdateHelper.getInstance().onDisconnected();
                // An intended disconnect, or a drop during connecting, shows no dialog; only the
                // intended case reports completion. Otherwise the dialog appears only if both
                // wheels had been stored, i.e. after a full connection.
                if (M25Communication.getInstance().isIntendedDisconnect() || isConnecting) {
                    // disconnected by user
                    if (M25Communication.getInstance().isIntendedDisconnect())
                    {
                        if(mMainActivity!=null)
                            mMainActivity.intendedDisconnectCompleted();
                        if(mDealerActivity!=null)
                            mDealerActivity.intendedDisconnectCompleted();
                    }
                } else {
                    if(mMainActivity!=null && m25LW!=null && m25RW!=null)
                        mMainActivity.showDisconnectedDialog(M25Wheelchair.getInstance().areBothWheelsinFlightMode());
                }
                // Communication is stopped only while a wheel is still stored. A later
                // onDisconnected for the other wheel, or from the off receiver, finds both null
                // and skips the stop.
                if (m25LW != null || m25RW != null) {
                    m25LW = null;
                    m25RW = null;
                    M25Communication.getInstance().stopCommunication();
                }

                // The wheelchair state is reset and any connecting or auto-connect state is
                // cleared, whichever path was taken above.
                M25Wheelchair.getInstance().resetValues();
                setConnecting(false);
                cancelAutoconnecting();

                AL.e("M25", " onDisconnected " + device.toString());
            }

            // Both wheels' connect threads call in; one at a time, so only the second one starts.
            @Override
            public synchronized void onConnectedSuccesfully(BluetoothDevice device) {
                AL.e("M25", " onConnectedSuccesfully " + device.toString());
                // A device whose address matches neither expected address changes nothing and
                // cannot complete the pair.
                if (device.getAddress().equals(mAddressLW))
                    m25LW = device;
                else if (device.getAddress().equals(mAddressRW))
                    m25RW = device;
                // AES stays off until the checks below turn it on through activateAES.
                M25Wheelchair.setAesActive(false);
                if (m25LW != null && m25RW != null) {
                    // Devices connected without encryption basis! Check, if encryption could be used
                    M25Application application =
                            M25Application.getApplication();

                    SharedPreferences pref =
                            application.getSharedPreferences(application.getString(R.string.pref_key_filename),
                                    MODE_PRIVATE);
                    String keyMacStandardLw = pref.getString(application.getString(R.string.pref_key_standard_mac_lw), "");
                    String keyMacStandardRw = pref.getString(application.getString(R.string.pref_key_standard_mac_rw), "");
                    String keyMacAesLW = pref.getString(application.getString(R.string.pref_key_aes_mac_lw), "");
                    String keyMacAesRW = pref.getString(application.getString(R.string.pref_key_aes_mac_rw), "");

                    // Stored AES MACs must match on the same side. Standard MACs may match in
                    // either order: stored lw=A, rw=B with mAddressLW=B, mAddressRW=A passes both
                    // conditions and sets the activation state to INIT.
                    if(keyMacAesLW.equals(mAddressLW) && keyMacAesRW.equals(mAddressRW)) {
                        activateAES();
                    } else {
                        // Both wheels match the stored standard MACs, so init the AES activation state
                        if((mAddressLW.equals(keyMacStandardLw)  || mAddressLW.equals(keyMacStandardRw))
                                && (mAddressRW.equals(keyMacStandardLw) || mAddressRW.equals(keyMacStandardRw)))
                            M25Wheelchair.getInstance().setAesActivationState(M25Wheelchair.AES_ACTIVATION_STATE.INIT);

                        // Plain start. The unknown-address flag tells the communication layer the
                        // pair differs from the last connected one.
                        M25Communication.getInstance().startCommunication(m25LW.getAddress(), m25RW.getAddress(), false, unknownAdresses, null, null);
                    }

                    // This also clears autoConnectActive, so a pending auto-connect timeout will
                    // not report failure afterwards.
                    setConnecting(false);
                    if(mMainActivity!=null)
                        mMainActivity.onConnected();
                    if(mDealerActivity!=null)
                        mDealerActivity.onConnected();
                }
            }

            @Override
            public void onConnecting(BluetoothDevice device) {
                AL.e("M25", " onConnecting " + device.toString());
                // setConnecting clears autoConnectActive, so reaching this stage stops the
                // auto-connect timeout.
                setConnecting(true);
                if(mMainActivity!=null)
                    mMainActivity.onConnecting();
                if(mDealerActivity!=null)
                    mDealerActivity.onConnecting();
            }

            @Override
            public void onConnectingFailed(BluetoothDevice device) {
                // One failed device drops both stored wheels and any auto-connect, so the next
                // attempt starts from nothing.
                unknownAdresses=false;
                m25LW = null;
                m25RW = null;
                cancelAutoconnecting();
                setConnecting(false);
                AL.e("M25", " onConnectionFailed " + device.toString());
                if(mMainActivity!=null)
                    mMainActivity.onConnectingFailed();
                if(mDealerActivity!=null)
                    mDealerActivity.onConnectingFailed();
            }

            @Override
            public void onBondingNecessary(boolean necessary) {
                AL.e("M25", " onBondingNecessary: " + necessary);
            }
        };
        // register mBluetoothOffReceiver
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(mBluetoothOffReceiver, filter);
    }

    /**
     * dev1 becomes the left wheel and dev2 the right. When the service is not bound, it only
     * starts binding and returns false, so the caller must retry after onServiceConnected. With
     * unknownAdresses true, the AES state is set to INIT even in that case.
     */
    public boolean connectWheels(BluetoothDevice dev1, BluetoothDevice dev2,boolean unknownAdresses) {
        if (unknownAdresses)
            M25Wheelchair.getInstance().setAesActivationState(M25Wheelchair.AES_ACTIVATION_STATE.INIT);
        if (mBluetoothServiceBound) {
            this.unknownAdresses = unknownAdresses;
            setConnecting(true);
            mAddressLW = dev1.getAddress();
            mAddressRW = dev2.getAddress();
            mService.connectDevices(mBluetoothCallback, dev1, dev2, false);
            return true;
        } else {
            bindService(new Intent(this, BluetoothBackgroundService2Devices.class), mBluetoothServiceConnection, BIND_AUTO_CREATE);
        }
        return false;
    }

    public boolean isUnknownAdresses() {
        return unknownAdresses;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Every call clears autoConnectActive, including setConnecting(true). Auto-connect therefore
     * sets that flag only after calling this.
     */
    public void setConnecting(boolean connecting) {
        autoConnectActive=false;
        isConnecting = connecting;
    }

    /**
     * Does nothing while the service is not bound.
     */
    public void cancelAutoconnecting() {
        if (mBluetoothServiceBound) {
            mService.cancelAutoConnecting();
            setConnecting(false);
        }
    }

    /**
     * Stored last-connected MACs default to the literal "MAC" when absent.
     */
    public boolean tryToAutoConnectM25Wheels(DefaultActivity activity, final String addrLW, final String addrRW) {
        // Check whether the addresses match the last connected wheels
        String lastC1 = getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE).
                getString(getString(R.string.pref_key_lastConnectedMACLW), "MAC");
        String lastC2 = getSharedPreferences(getString(R.string.pref_key_filename), Context.MODE_PRIVATE).
                getString(getString(R.string.pref_key_lastConnectedMACRW), "MAC");
        int swap = 0;
        // Example: last LW=A, RW=B; called with addrLW=B, addrRW=A. Both are in the stored pair
        // and lastC1 differs from addrLW, so swap=1 and later mAddressLW=A, mAddressRW=B. Called
        // with C and D, the pair is unknown and no swap is made.
        if(!((lastC1.equals(addrLW) || lastC1.equals(addrRW)) && (lastC2.equals(addrLW) || lastC2.equals(addrRW)))) {
            unknownAdresses = true;
        } else {
            if(lastC1.equals(addrLW))
                unknownAdresses = false;
            else {
                swap = 1;
                unknownAdresses = false;
            }
        }

        // Check permission
        if (!activity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, activity.getString(R.string.expl_location_perm_bluetooth), (perm, granted) -> {
            // When permission arrives later, the whole method is re-run from the listener; this
            // call has already returned false.
            if (granted) {
                M25Application.getApplication().tryToAutoConnectM25Wheels(activity, addrLW, addrRW);
            }
        })) return false;

        // next check if Location is Enabled
        if (!SystemHelpers.checkLocationEnabledForBluetooth(M25Application.getApplication().getMainActivity())) {
            return false;
        }

        // Check if Bluetooth is enabled
        if (!BluetoothClassic.isEnabled()) return false;
        if (mBluetoothServiceBound) {
            // Stops any earlier auto-connect before starting a new one with the possibly swapped
            // order.
            cancelAutoconnecting();
            AL.i("M25", "Will try to autoconnect: " + addrLW + " & " + addrRW);
            if (swap == 0) {
                mAddressLW = addrLW;
                mAddressRW = addrRW;
                mService.autoconnectDevices(mBluetoothCallback, addrLW, addrRW, false);
            } else {
                mAddressLW = addrRW;
                mAddressRW = addrLW;
                mService.autoconnectDevices(mBluetoothCallback, addrRW, addrLW, false);
            }
            // Must precede setting autoConnectActive, because setConnecting clears it.
            setConnecting(true);
            autoConnectActive = true;
            // Each attempt captures its own number. If attempt 1's timer fires after attempt 2 has
            // started, 1 differs from 2 and that timer does nothing.
            final int attempt = ++autoConnectAttempt;
            // Gives up after 8000 ms unless a connect callback has called setConnecting meanwhile
            // and so cleared autoConnectActive, or a newer attempt has been started.
            MyTimer myTimer = new MyTimer(8000, false, new MyTimer.MyTimerListener() {
                @Override
                public void timerExceeded() {
                    if (autoConnectActive && attempt == autoConnectAttempt) {
                        if (mMainActivity != null)
                            mMainActivity.onConnectingFailed();
                        if (mDealerActivity != null)
                            mDealerActivity.onConnectingFailed();
                        cancelAutoconnecting();
                    }
                }
            });
            myTimer.start();
            return true;
        } else {
            bindService(new Intent(this, BluetoothBackgroundService2Devices.class), mBluetoothServiceConnection, BIND_AUTO_CREATE);
        }
        return false;
    }

    /**
     * Closes the link and clears pending auto-connect and connecting state. It does nothing
     * without a bound service.
     */
    public void disconnectM25() {
        if (mBluetoothServiceBound) {
            mService.closeConnection();
            //cancel pending autoconnectroutines
            cancelAutoconnecting();
            setConnecting(false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setAppPrefs(new ApplicationPreferences(this));
        // Binding starts at process start, so onServiceConnected usually builds the callback
        // before the first connect request.
        bindService(new Intent(this, BluetoothBackgroundService2Devices.class), mBluetoothServiceConnection, BIND_AUTO_CREATE);
        // From here on getApplication returns this instance without reflection.
        mContext = this;
        M25FirmwareUpdateHelper.getInstance().init();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Returns UNIT_KM when no unit has been stored.
     */
    public int getActiveUnit() {
        return getSharedPreferences(getString(R.string.pref_key_filename), MODE_PRIVATE).
                getInt(getString(R.string.pref_key_unit), UNIT_KM);
    }

    public void setActiveUnit(int unit) {
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.pref_key_filename), MODE_PRIVATE).edit();
        editor.putInt(getString(R.string.pref_key_unit), unit);
        // commit writes synchronously, so a following getActiveUnit sees the new value.
        editor.commit();
    }

    public enum Language {DE, EN, NL, FR, NB}

    public Language getActiveLanguage() {
        // Any unsupported system language, e.g. "es", stays EN.
        Language res = Language.EN;
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("de"))
            res = Language.DE;
        else if (lang.equals("en"))
            res = Language.EN;
        else if (lang.equals("fr"))
            res = Language.FR;
        else if (lang.equals("nl"))
            res = Language.NL;
        else if (lang.equals("nb"))
            res = Language.NB;
        return res;
    }

    public void setM25MainActity(M25MainActivity act) {
        mMainActivity = act;
        currentActivity = M25Activity.MAIN;
        // Loads the error-code table from assets. getErrorCodeById depends on this having run
        // first.
        initErrorMessages();
    }

    public void setDealerActivity(M25DealerActivity act) {
        mDealerActivity = act;
        currentActivity = M25Activity.DEALER;
    }

    public M25MainActivity getMainActivity() {
        return mMainActivity;
    }

    public Activity getCurrentActivity() {
        // DEALER returns the dealer activity; anything else returns the main activity.
        switch (currentActivity) {
            case DEALER:
                return mDealerActivity;
            case MAIN:
            default:
                return mMainActivity;
        }
    }

    public ApplicationPreferences getAppPrefs() {
        return appPrefs;
    }

    public void setAppPrefs(ApplicationPreferences appPrefs) {
        this.appPrefs = appPrefs;
    }

    public String getMapCreatorFilePath() {
        return mapCreatorFilePath;
    }

    public void setMapCreatorFilePath(String mapCreatorFilePath) {
        this.mapCreatorFilePath = mapCreatorFilePath;
    }

    public String getMapResourcesDirPath() {
        return mapResourcesDirPath;
    }

    public void setMapResourcesDirPath(String mapResourcesDirPath) {
        this.mapResourcesDirPath = mapResourcesDirPath;
    }

    private void initErrorMessages() {
        AssetHelper assetHelper = new AssetHelper(this);
        detailedErrors = (ErrorCodeContainer) assetHelper.getContent(getString(R.string.errorCodesDetailedFileName), ErrorCodeContainer.class);
    }

    public ErrorCodeContainer.ErrorCode getErrorCodeById(byte id) {
        return detailedErrors.getCodeById(id);
    }

    /**
     * A known code shows an error or warning dialog; an unknown non-zero code shows a generic one
     * with the raw number. Code 0 with no table entry shows nothing. Exceptions, e.g. with no
     * current activity, are printed.
     */
    public void showNewError(byte errorCode, boolean isLeft) {
        final ErrorCodeContainer.ErrorCode result = M25Application.getApplication().getErrorCodeById(errorCode);
        try {
            if (result != null) {
                getCurrentActivity().runOnUiThread(() -> {
                    if(result.isError())
                       OKDialog.show(getCurrentActivity(), getString(R.string.error),
                            String.format(result.getLiveMessage() + "\n\n" + result.getSolution(), isLeft ? getString(R.string.left)
                                    : getString(R.string.right)), null);
                    else
                        OKDialog.show(getCurrentActivity(), getString(R.string.warning),
                                String.format(result.getLiveMessage() + "\n\n" + result.getSolution(), isLeft ? getString(R.string.left)
                                        : getString(R.string.right)), null);

                });
            } else if (errorCode != 0x00) {
                getCurrentActivity().runOnUiThread(() -> OKDialog.show(getCurrentActivity(),
                        getString(R.string.error) + " " + getString(isLeft ? R.string.left : R.string.right) + ": " + errorCode + " ",
                        getString(R.string.errorDescription) + ": " + getString(R.string.unknown), null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDischargingFinishedForBothWheels() {
        // Stop-discharging is flagged pending before the dialog. Confirming the dialog also clears
        // the aborted-dialog guard.
        M25Communication.getInstance().setStopDischargingPending(true);

        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OKDialog.show(getCurrentActivity(), getString(R.string.hint), getString(R.string.discharging_finished), (dialog, which) -> {
                    showingDischargingAbortedDialog = false;
                });
            }
        });
    }

    public void onDischargingAborted() {
        M25Communication.getInstance().setStopDischargingPending(true);

        // While an aborted dialog is shown, further aborts only set the pending flag.
        if (!showingDischargingAbortedDialog) {
            showingDischargingAbortedDialog = true;
            getCurrentActivity().runOnUiThread(() -> OKDialog.show(getCurrentActivity(), getString(R.string.caution), getString(R.string.discharging_aborted_charger), (dialog, which) -> {
                showingDischargingAbortedDialog = false;
            }));
        }
    }

    /**
     * Needs the main activity to be set, because the key checks and prompts run on its UI thread.
     */
    public void activateAES() {
        // AES is marked active before the UI task runs. The keys and MACs are read now and
        // captured by the lambda.
        M25Wheelchair.setAesActive(true);
        M25Application application = M25Application.getApplication();
        // Get keys and macs from the preferences
        SharedPreferences pref = application.getSharedPreferences(application.getString(R.string.pref_key_filename), MODE_PRIVATE);
        String keyLW = pref.getString(application.getString(R.string.pref_key_aes_key_lw), "");
        String keyRW = pref.getString(application.getString(R.string.pref_key_aes_key_rw), "");
        String keyMacLW = pref.getString(application.getString(R.string.pref_key_aes_mac_lw), "");
        String keyMacRW = pref.getString(application.getString(R.string.pref_key_aes_mac_rw), "");
        mMainActivity.runOnUiThread(() -> {
            // Re-checked on the UI thread, because the wheels may have disconnected or AES may
            // have been turned off since the task was posted.
            if (M25Wheelchair.aesActive() && M25Application.getApplication().areBothWheelsConnected()) {
                // Without stored keys for these wheels, scan the QR code
                if (keyLW.equals("") || keyRW.equals("") || !keyMacLW.equals(mAddressLW) || !keyMacRW.equals(mAddressRW)) {
                    // With missing keys or MACs from a different pair, a QR scan starts with the
                    // left wheel. The result returns under RC_QR_SCAN.
                    mMainActivity.startActivityForResult(new Intent(mMainActivity, ZXingQRCodeActivity.class).putExtra(ZXingQRCodeActivity.EXTRA_SCAN_MODE, ZXingQRCodeActivity.SCAN_MODE_LW), RC_QR_SCAN);
                } else {
                    // Reuse the keys of the current session or ask for the PIN
                    if(M25Communication.getInstance().hasKeysFromCurrentSession())
                        M25Communication.getInstance().startCommunicationUsingExistingKeys(keyMacLW, keyMacRW);
                    else
                        mMainActivity.askForPin();
                }
            }
        });
    }
 }
