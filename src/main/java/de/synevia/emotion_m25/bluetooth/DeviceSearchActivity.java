/*
 * Searches for Bluetooth devices, using the search filter "M25V", and lets the user tick exactly
 * two of them. The two are returned as EXTRA_BT_DEVICE_1 and EXTRA_BT_DEVICE_2 with RESULT_OK.
 * onCreate stops M25Communication and builds the DeviceSearch. It then starts a search only once
 * checkBluetoothOn passes its checks: location permission, location services and Bluetooth
 * enabled. When a step is pending, its permission callback or onActivityResult restarts the chain.
 * Found devices are deduplicated by address, and the adapter reports checkbox changes to
 * selectionChanged, which shows Connect only for two selections. The search stops on pause and
 * destroy.
 */
package de.synevia.emotion_m25.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.synevia.bluetoothclassic.BluetoothClassic;
import de.synevia.bluetoothclassic.DeviceSearch;
import de.synevia.emotion_m25.DefaultActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.SystemHelpers;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.helpers.HintDialog;

import java.util.ArrayList;

public class DeviceSearchActivity extends DefaultActivity {

    /**
     * Addresses seen in the current search, used to skip repeats; refreshDevices clears it.
     */
    private ArrayList<String> deviceAdresses = new ArrayList<>();
    public final static String EXTRA_BT_DEVICE_1 = "btDev1";
    public final static String EXTRA_BT_DEVICE_2 = "btDev2";

    private DeviceSearchArrayAdapter visibleDevsArrayAdapter;
    /**
     * The same list object is passed to the adapter, which appends to it in add and empties it in
     * clear, so both classes see the same items.
     */
    private ArrayList<BluetoothDeviceListItem> foundDevs;
    private ListView lvVisibleDevs;
    private Button btnScan;
    private Button btnConnect;
    private TextView lblSelect2Wheels;
    private DeviceSearch deviceSearch;

    /**
     * The first and second selected items in list order, set by selectionChanged and read by the
     * Connect button.
     */
    private BluetoothDeviceListItem d1 = null;
    private BluetoothDeviceListItem d2 = null;

    private static final String NAME_FILTER = "M25V";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devsearch_layout);

        lvVisibleDevs = findViewById(R.id.listViewNewDevices);
        btnScan = findViewById(R.id.btnScan);
        btnConnect = findViewById(R.id.btnConnect);
        lblSelect2Wheels = findViewById(R.id.lblSelect2Wheels);

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connect is only visible and enabled when selectionChanged counted exactly two
                // selections, so d1 and d2 both come from the current selection.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_BT_DEVICE_1, d1.getDevice());
                returnIntent.putExtra(EXTRA_BT_DEVICE_2, d2.getDevice());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        foundDevs = new ArrayList<>();
        if (visibleDevsArrayAdapter == null) {
            // Initialize the array adapter for the device list
            visibleDevsArrayAdapter = new DeviceSearchArrayAdapter(this, foundDevs);
            lvVisibleDevs.setAdapter(visibleDevsArrayAdapter);
        }

        // Stop communication
        M25Communication.getInstance().stopCommunication();

        // Must run before the scan button or refreshDevices can use deviceSearch.
        initDeviceSearch();

        // Start or stop the device search
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deviceSearch.isRunning()) {
                    deviceSearch.stop();
                } else {
                    refreshDevices();
                }
            }
        });

        // On true the search starts now; on false one of the permission or enable callbacks starts
        // it later.
        if (checkBluetoothOn(true)) {
            refreshDevices();
        }
    }

    /**
     * Returns true only when location permission, location services and Bluetooth are all
     * available. Passing false skips the permission step, which the permission callback does after
     * a grant so the permission is not requested again.
     */
    private boolean checkBluetoothOn(boolean askPermission) {

        if(askPermission) {

            if(!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.expl_location_perm_bluetooth), new RequestPermissionCallback() {
                @Override
                public void onRequestPermissionFinished(String permission, boolean granted) {
                    if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if(!granted) {
                            // On denial a hint is shown, and dismissing it closes the activity.
                            HintDialog.show(DeviceSearchActivity.this, getString(R.string.bluetooth_search_needs_location), (dialog, which) -> finish());
                        } else {
                            if(checkBluetoothOn(false)) {
                                refreshDevices();
                            }
                        }
                    }
                }
            })) {
                // A false result from checkPermission here means a request is pending; its callback
                // goes on from there.
                return false;
            }
        }

        if(!SystemHelpers.checkLocationEnabledForBluetooth(this)) {
            return false;
        }

        if (!BluetoothClassic.isEnabled()) {
            // Ask the user to enable Bluetooth
            BluetoothClassic.requestEnable(DeviceSearchActivity.this, 2);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2:
                // If the user declined to enable Bluetooth the activity closes; otherwise the full
                // check runs again, including the permission step.
                if(!BluetoothClassic.isEnabled()) {
                    finish();
                } else {
                    if (checkBluetoothOn(true)) {
                        refreshDevices();
                    }
                }
                break;
        }
    }

    /**
     * Clearing the list drops every selection, so Connect is hidden before the search restarts.
     * The adapter's clear empties both its own storage and foundDevs.
     */
    private void refreshDevices() {

        btnConnect.setEnabled(false);
        btnConnect.setVisibility(View.GONE);
        lblSelect2Wheels.setVisibility(View.VISIBLE);

        deviceAdresses.clear();
        foundDevs.clear();
        visibleDevsArrayAdapter.clear();
        visibleDevsArrayAdapter.notifyDataSetChanged();
        deviceSearch.start();
    }

    /**
     * Walks the list in order and counts ticked items. Example: with A, B and C listed and B and C
     * ticked, d1 is B, d2 is C and the count is 2, so Connect is shown. With all three ticked the
     * count is 3, so Connect is hidden.
     */
    protected void selectionChanged(ArrayList<BluetoothDeviceListItem> itemsArrayList) {
        int cnt = 0;
        for (BluetoothDeviceListItem item : itemsArrayList) {
            if (item.isSelected()) {
                if (cnt == 0) {
                    d1 = item;
                }
                if (cnt == 1) {
                    d2 = item;
                }
                cnt++;
            }
        }
        if (cnt == 2) {
            btnConnect.setEnabled(true);
            btnConnect.setVisibility(View.VISIBLE);
            lblSelect2Wheels.setVisibility(View.GONE);
        } else {
            btnConnect.setEnabled(false);
            btnConnect.setVisibility(View.GONE);
            lblSelect2Wheels.setVisibility(View.VISIBLE);
        }
    }

    private void initDeviceSearch() {
        deviceSearch = new DeviceSearch(this, new DeviceSearch.DeviceSearchCallback() {
            @Override
            public void onDeviceSearchStarted() {
                btnScan.setText("Stop");
            }

            @Override
            public void onDeviceSearchFinished(ArrayList<BluetoothDevice> devices) {
                btnScan.setText(R.string.do_scan);
            }

            @Override
            public void onDeviceFound(DeviceSearch search, BluetoothDevice device) {
                // Devices without a name are not listed. The address list blocks repeats here, and
                // the adapter's add checks the address again.
                if (device.getName() != null) {
                    Log.d("BluetoothClassicDemo", "Found Device: " + device.getName() + " ; " + device.getAddress());
                    if (!deviceAdresses.contains(device.getAddress())) {
                        visibleDevsArrayAdapter.add(new BluetoothDeviceListItem(device));
                        deviceAdresses.add(device.getAddress());
                    }
                }
                // The list refreshes and resizes on every found event, even when the device was
                // skipped.
                visibleDevsArrayAdapter.notifyDataSetChanged();
                ListViewHelper.setListViewHeightBasedOnContent(lvVisibleDevs);
            }
        });

        deviceSearch.setFilter(NAME_FILTER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceSearch.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The search stops on pause, and onDestroy stops it again.
        deviceSearch.stop();
    }
}
