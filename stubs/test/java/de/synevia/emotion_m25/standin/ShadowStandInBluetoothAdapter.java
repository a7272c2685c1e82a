/*
 * Stand-in for the radio around the real M25 wheels (not rebuilt), for the tests and the start
 * command: the Robolectric shadow of BluetoothAdapter whose discovery finds the registered
 * stand-in wheels that are reachable, as a phone's discovery would report them (ACTION_FOUND).
 */
package de.synevia.emotion_m25.standin;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowStandInBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        if (started)
            StandInWheels.announceFound(RuntimeEnvironment.getApplication());
        return started;
    }
}
