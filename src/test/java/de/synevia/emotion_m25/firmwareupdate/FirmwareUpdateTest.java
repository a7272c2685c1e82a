package de.synevia.emotion_m25.firmwareupdate;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.function.BooleanSupplier;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25DealerActivity;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.standin.FirmwareUpdateServer;
import de.synevia.emotion_m25.standin.StandInWheel;
import de.synevia.emotion_m25.standin.StandInWheels;

import static de.synevia.emotion_m25.ConnectionTest.MAC_LW;
import static de.synevia.emotion_m25.ConnectionTest.MAC_RW;
import static de.synevia.emotion_m25.ConnectionTest.clickDialogButton;
import static de.synevia.emotion_m25.ConnectionTest.connectedMainScreen;
import static de.synevia.emotion_m25.ConnectionTest.latestDialogMessage;
import static de.synevia.emotion_m25.ConnectionTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The firmware jobs, from the main screen through the stand-in update server and wheels: the check
 * after connecting, the dealer's software screen, the update, its refusals and the reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * 200000 bytes: six full sectors (196608) and 3392 bytes in a seventh, so the image passes the
     * size limit checked in FirmwareUpdateRulesTest.
     */
    private final byte[] image = new byte[200000];
    private File folder;
    private FirmwareUpdateServer server;
    private StandInWheel[] wheels;
    private M25MainActivity main;

    /** Server with V3.2.0, both wheels on V3.1.0 connected, the update info stored. */
    @Before
    public void connect() throws Exception {
        folder = Files.createTempDirectory("fw").toFile();
        // Seed 1 gives the same image on every run, so a failed comparison can be repeated.
        new Random(1).nextBytes(image);
        Files.write(new File(folder, "M25_V3.2.0.bin").toPath(), image);
        server = new FirmwareUpdateServer(folder);
        app.getSharedPreferences(app.getString(R.string.pref_key_filename), 0).edit()
                .putString(app.getString(R.string.pref_key_fwUpdateServerURL), server.getBaseUrl()).commit();
        wheels = StandInWheels.install(MAC_LW, MAC_RW);
        for (StandInWheel w : wheels)
            w.setSoftwareVersion(3, 1, 0);
    }

    @After
    public void stopServer() {
        // Each test starts its own server, so each one is stopped afterwards.
        server.stop();
    }

    private File updateInfo() {
        // Its presence is what the tests wait for as the sign that the check after connecting has
        // finished.
        return new File(app.getFilesDir(), "fw/updateinfo/updateinfo");
    }

    /**
     * Connects, waits for the check, opens dealer mode from the main screen and builds the dealer
     * activity it started. Drawer position 2 then shows the page with the versions and the check
     * button.
     */
    private M25DealerActivity softwareScreen() {
        main = connectedMainScreen(wheels);
        waitFor(() -> updateInfo().exists(), 5000);
        main.selectModule(M25Application.MainModules.MODULE_DEALER);
        shadowOf(Looper.getMainLooper()).idle();
        M25DealerActivity dealer = Robolectric.buildActivity(M25DealerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) dealer.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return dealer;
    }

    /** Taps "check" (again once the button is enabled) and answers the offer. */
    private void checkAndAnswer(M25DealerActivity dealer, int answer) {
        // The button can still be disabled just after the page opens, so the click waits up to 3 s
        // for it.
        waitFor(() -> dealer.findViewById(R.id.btnCheckUpdate).isEnabled(), 3000);
        dealer.findViewById(R.id.btnCheckUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The offer must use the non-critical wording.
        assertEquals(String.format(app.getString(R.string.question_install_fw_update), app.getString(R.string.non_critical_update)),
                latestDialogMessage());
        clickDialogButton(answer);
    }

    /** Waits for an alert (not a progress dialog) to show and returns its message. */
    private static String nextAlert(long millis) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded explicitly; otherwise a
            // download or transfer progress dialog would count as the alert.
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        }, millis);
        return latestDialogMessage();
    }

    private static boolean wrote(StandInWheel wheel) {
        // Any log entry with one of these two prefixes counts as a write to that wheel.
        return wheel.log.stream().anyMatch(r -> r.startsWith("09/20") || r.startsWith("09/30"));
    }

    @Test
    public void checkTheServerAfterConnecting() throws Exception {
        connectedMainScreen(wheels);
        waitFor(() -> updateInfo().exists(), 5000);
        // Connecting sends exactly one request, the check, to the server.
        assertEquals(Collections.singletonList("/M25/update.php {cmd=check_upd, element=M25}"), server.requests);
        UpdateInfo info = new Gson().fromJson(DataHelpers.getStringFromFile(updateInfo().getPath()), UpdateInfo.class);
        assertEquals("V03.002.000", info.getVersion().toString());
        // The offered download is a .zip under the server's base URL, even though the folder holds
        // the .bin.
        assertEquals(server.getBaseUrl() + "download/M25_V3.2.0.zip", info.getDownloadURL());
    }

    @Test
    public void softwareScreenShowsVersionsAndOffersTheUpdate() {
        M25DealerActivity dealer = softwareScreen();
        assertEquals("V03.001.000", ((TextView) dealer.findViewById(R.id.tvSWVersionLW)).getText().toString());
        assertEquals("HW: 2", ((TextView) dealer.findViewById(R.id.tvHWVersionRW)).getText().toString());
        // Declining ends this test; the reminder that follows a decline is checked in
        // declinedUpdateIsOfferedAgainADayLater.
        checkAndAnswer(dealer, DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void updateBothWheels() throws Exception {
        for (StandInWheel w : wheels)
            w.versionAfterUpdate = new int[]{3, 2, 0};
        M25DealerActivity dealer = softwareScreen();
        checkAndAnswer(dealer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.hint_stop_wheels_before_update), nextAlert(30000));
        // By the time the hint shows, the download is stored under fw/binary and matches the
        // served image byte for byte.
        assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "fw/binary/M25_V3.2.0.bin").toPath()));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.fw_transmission_succeeded), nextAlert(90000));
        // At some point a progress dialog's message must have ended in "100.0 %".
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && String.valueOf(shadowOf((ProgressDialog) d).getMessage()).endsWith("\n100.0 %")));
        for (StandInWheel w : wheels) {
            for (int s = 0; s < 7; s++) {
                // Sector s lands in memory 132 + s. For s = 6 only 200000 - 196608 = 3392 bytes
                // exist, so only that many are compared.
                byte[] sector = Arrays.copyOfRange(image, s * 32768, Math.min(image.length, (s + 1) * 32768));
                assertArrayEquals(sector, Arrays.copyOf(w.getMemory(132 + s), sector.length));
            }
            // Memory 48 holds 1 on each wheel after a good transfer.
            assertEquals(1, w.getMemory(48)[0]);
        }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // the wheels reset, the user goes back from dealer mode, the wheels are connected again 17 s later
        waitFor(() -> !M25Application.getApplication().areBothWheelsConnected(), 5000);
        // Wall-clock time of the reset, which starts the 30 s window below.
        long reset = System.currentTimeMillis();
        dealer.finish();
        // Resuming the main screen by hand plays the user's return from dealer mode.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitFor(() -> M25Application.getApplication().areBothWheelsConnected(), 60000);
        assertEquals(app.getString(R.string.update_completed_successfully), nextAlert(45000));
        // nothing cuts the new link: no reconnect question until well past the 17 s reconnect
        BooleanSupplier asked = () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(app.getString(R.string.reconnect_question)));
        // Waits until the reconnect question has appeared or 30 s have passed since the reset,
        // then requires that it never appeared.
        waitFor(() -> asked.getAsBoolean() || System.currentTimeMillis() > reset + 30000, 40000);
        assertFalse(asked.getAsBoolean());
        assertEquals("V03.002.000", M25Wheelchair.getInstance().getLeftWheelData().getSwVersion().toString());
        assertEquals("V03.002.000", M25Wheelchair.getInstance().getRightWheelData().getSwVersion().toString());
    }

    @Test
    public void lowBatteryFailedDownloadShortImageAndNackAreSaidAndWriteNothing() throws Exception {
        // 20 % on the right wheel makes the update refused within 1 s, before any download.
        wheels[1].soc = 20;
        M25DealerActivity dealer = softwareScreen();
        checkAndAnswer(dealer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.batt_low_fw_update), nextAlert(1000));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        wheels[1].soc = 80;
        // The app's minimum charge must rise above 20 before the next try, or the battery refusal
        // would repeat.
        waitFor(() -> M25Wheelchair.getInstance().getCurrentMinSOC() > 20, 5000);

        File file = new File(folder, "M25_V3.2.0.bin");
        // With the file gone the server has nothing to deliver, and the app reports the download
        // failure.
        assertTrue(file.delete());
        checkAndAnswer(dealer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.err_check_internet), nextAlert(30000));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing(), 3000);
        // the failure is reported twice (worker thread and onPostExecute) but said once
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && !(d instanceof ProgressDialog) && app.getString(R.string.update_download_failed).equals(shadowOf(d).getTitle())).count());

        // 196607 bytes, one below the smallest image, download but are refused with retry_later.
        Files.write(file.toPath(), new byte[6 * 32768 - 1]);
        checkAndAnswer(dealer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.retry_later), nextAlert(30000));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        Files.write(file.toPath(), image);
        // The left wheel refuses the write with 0x87. The hint still comes first, with nothing
        // written yet, and the transfer fails once it is confirmed.
        wheels[0].nack(0x09, 0x20, 0x87);
        checkAndAnswer(dealer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.hint_stop_wheels_before_update), nextAlert(30000));
        assertFalse(wrote(wheels[0]) || wrote(wheels[1]));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.fw_transmission_failed), nextAlert(30000));
        // After the failed transfer, memory 48 of the left wheel still reads 1 and the first byte
        // of memory 132 reads -1.
        assertEquals(1, wheels[0].getMemory(48)[0]);
        assertEquals(-1, wheels[0].getMemory(132)[0]);
    }

    @Test
    public void declinedUpdateIsOfferedAgainADayLater() throws Exception {
        M25DealerActivity dealer = softwareScreen();
        // Elapsed-time bounds around the decline; the alarm's trigger minus one day must fall
        // between them.
        long before = SystemClock.elapsedRealtime();
        checkAndAnswer(dealer, DialogInterface.BUTTON_NEGATIVE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        long inDay = alarm.getTriggerAtMs() - 24 * 60 * 60 * 1000L;
        assertTrue(inDay >= before && inDay <= SystemClock.elapsedRealtime());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

        // Firing the alarm's PendingIntent by hand and idling the looper brings the offer back.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(app.getString(R.string.question_install_fw_update), app.getString(R.string.non_critical_update)),
                nextAlert(1000));
    }
}
