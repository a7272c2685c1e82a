/*
 * Builds SplashActivity under Robolectric, moves the main looper's fake clock and reads the next
 * started activity from the splash's shadow. Every screen in one test shares the same preferences
 * file, so a test writes to it before building the splash and reads from it afterwards. The tests
 * cover the way through the manual to the cockpit, the 2.5 s delay, the Bluetooth request, the PIN
 * hash and the standard wheel pair.
 */
package de.synevia.emotion_m25;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import de.synevia.emotion_m25.helpers.DataHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final M25Application app = (M25Application) RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.pref_key_filename), 0);
    }

    /**
     * Reads a string preference by its resource key and gives "" when it is not set.
     */
    private String pref(int key) {
        return prefs().getString(app.getString(key), "");
    }

    /**
     * Returns the first activity the splash started within the given milliseconds of fake time, or
     * null. With 0 the clock stays put, so only what the splash did on setup or posted for the
     * current instant is seen.
     */
    private Intent startSplashAndWait(long millis) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartAcceptsTheManualThenOpensTheCockpit() {
        Intent next = startSplashAndWait(2500);
        assertEquals(StartManualPDFActivity.class.getName(), next.getComponent().getClassName());

        StartManualPDFActivity manual = Robolectric.buildActivity(StartManualPDFActivity.class, next).setup().get();
        // Go stays disabled until the read box is ticked; pressing it after that stores the
        // acceptance and opens the main screen.
        assertFalse(manual.findViewById(R.id.btnGo).isEnabled());
        manual.findViewById(R.id.cbRead).performClick();
        manual.findViewById(R.id.btnGo).performClick();
        assertTrue(prefs().getBoolean(app.getString(R.string.pref_key_manual_read_accepted), false));
        next = shadowOf(manual).getNextStartedActivity();
        assertEquals(M25MainActivity.class.getName(), next.getComponent().getClassName());

        M25MainActivity main = Robolectric.buildActivity(M25MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(M25MainActivity.FragmentIndex.COCKPITMAINFRAGMENT, main.getActiveFragment());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content).isVisible());
        assertEquals(main, app.getMainActivity());
    }

    @Test
    public void laterStartsOpenTheMainScreenAfterTwoAndAHalfSeconds() {
        // With the manual accepted, nothing has started at 2400 ms, the main screen has started by
        // 2500 ms, and the splash is then finishing.
        prefs().edit().putBoolean(app.getString(R.string.pref_key_manual_read_accepted), true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(M25MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // known wheels with Bluetooth off: Bluetooth is asked for first, then the next screen follows
        prefs().edit().putString(app.getString(R.string.pref_key_lastConnectedMACLW), "00:11:22:33:44:01")
                .putString(app.getString(R.string.pref_key_lastConnectedMACRW), "00:11:22:33:44:02").commit();
        // The test application switches Bluetooth on at start, so it is turned off here. The
        // enable request is then the next started activity right after setup, with no clock moved.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent request = shadowOf(splash).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Even a refused request leads on to the main screen.
        shadowOf(splash).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(M25MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plainPinIsMovedToItsHashOnce() {
        // At start the plain PIN is replaced by its SHA-512 hash and the plain entry is emptied. A
        // second start finds no plain PIN and leaves the hash as it was.
        prefs().edit().putString(app.getString(R.string.pref_key_pin), "1234").commit();
        startSplashAndWait(0);
        assertEquals(DataHelpers.sha512("1234"), pref(R.string.pref_key_hashed_remote_pin));
        assertEquals("", pref(R.string.pref_key_pin));

        startSplashAndWait(0);
        assertEquals(DataHelpers.sha512("1234"), pref(R.string.pref_key_hashed_remote_pin));
    }

    @Test
    public void lastWheelsBecomeTheStandardOnesOnlyWithoutKeyOrStandard() {
        prefs().edit().putString(app.getString(R.string.pref_key_lastConnectedMACLW), "00:11:22:33:44:01")
                .putString(app.getString(R.string.pref_key_lastConnectedMACRW), "00:11:22:33:44:02").commit();
        // With no standard pair and no AES key, both last addresses are copied into the standard
        // pair.
        startSplashAndWait(0);
        assertEquals("00:11:22:33:44:01", pref(R.string.pref_key_standard_mac_lw));
        assertEquals("00:11:22:33:44:02", pref(R.string.pref_key_standard_mac_rw));

        // a stored standard pair is kept
        prefs().edit().putString(app.getString(R.string.pref_key_lastConnectedMACLW), "00:11:22:33:44:03").commit();
        // The standard left address must still be the :01 from the first start, not the new :03.
        startSplashAndWait(0);
        assertEquals("00:11:22:33:44:01", pref(R.string.pref_key_standard_mac_lw));

        // a stored AES key keeps the standard pair empty
        prefs().edit().clear().putString(app.getString(R.string.pref_key_aes_key_lw), "[1,2]")
                .putString(app.getString(R.string.pref_key_lastConnectedMACLW), "00:11:22:33:44:01").commit();
        // clear() in the same edit also removed the earlier standard pair, so any left address
        // here could only come from this start.
        startSplashAndWait(0);
        assertEquals("", pref(R.string.pref_key_standard_mac_lw));
    }
}
