/*
 * Keeps one Bluetooth classic link for clients that bind to it and get the service object through
 * the binder. Callers either connect a known BluetoothDevice directly, or ask for an auto-connect
 * by MAC address. Auto-connect starts a device search and connects once the search reports that
 * address. Reads and writes go through the current BluetoothConnection only while its state is
 * CONNECTED, and otherwise return -1 or false. Unbinding cancels any auto-connect and closes the
 * link.
 */
package de.synevia.bluetoothclassic;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

public class BluetoothBackgroundService extends Service {
    private final IBinder mBinder = new BTCommunicationBinder();
    private BluetoothConnection mBluetoothConnection;
    private BluetoothConnection.BluetoothCallback mBluetoothCallback;
    private String mMacAdress = "";
    private boolean mSecure = false;
    /**
     * Declared above mAutoconnectSearch on purpose: field initializers run in textual order, so
     * this callback is already assigned when the search is built below; declared after it, the
     * search would receive null.
     */
    private DeviceSearch.DeviceSearchCallback mAutoConnectSearchCallback = new DeviceSearch.DeviceSearchCallback() {
        @Override
        public void onDeviceSearchStarted() {}

        @Override
        public void onDeviceSearchFinished(ArrayList<BluetoothDevice> list) {}

        @Override
        public void onDeviceFound(DeviceSearch search, BluetoothDevice device) {
            // Addresses are compared as exact strings, so the stored MAC must match the case and
            // format that getAddress() returns. After cancelAutoConnecting the callback is null,
            // so a match only stops the search.
            if(device.getAddress().equals(mMacAdress)) {
                if (mBluetoothCallback != null) {
                    connectDevice(mBluetoothCallback, device, mSecure );
                }
                mAutoconnectSearch.stop();
            }
        }
    };

    private DeviceSearch mAutoconnectSearch = new DeviceSearch(this, mAutoConnectSearchCallback);


    public class BTCommunicationBinder extends Binder {
        public BluetoothBackgroundService getService() {
            return BluetoothBackgroundService.this;
        }
    }

    /**
     * Returns false while no connection object exists, for example before the first connect or
     * after closeConnection.
     */
    public boolean isDeviceConnected(String macAddress) {
        return mBluetoothConnection != null && mBluetoothConnection.isDeviceConnected(macAddress);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        cancelAutoConnecting();
        if (mBluetoothConnection != null) {
            mBluetoothConnection.closeConnection();
        }
        return super.onUnbind(intent);
    }

    public void closeConnection() {
        mAutoconnectSearch.stop();
        if(mBluetoothConnection != null) mBluetoothConnection.closeConnection();
        mBluetoothConnection = null;
    }

    /**
     * closeConnection runs first, which stops the auto-connect search and drops the old link, so
     * the service holds at most one connection. The new one connects on its own thread and reports
     * through BTCallback.
     */
    public void connectDevice(BluetoothConnection.BluetoothCallback BTCallback, BluetoothDevice device, boolean secure) {
        closeConnection();
        mBluetoothConnection = new BluetoothConnection(this);
        mBluetoothConnection.connectToDevice(BTCallback, device, secure);
    }

    /**
     * Returns -1 here when not connected. From a live connection the result is a byte 0..255, -1
     * on a stream error, or -2 when timeout ms pass with no data.
     */
    public int readSingleByte(int timeout) {
        if(mBluetoothConnection != null && mBluetoothConnection.getState() == BluetoothConnection.CONNECTED) {
            return mBluetoothConnection.readSingleByte(timeout);
        }
        return -1;
    }

    public int readByteArray(byte[] byteArray, int timeout) {
        if(mBluetoothConnection != null && mBluetoothConnection.getState() == BluetoothConnection.CONNECTED) {
            return mBluetoothConnection.read(byteArray, timeout);
        }
        return -1;
    }

    public boolean writeByteArray(byte[] byteArray) {
        if(mBluetoothConnection != null && mBluetoothConnection.getState() == BluetoothConnection.CONNECTED) {
            mBluetoothConnection.write(byteArray);
            return true;
        }
        return false;
    }

    /**
     * Stops any running search before replacing the target, so a search already under way cannot
     * connect to the previous address. The search callback then reads these fields.
     */
    public void autoconnectDevice(BluetoothConnection.BluetoothCallback BTCallback, String deviceMacAddress, boolean secure) {
        mAutoconnectSearch.stop();
        mBluetoothCallback = BTCallback;
        mMacAdress = deviceMacAddress;
        mSecure = secure;
        mAutoconnectSearch.start();
    }

    public void cancelAutoConnecting() {
        mBluetoothCallback = null;
        mAutoconnectSearch.stop();
        mMacAdress = "";
    }
}
