package de.synevia.bluetoothclassic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Opens an RFCOMM socket to one device, trying each candidate service UUID in turn.
 */
public class BluetoothConnector {

    /**
     * Serial port profile, used when no candidates are given.
     */
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice mDevice;
    private boolean mSecure;
    private BluetoothAdapter mAdapter;
    private List<UUID> mUuidCandidates;

    public BluetoothConnector(BluetoothDevice device, boolean secure, BluetoothAdapter adapter, List<UUID> uuidCandidates) {
        mDevice = device;
        mSecure = secure;
        mAdapter = adapter;
        if (uuidCandidates == null || uuidCandidates.isEmpty()) {
            mUuidCandidates = Collections.singletonList(UUID_SPP);
        } else {
            mUuidCandidates = uuidCandidates;
        }
    }

    /**
     * Blocks until a socket is connected; throws the last failure when no candidate connects.
     */
    public BluetoothSocketWrapper connect() throws IOException {
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
        IOException lastException = null;
        for (UUID uuid : mUuidCandidates) {
            BluetoothSocket socket = null;
            try {
                if (mSecure) {
                    socket = mDevice.createRfcommSocketToServiceRecord(uuid);
                } else {
                    socket = mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                }
                socket.connect();
                return new BluetoothSocketWrapper(socket);
            } catch (IOException e) {
                lastException = e;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        throw new IOException("Could not connect to " + mDevice.getAddress(), lastException);
    }

    public static class BluetoothSocketWrapper {
        private BluetoothSocket mSocket;

        BluetoothSocketWrapper(BluetoothSocket socket) {
            mSocket = socket;
        }

        public InputStream getInputStream() throws IOException {
            return mSocket.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException {
            return mSocket.getOutputStream();
        }

        public void close() throws IOException {
            mSocket.close();
        }
    }
}
