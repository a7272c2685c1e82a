/*
 * Stand-in for the real M25 wheel device (not rebuilt), written from the app's protocol classes
 * for the tests and the start command: the Robolectric shadow of BluetoothSocket whose streams are
 * those of the registered StandInWheel of the socket's device. Sockets not made by
 * ShadowStandInBluetoothDevice keep Robolectric's ShadowBluetoothSocket behaviour.
 */
package de.synevia.emotion_m25.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowStandInBluetoothSocket extends ShadowBluetoothSocket {
    private static final StandInWheel.Pipe NOT_CONNECTED = StandInWheel.Pipe.closedPipe();

    private volatile BluetoothDevice device;
    private volatile StandInWheel.Link link;
    private volatile boolean closed;

    void attach(BluetoothDevice device) {
        this.device = device;
    }

    /** Opens a link to the stand-in wheel of the device's address; IOException when none is registered or reachable. */
    @Implementation
    @Override
    protected void connect() throws IOException {
        if (device == null) {
            super.connect();
            return;
        }
        if (closed) throw new IOException("socket closed");
        StandInWheel wheel = StandInWheels.get(device.getAddress());
        if (wheel == null) throw new IOException("no stand-in wheel at " + device.getAddress());
        link = wheel.connect();
        StandInWheels.connected(wheel, device);
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        if (device == null) return super.getInputStream();
        StandInWheel.Link l = link;
        return l != null ? l.appIn : NOT_CONNECTED.in(null);
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        if (device == null) return super.getOutputStream();
        StandInWheel.Link l = link;
        return l != null ? l.appOut : NOT_CONNECTED.out(null);
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        if (device == null) return super.isConnected();
        StandInWheel.Link l = link;
        return l != null && !l.closed();
    }

    /** Ends the link: the app's reads end (available() throws, read() returns -1). */
    @Implementation
    @Override
    protected void close() throws IOException {
        if (device == null) {
            super.close();
            return;
        }
        closed = true;
        StandInWheel.Link l = link;
        if (l != null) l.close();
    }
}
