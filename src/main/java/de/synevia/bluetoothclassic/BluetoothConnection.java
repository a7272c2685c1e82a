/*
 * Wraps one Bluetooth classic socket to a single device. connectToDevice registers a receiver for
 * ACL link events and starts a thread that opens the socket through BluetoothConnector, then
 * exposes its streams. State moves from NOT_CONNECTED to CONNECTING to CONNECTED and back, and
 * transitions are reported to one BluetoothCallback. Reads poll the input stream until data
 * arrives or a timeout passes. Read and write errors are swallowed and signalled through the state
 * or a negative return. closeConnection releases streams, socket and receiver, and is reached from
 * callers, from link-loss broadcasts and from failed connects.
 */
package de.synevia.bluetoothclassic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnection {
    private BluetoothCallback mBluetoothCallback;
    protected BluetoothAdapter mBtAdapter = null;
    protected BluetoothDevice mDevice = null;
    private BluetoothConnector.BluetoothSocketWrapper mSocketWrapper;

    protected OutputStream mOutputStream;
    protected InputStream mInputStream;
    private Context mContext;
    /**
     * Holds NOT_CONNECTED, CONNECTING or CONNECTED; it starts at 0, which is NOT_CONNECTED.
     */
    private int mState = 0;
    private boolean mBondingNecessary = false;
    private boolean mSecure;

    /**
     * The receiver gets ACL events for every device, so it acts only on the one this connection
     * targets.
     */
    private final BroadcastReceiver mConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device.equals(mDevice)) {
                // BOND_BONDING and BOND_NONE both report true, and BOND_BONDED reports false. Any
                // other bond state reports the previous value unchanged.
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_BONDING:
                            // falls through: bonding still in progress counts as necessary
                            mBondingNecessary = true;
                        case BluetoothDevice.BOND_NONE:
                            mBondingNecessary = true;
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            mBondingNecessary = false;
                            break;
                        default:
                            break;
                    }
                    mBluetoothCallback.onBondingNecessary(mBondingNecessary);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    if (mBluetoothCallback != null) {
                        // Setting the state first makes closeConnection skip its own
                        // onDisconnected call, so the callback below fires once per lost link.
                        setState(NOT_CONNECTED);
                        closeConnection();
                        mBluetoothCallback.onDisconnected(device);
                    }
                }
            }
        }
    };
    public static final int NOT_CONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    public BluetoothConnection(Context context) {
        mContext = context;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mBondingNecessary = false;
        mSecure = false;
    }

    /**
     * A null mDevice throws inside the try and yields false. An address mismatch or any state
     * other than CONNECTED also yields false.
     */
    public boolean isDeviceConnected(String macAddress) {
        try {
            if ((mDevice.getAddress().equals(macAddress)) && (mState == CONNECTED)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public void closeConnection() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutputStream = null;
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }
        if (mSocketWrapper != null) {
            try {
                mSocketWrapper.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocketWrapper = null;
        }
        // onDisconnected fires only when leaving CONNECTING or CONNECTED, so repeated closes do
        // not report twice.
        if (getState() != NOT_CONNECTED) mBluetoothCallback.onDisconnected(mDevice);
        setState(NOT_CONNECTED);
        try {
            if (mContext != null && mConnectionStateReceiver != null) {
                Log.d("BluetoothClassic", "unregisterReceiver");
                // Android throws IllegalArgumentException when the receiver is not registered, as
                // on a second close. It is caught so that closing can be repeated.
                mContext.unregisterReceiver(mConnectionStateReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void connectToDevice(BluetoothCallback BTCallback, BluetoothDevice device, boolean secure) {
        mBluetoothCallback = BTCallback;
        mDevice = device;
        try {
            IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Registered before the connect thread starts, so bonding and disconnect events for
            // this device arrive while the socket opens.
            mContext.registerReceiver(mConnectionStateReceiver, filter1);
        } catch (Exception e) {
            e.printStackTrace();
            mState = NOT_CONNECTED;
            mBluetoothCallback.onConnectingFailed(mDevice);
        }
        new ConnectThread(mDevice, secure).start();
    }

    public void write(byte[] byteArray) {
        if (mOutputStream != null) {
            try {
                mOutputStream.write(byteArray);
            } catch (IOException | NullPointerException e) {
                // Write errors are not thrown. They only drop the state to NOT_CONNECTED, which
                // makes the services' later state-checked reads and writes refuse.
                mState = NOT_CONNECTED;
            }
        }
    }

    public void write(byte byteValue) {
        if (mOutputStream != null) {
            try {
                mOutputStream.write(byteValue);
            } catch (IOException | NullPointerException e) {
                mState = NOT_CONNECTED;
            }
        }
    }

    /**
     * Polls available() every 25 ms; with timeout 100, that is about four sleeps before giving up.
     * Returns the byte 0..255, -1 on a stream error or missing stream, or -2 when no data came
     * before the timeout or an interrupt. An interrupt restores the thread's interrupt flag and
     * ends the wait early.
     */
    public int readSingleByte(long timeout) {
        try {
            long start = System.currentTimeMillis();
            while (mInputStream.available() == 0 && System.currentTimeMillis() - start < timeout) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (mInputStream.available() != 0) return mInputStream.read();
        } catch (IOException | NullPointerException e) {
            return -1;
        }
        return -2;
    }

    /**
     * Uses the same polling as readSingleByte, but returns the count that InputStream.read fills,
     * which can be less than the array length. 0 means nothing arrived in time, and -1 means a
     * stream error or missing stream.
     */
    public int read(byte[] byteArray, long timeout) {
        try {
            long start = System.currentTimeMillis();
            while (mInputStream.available() == 0 && System.currentTimeMillis() - start < timeout) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (mInputStream.available() != 0) return mInputStream.read(byteArray);
        } catch (IOException | NullPointerException e) {
            return -1;
        }
        return 0;
    }

    private class ConnectThread extends Thread {

        /**
         * Runs on the caller's thread before start(). It cancels discovery and stores the target
         * in the outer fields that run() reads.
         */
        protected ConnectThread(BluetoothDevice device, boolean secure) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            mDevice = device;
            mSecure = secure;
        }

        @Override
        public void run() {
            BluetoothConnector connector = new BluetoothConnector(mDevice, mSecure, BluetoothAdapter.getDefaultAdapter(), null);
            try {
                setState(CONNECTING);
                mBluetoothCallback.onConnecting(mDevice);
                // Blocks this thread until the socket opens or fails. The streams are taken before
                // the state becomes CONNECTED, so code that checks for CONNECTED finds them set.
                mSocketWrapper = connector.connect();
                mOutputStream = mSocketWrapper.getOutputStream();
                mInputStream = mSocketWrapper.getInputStream();
                setState(CONNECTED);
                mBluetoothCallback.onConnectedSuccesfully(mDevice);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (mSocketWrapper != null) {
                        mSocketWrapper.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                // The state is reset before closeConnection, so a failure reports only
                // onConnectingFailed, not onDisconnected.
                setState(NOT_CONNECTED);
                closeConnection();
                mBluetoothCallback.onConnectingFailed(mDevice);
            }
        }
    }

    public BluetoothAdapter getAdapter() {
        return mBtAdapter;
    }

    public void setAdapter(BluetoothAdapter btAdapter) {
        mBtAdapter = btAdapter;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    /**
     * onConnecting, onConnectedSuccesfully and onConnectingFailed from a connect attempt arrive on
     * the connect thread. Calls driven by the receiver arrive on the context's main thread by
     * default.
     */
    public interface BluetoothCallback {
        void onConnecting(BluetoothDevice device);

        void onConnectedSuccesfully(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);

        void onConnectingFailed(BluetoothDevice device);

        void onBondingNecessary(boolean necessary);
    }
}
