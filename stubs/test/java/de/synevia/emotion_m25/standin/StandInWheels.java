/*
 * Stand-in for the real M25 wheel devices (not rebuilt), written from the app's protocol classes
 * for the tests and the start command: the registry of StandInWheels by MAC address, used by
 * ShadowStandInBluetoothDevice / ShadowStandInBluetoothSocket, plus set-up helpers for tests.
 */
package de.synevia.emotion_m25.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInWheels {
    private static final Map<String, StandInWheel> WHEELS = new ConcurrentHashMap<>();
    /** The device object the app last connected with, per address (for the ACL broadcasts). */
    private static final Map<String, BluetoothDevice> DEVICES = new ConcurrentHashMap<>();

    private StandInWheels() {
    }

    /** Registers a wheel under its MAC address (replacing one registered there before). */
    public static StandInWheel register(StandInWheel wheel) {
        StandInWheel old = WHEELS.put(wheel.mac, wheel);
        if (old != null && old != wheel) old.dropLink();
        wheel.setOnLinkDropped(StandInWheels::dropped);
        return wheel;
    }

    /** The wheel registered at this address, or null. */
    public static StandInWheel get(String mac) {
        return mac == null ? null : WHEELS.get(mac.toUpperCase());
    }

    public static Collection<StandInWheel> all() {
        return WHEELS.values();
    }

    /** Closes every link and forgets all wheels. */
    public static void reset() {
        for (StandInWheel w : WHEELS.values()) {
            w.setOnLinkDropped(null);
            w.dropLink();
        }
        WHEELS.clear();
        DEVICES.clear();
    }

    /** Two plain (light key) wheels, left and right; see {@link #install(String, byte[], String, byte[])}. */
    public static StandInWheel[] install(String macLeft, String macRight) {
        return install(macLeft, null, macRight, null);
    }

    /**
     * Creates and registers a left and a right wheel (an AES key makes that wheel answer AES frames
     * only), switches the Bluetooth adapter on and makes both wheels bonded devices named "M25V...".
     * Returns {left, right}.
     */
    public static StandInWheel[] install(String macLeft, byte[] keyLeft, String macRight, byte[] keyRight) {
        StandInWheel left = register(new StandInWheel(macLeft, keyLeft, StandInWheel.Side.LEFT));
        StandInWheel right = register(new StandInWheel(macRight, keyRight, StandInWheel.Side.RIGHT));
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device(left.mac));
        bonded.add(device(right.mac));
        adapter.setBondedDevices(bonded);
        return new StandInWheel[]{left, right};
    }

    /** A bonded device for this address named as the wheels advertise themselves. */
    public static BluetoothDevice device(String mac) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac.toUpperCase());
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name(mac));
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** "M25V-" followed by the last two MAC bytes, e.g. "M25V-4401". */
    public static String name(String mac) {
        String hex = mac.toUpperCase().replace(":", "");
        return "M25V-" + hex.substring(hex.length() - 4);
    }

    /** Broadcasts BluetoothDevice.ACTION_FOUND for every reachable registered wheel, by address (what discovery finds). */
    public static void announceFound(Context context) {
        for (StandInWheel w : new java.util.TreeMap<>(WHEELS).values()) {
            if (!w.reachable) continue;
            BluetoothDevice d = device(w.mac);
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                    .putExtra(BluetoothDevice.EXTRA_NAME, name(w.mac)));
        }
    }

    /** Called by the socket shadow after a link was opened: ACL_CONNECTED is broadcast on the main looper. */
    static void connected(StandInWheel wheel, BluetoothDevice device) {
        DEVICES.put(wheel.mac, device);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device);
    }

    /** The wheel dropped the link itself (software reset, dropLink()): ACL_DISCONNECTED, as a phone reports it. */
    private static void dropped(StandInWheel wheel) {
        BluetoothDevice device = DEVICES.get(wheel.mac);
        if (device != null) acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
    }

    private static void acl(String action, BluetoothDevice device) {
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(intent));
        } catch (RuntimeException ignored) {
            // no Robolectric environment (e.g. torn down): nothing to tell
        }
    }
}
