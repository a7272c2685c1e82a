package de.synevia.emotion_m25;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import de.synevia.bluetoothclassic.BluetoothBackgroundService2Devices;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.standin.StandInWheels;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric (found by its name, Test + the application class): Android
 * would start and bind the app's Bluetooth service and the phone has Bluetooth switched on. After
 * each test the activities still open are destroyed, the app's singletons dropped, as a new
 * process would have them, and the stand-in wheels forgotten.
 */
public class TestM25Application extends M25Application implements TestLifecycleApplication {
    private final List<Activity> openActivities = new ArrayList<>();

    @Override
    public void onCreate() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothBackgroundService2Devices service = Robolectric.setupService(BluetoothBackgroundService2Devices.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BluetoothBackgroundService2Devices.class),
                service.onBind(new Intent(this, BluetoothBackgroundService2Devices.class)));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { openActivities.add(a); }
            public void onActivityDestroyed(Activity a) { openActivities.remove(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
        // No run asks the fixed firmware update server: tests that connect wheels ask 127.0.0.1, where
        // nothing answers unless a test starts the stand-in FirmwareUpdateServer and points here.
        getSharedPreferences(getString(R.string.pref_key_filename), MODE_PRIVATE).edit()
                .putString(getString(R.string.pref_key_fwUpdateServerURL), "http://127.0.0.1:9/M25/").commit();
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        M25Communication.getInstance().stopCommunication();
        StandInWheels.reset();
        for (Activity activity : new ArrayList<>(openActivities)) {
            try {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
            } catch (RuntimeException ignored) {
            }
        }
        // FileProvider keeps the roots of the first app's folders; each test has new folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            files.map(p -> classes.relativize(p).toString())
                    .filter(p -> p.startsWith("de" + File.separator + "synevia") && p.endsWith(".class"))
                    .forEach(p -> dropSingleton(p.substring(0, p.length() - 6).replace(File.separatorChar, '.')));
        } catch (Exception ignored) {
        }
    }

    private static void dropSingleton(String className) {
        try {
            Class<?> c = Class.forName(className);
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
