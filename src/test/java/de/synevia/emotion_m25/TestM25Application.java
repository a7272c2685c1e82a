package de.synevia.emotion_m25;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import de.synevia.bluetoothclassic.BluetoothBackgroundService2Devices;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric (found by its name, Test + the application class): Android
 * would start and bind the app's Bluetooth service and the phone has Bluetooth switched on.
 */
public class TestM25Application extends M25Application {
    @Override
    public void onCreate() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothBackgroundService2Devices service = Robolectric.setupService(BluetoothBackgroundService2Devices.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BluetoothBackgroundService2Devices.class),
                service.onBind(new Intent(this, BluetoothBackgroundService2Devices.class)));
        super.onCreate();
    }
}
