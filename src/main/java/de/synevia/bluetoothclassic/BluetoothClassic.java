package de.synevia.bluetoothclassic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * Static helpers for the state of the default Bluetooth adapter.
 */
public class BluetoothClassic {

    /**
     * False also when the device has no Bluetooth adapter at all.
     */
    public static boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user to switch Bluetooth on; the answer arrives in the activity's
     * onActivityResult with requestCode.
     */
    public static void requestEnable(Activity activity, int requestCode) {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableIntent, requestCode);
    }
}
