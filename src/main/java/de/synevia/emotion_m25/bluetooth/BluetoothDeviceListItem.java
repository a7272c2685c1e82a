/*
 * Pairs a discovered BluetoothDevice with the selection flag that its list checkbox sets. Each
 * item starts unselected.
 */
package de.synevia.emotion_m25.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceListItem {
    private BluetoothDevice mDevice;
    private boolean mSelected;

    public BluetoothDeviceListItem(BluetoothDevice dev) {
        this.mDevice = dev;
        this.mSelected = false;
    }

    public BluetoothDevice getDevice() {
        return this.mDevice;
    }

    public boolean isSelected() {
        return this.mSelected;
    }

    public void setSelected(boolean state) {
        this.mSelected = state;
    }
}
