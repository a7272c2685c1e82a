package de.synevia.bluetoothclassic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Runs a Bluetooth discovery and reports each found device whose name starts with the filter.
 * The context is only used from start on, so it may be a service that is not attached yet.
 */
public class DeviceSearch {
    private Context mContext;
    private DeviceSearchCallback mCallback;
    private BluetoothAdapter mAdapter = null;
    private String mFilter = null;
    private boolean mRunning = false;
    private boolean mReceiverRegistered = false;
    private boolean mDiscoveryStarted = false;
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || !matchesFilter(device, intent.getStringExtra(BluetoothDevice.EXTRA_NAME))) {
                    return;
                }
                if (!mDevices.contains(device)) {
                    mDevices.add(device);
                }
                // Repeated reports of the same device are passed on as well.
                mCallback.onDeviceFound(DeviceSearch.this, device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mDiscoveryStarted = true;
                mRunning = true;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && mDiscoveryStarted) {
                finish();
            }
        }
    };

    public DeviceSearch(Context context, DeviceSearchCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Only devices whose name starts with filter are reported; null reports every device.
     */
    public void setFilter(String filter) {
        mFilter = filter;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * A running search is stopped first, so every start begins with an empty device list.
     */
    public void start() {
        stop();
        mDevices.clear();
        mDiscoveryStarted = false;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
        mRunning = true;
        if (mAdapter == null || !mAdapter.startDiscovery()) {
            finish();
            return;
        }
        mCallback.onDeviceSearchStarted();
    }

    /**
     * Safe to call at any time; a running search reports its end to the callback.
     */
    public void stop() {
        if (mRunning && mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
        finish();
    }

    private void finish() {
        if (mReceiverRegistered) {
            mReceiverRegistered = false;
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (mRunning) {
            mRunning = false;
            mCallback.onDeviceSearchFinished(new ArrayList<>(mDevices));
        }
    }

    private boolean matchesFilter(BluetoothDevice device, String extraName) {
        if (mFilter == null || mFilter.isEmpty()) {
            return true;
        }
        String name = device.getName() != null ? device.getName() : extraName;
        return name != null && name.startsWith(mFilter);
    }

    public interface DeviceSearchCallback {
        void onDeviceSearchStarted();

        void onDeviceSearchFinished(ArrayList<BluetoothDevice> devices);

        void onDeviceFound(DeviceSearch search, BluetoothDevice device);
    }
}
