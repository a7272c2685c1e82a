/*
 * Follows the same pattern as the single-device service, but holds two independent links, A and B,
 * that share one callback and one secure flag. Auto-connect searches for two MAC addresses and
 * remembers each matching device as it appears. It connects both only once both have been seen.
 * The per-link read and write methods check that link's state and return -1 or false when it is
 * not CONNECTED. Unbinding cancels auto-connect and closes both links.
 */
package de.synevia.bluetoothclassic;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

public class BluetoothBackgroundService2Devices extends Service {
    private final IBinder mBinder = new BTCommunicationBinder2Devices();
    private BluetoothConnection mBluetoothConnectionA;
    private BluetoothConnection mBluetoothConnectionB;
    private BluetoothConnection.BluetoothCallback mBluetoothCallback;
    private String mMacAdressA = "";
    private String mMacAdressB = "";
    /**
     * These hold the devices already matched during the current search. autoconnectDevices resets
     * them to null, so a device seen in an earlier search does not count.
     */
    private BluetoothDevice mDeviceAForAutoConnect = null;
    private BluetoothDevice mDeviceBForAutoConnect = null;
    private boolean mSecure = false;
    private DeviceSearch.DeviceSearchCallback mAutoConnectSearchCallback = new DeviceSearch.DeviceSearchCallback() {
        @Override
        public void onDeviceSearchStarted() {}

        @Override
        public void onDeviceSearchFinished(ArrayList<BluetoothDevice> list) {}

        @Override
        public void onDeviceFound(DeviceSearch search, BluetoothDevice device) {
            // Both checks run for every reported device, so if A and B share an address, the same
            // device fills both slots and gets two connections.
            if(device.getAddress().equals(mMacAdressA)) {
               mDeviceAForAutoConnect = device;
            }
            if(device.getAddress().equals(mMacAdressB)) {
                mDeviceBForAutoConnect = device;
            }
            // Example: the search reports B first, then an unrelated device, then A. Only the
            // third report finds both slots set and triggers connectDevices.
            if((mDeviceAForAutoConnect != null) && (mDeviceBForAutoConnect != null)) {
                if (mBluetoothCallback != null) {
                    connectDevices(mBluetoothCallback, mDeviceAForAutoConnect, mDeviceBForAutoConnect, mSecure);
                }
                // connectDevices already stopped the search through closeConnection. This stop
                // also covers the case where the callback is null after cancelAutoConnecting.
                mAutoconnectSearch.stop();
            }
        }
    };

    private DeviceSearch mAutoconnectSearch = new DeviceSearch(this, mAutoConnectSearchCallback);


    public class BTCommunicationBinder2Devices extends Binder {
        public BluetoothBackgroundService2Devices getService() {
            return BluetoothBackgroundService2Devices.this;
        }
    }

    /**
     * Returns true if either link reports the address as connected, so a caller cannot tell from
     * this which slot holds it.
     */
    public boolean isDeviceConnected(String macAddress) {
        boolean connected = false;
        if(mBluetoothConnectionA != null) {
            connected |= mBluetoothConnectionA.isDeviceConnected(macAddress);
        }
        if(mBluetoothConnectionB != null) {
            connected |= mBluetoothConnectionB.isDeviceConnected(macAddress);
        }
        return connected;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        cancelAutoConnecting();
        if (mBluetoothConnectionA != null) {
            mBluetoothConnectionA.closeConnection();
        }
        if (mBluetoothConnectionB != null) {
            mBluetoothConnectionB.closeConnection();
        }
        return super.onUnbind(intent);
    }

    public void closeConnection() {
        mAutoconnectSearch.stop();
        if(mBluetoothConnectionA != null) mBluetoothConnectionA.closeConnection();
        if(mBluetoothConnectionB != null) mBluetoothConnectionB.closeConnection();
        mBluetoothConnectionA = null;
        mBluetoothConnectionB = null;
    }

    /**
     * A null device leaves that slot null after closeConnection. Passing only deviceA therefore
     * also ends any previous B link.
     */
    public void connectDevices(BluetoothConnection.BluetoothCallback BTCallback, BluetoothDevice deviceA, BluetoothDevice deviceB, boolean secure) {
       closeConnection();
        if(deviceA != null) {
            mBluetoothConnectionA = new BluetoothConnection(this);
            mBluetoothConnectionA.connectToDevice(BTCallback, deviceA, secure);
        }
        if(deviceB != null) {
            mBluetoothConnectionB = new BluetoothConnection(this);
            mBluetoothConnectionB.connectToDevice(BTCallback, deviceB, secure);
        }
    }

    /**
     * Returns -1 if link A is missing or not CONNECTED. Otherwise it returns BluetoothConnection's
     * result, where -2 means the timeout passed with no data.
     */
    public int readSingleByteConnectionA(int timeout) {
        if(mBluetoothConnectionA != null && mBluetoothConnectionA.getState() == BluetoothConnection.CONNECTED) {
            return mBluetoothConnectionA.readSingleByte(timeout);
        }
        return -1;
    }
    public int readSingleByteConnectionB(int timeout) {
        if(mBluetoothConnectionB != null && mBluetoothConnectionB.getState() == BluetoothConnection.CONNECTED) {
            return mBluetoothConnectionB.readSingleByte(timeout);
        }
        return -1;
    }

    public int readByteArrayConnectionA(byte[] byteArray, int timeout) {
        if(mBluetoothConnectionA != null && mBluetoothConnectionA.getState() == BluetoothConnection.CONNECTED) {
            return mBluetoothConnectionA.read(byteArray, timeout);
        }
        return -1;
    }
    public boolean writeByteArrayConnectionA(byte[] byteArray) {
        if(mBluetoothConnectionA != null && mBluetoothConnectionA.getState() == BluetoothConnection.CONNECTED) {
            mBluetoothConnectionA.write(byteArray);
            return true;
        }
        return false;
    }
    /**
     * Returns -1 when link B is not connected. Otherwise it returns the number of bytes read, or 0
     * when nothing arrived within the timeout.
     */
    public int readByteArrayConnectionB(byte[] byteArray, int timeout) {
        if(mBluetoothConnectionB != null && mBluetoothConnectionB.getState() == BluetoothConnection.CONNECTED) {
            return mBluetoothConnectionB.read(byteArray, timeout);
        }
        return -1;
    }
    public boolean writeByteArrayConnectionB(byte[] byteArray) {
        if(mBluetoothConnectionB != null && mBluetoothConnectionB.getState() == BluetoothConnection.CONNECTED) {
            mBluetoothConnectionB.write(byteArray);
            return true;
        }
        return false;
    }

    public void autoconnectDevices(BluetoothConnection.BluetoothCallback BTCallback, String deviceAMacAddress, String deviceBMacAddress, boolean secure) {
        mAutoconnectSearch.stop();
        mDeviceAForAutoConnect = null;
        mDeviceBForAutoConnect = null;
        mBluetoothCallback = BTCallback;
        mMacAdressA = deviceAMacAddress;
        mMacAdressB = deviceBMacAddress;
        mSecure = secure;
        mAutoconnectSearch.start();
    }

    /**
     * The matched devices are left as they are here; the next autoconnectDevices clears them
     * before starting.
     */
    public void cancelAutoConnecting() {
        mBluetoothCallback = null;
        mAutoconnectSearch.stop();
        mMacAdressA = "";
        mMacAdressB = "";
    }
}
