/*
 * Robolectric tests of connecting the app to two wheels from StandInWheels.install and of losing
 * them again. The tests drive M25MainActivity and DeviceSearchActivity through menus and dialogs,
 * and read the connection state from M25Application and the wheel data from M25Wheelchair. Because
 * the app's connection work runs on real threads, waitFor polls a condition while idling the main
 * looper and fails after a time limit. connectedMainScreen gives later tests a screen with both
 * wheels connected and read. Its waits call retryWhenConnectingFailed, so a failed auto-connect is
 * tried again instead of timing out.
 */
package de.synevia.emotion_m25;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.synevia.emotion_m25.bluetooth.DeviceSearchActivity;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.standin.StandInWheel;
import de.synevia.emotion_m25.standin.StandInWheels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connection jobs, from the main screen to the stand-in wheels and back.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Addresses given to StandInWheels.install; the tests store MAC_LW as the left and MAC_RW as
     * the right wheel.
     */
    public static final String MAC_LW = "00:11:22:33:44:01";
    public static final String MAC_RW = "00:11:22:33:44:02";

    private final M25Application app = (M25Application) RuntimeEnvironment.getApplication();

    /** Idles the main looper until the condition holds (the app's threads run in real time). */
    public static void waitFor(BooleanSupplier condition, long millis) {
        // The deadline is in wall-clock time because the condition depends on other threads, while
        // the looper runs in virtual time.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one that already holds passes at
            // once; with millis 10000, each round takes 50 ms of looper time and about 20 ms of
            // real sleep until about 10 s have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the main looper by 50 ms lets posted callbacks and delayed tasks, such as
            // connection timeouts, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives the app's background threads time to make progress between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void clickDialogItem(int position) {
        // Acts on the most recent alert dialog, so the dialog meant must be the last one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(position);
        // Idling runs the click's handlers before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Both stand-in wheels connected and read, as after a start with stored addresses. */
    public static M25MainActivity connectedMainScreen(StandInWheel[] wheels) {
        M25Application app = (M25Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Storing both addresses as last connected makes the start behave as a start with stored
        // addresses; commit writes synchronously, so the values are in place before the activity
        // is built.
        app.getSharedPreferences(app.getString(R.string.pref_key_filename), 0).edit()
                .putString(app.getString(R.string.pref_key_lastConnectedMACLW), wheels[0].mac)
                .putString(app.getString(R.string.pref_key_lastConnectedMACRW), wheels[1].mac).commit();
        shadowOf(Looper.getMainLooper()).idle(); // the service binds while the splash screen shows
        M25MainActivity main = Robolectric.buildActivity(M25MainActivity.class).setup().get();
        // retryWhenConnectingFailed is evaluated first in each round and always returns true. The
        // wait therefore ends only when both links are up and data has been read from each wheel:
        // the left wheel's serial and the right wheel's software version.
        waitFor(() -> retryWhenConnectingFailed(main, wheels) && app.areBothWheelsConnected()
                && M25Wheelchair.getInstance().getLeftWheelData().getSerial() != null
                && M25Wheelchair.getInstance().getRightWheelData().getSwVersion() != null, 60000);
        // Then waits until any dialog shown while connecting is closed, so the test starts with no
        // dialog in front.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() == null || !ShadowAlertDialog.getLatestDialog().isShowing(), 30000);
        return main;
    }

    /** On a slow machine the app's 8 s auto-connect may give up: the user tries again. */
    public static boolean retryWhenConnectingFailed(M25MainActivity main, StandInWheel[] wheels) {
        // Acts only while the failure dialog is open, and returns true in every case so it can
        // lead a condition joined with && without changing its result.
        if (main.connectingFailedDialog != null && main.connectingFailedDialog.isShowing()) {
            main.connectingFailedDialog.dismiss();
            M25Application.getApplication().tryToAutoConnectM25Wheels(main, wheels[0].mac, wheels[1].mac);
        }
        return true;
    }

    @Test
    public void findPickAndConnectTwoWheels() {
        // No addresses are stored here, so the connection has to be made through the menu and the
        // device search.
        StandInWheels.install(MAC_LW, MAC_RW);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        M25MainActivity main = Robolectric.buildActivity(M25MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.mmi_bt_connection);
        // While not connected, the first item of the connection menu starts DeviceSearchActivity.
        clickDialogItem(0);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceSearchActivity.class.getName(), search.getComponent().getClassName());

        DeviceSearchActivity searchActivity = Robolectric.buildActivity(DeviceSearchActivity.class, search).setup().get();
        // Discovery is already running once the search activity is set up; idling then lets the
        // two wheels be found.
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isDiscovering());
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = searchActivity.findViewById(R.id.listViewNewDevices);
        // Exactly the two installed wheels are listed, and ticking both enables the connect
        // button.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++)
            list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox).performClick();
        assertTrue(searchActivity.findViewById(R.id.btnConnect).isEnabled());
        searchActivity.findViewById(R.id.btnConnect).performClick();

        // The search activity's result intent is handed to the main screen by hand, as the test
        // runs both activities itself.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(searchActivity).getResultIntent());
        waitFor(() -> app.areBothWheelsConnected(), 10000);
        // Joining both preferences checks that each address was stored, without fixing which
        // preference holds which.
        String stored = app.getSharedPreferences(app.getString(R.string.pref_key_filename), 0)
                .getString(app.getString(R.string.pref_key_lastConnectedMACLW), "")
                + app.getSharedPreferences(app.getString(R.string.pref_key_filename), 0)
                .getString(app.getString(R.string.pref_key_lastConnectedMACRW), "");
        assertTrue(stored.contains(MAC_LW) && stored.contains(MAC_RW));
        // Reading the wheel data comes after the link is up, so the right wheel's serial is
        // awaited separately.
        waitFor(() -> M25Wheelchair.getInstance().getRightWheelData().getSerial() != null, 15000);
    }

    @Test
    public void disconnectOnPurpose() {
        M25MainActivity main = connectedMainScreen(StandInWheels.install(MAC_LW, MAC_RW));
        shadowOf(main).clickMenuItem(R.id.mmi_bt_connection);
        // While connected, the same first menu item disconnects.
        clickDialogItem(0);
        waitFor(() -> !app.areBothWheelsConnected(), 10000);
        // A disconnect made by the user must not bring up the reconnect question that a lost link
        // raises.
        assertFalse(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && latestDialogMessage().equals(app.getString(R.string.reconnect_question)));
    }

    @Test
    public void lostLinkAsksToReconnectAndConnectsAgain() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        M25MainActivity main = connectedMainScreen(wheels);
        // Dropping the right wheel's link alone is enough to raise the disconnected dialog.
        wheels[1].dropLink();
        waitFor(() -> main.showingDisconnectedDialog, 10000);
        assertEquals(app.getString(R.string.reconnect_question), latestDialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The reconnect may hit the failure dialog as well, so it is retried while waiting.
        waitFor(() -> retryWhenConnectingFailed(main, wheels) && app.areBothWheelsConnected(), 30000);
    }

    @Test
    public void autoConnectAtStartGivesUpAfterEightSeconds() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        // With neither wheel reachable, the auto-connect from the stored addresses has to fail;
        // the 15 s limit leaves room over the app's 8 s.
        wheels[0].reachable = false;
        wheels[1].reachable = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences(app.getString(R.string.pref_key_filename), 0).edit()
                .putString(app.getString(R.string.pref_key_lastConnectedMACLW), MAC_LW)
                .putString(app.getString(R.string.pref_key_lastConnectedMACRW), MAC_RW).commit();
        shadowOf(Looper.getMainLooper()).idle();
        M25MainActivity main = Robolectric.buildActivity(M25MainActivity.class).setup().get();
        waitFor(() -> main.connectingFailedDialog != null && main.connectingFailedDialog.isShowing(), 15000);
        assertFalse(app.areBothWheelsConnected());
    }

    @Test
    public void wheelErrorIsShownWithItsLiveMessage() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        connectedMainScreen(wheels);
        // Error 2 comes from the right wheel. The expected text is its live message with the side
        // filled in, and it is matched as a prefix of the dialog message.
        wheels[1].lastError = 2;
        String live = String.format(app.getErrorCodeById((byte) 2).getLiveMessage(), app.getString(R.string.right));
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && latestDialogMessage().startsWith(live), 10000);
    }
}
