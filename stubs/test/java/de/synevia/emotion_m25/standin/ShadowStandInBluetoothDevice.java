/*
 * Stand-in for the real M25 wheel device (not rebuilt), written from the app's protocol classes
 * for the tests and the start command: the Robolectric shadow of BluetoothDevice whose RFCOMM
 * sockets (insecure, and secure for registered addresses) lead to the registered StandInWheel.
 * Use together with ShadowStandInBluetoothSocket:
 * {@code @Config(shadows = {ShadowStandInBluetoothDevice.class, ShadowStandInBluetoothSocket.class})}.
 */
package de.synevia.emotion_m25.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowStandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return newSocket(realDevice);
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (StandInWheels.get(realDevice.getAddress()) == null) return super.createRfcommSocketToServiceRecord(uuid);
        return newSocket(realDevice);
    }

    static BluetoothSocket newSocket(BluetoothDevice device) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Object shadow = Shadow.extract(socket);
        if (!(shadow instanceof ShadowStandInBluetoothSocket)) {
            throw new IllegalStateException("add ShadowStandInBluetoothSocket.class to @Config(shadows = ...)");
        }
        ((ShadowStandInBluetoothSocket) shadow).attach(device);
        return socket;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
        StandInWheels.reset();
    }
}
