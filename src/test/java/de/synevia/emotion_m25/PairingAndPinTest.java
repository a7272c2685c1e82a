package de.synevia.emotion_m25;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


import de.synevia.emotion_m25.bluetooth.DeviceSearchActivity;
import de.synevia.emotion_m25.communication.AES;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25StateMachine;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.standin.StandInWheel;
import de.synevia.emotion_m25.standin.StandInWheels;

import static de.synevia.emotion_m25.ConnectionTest.MAC_LW;
import static de.synevia.emotion_m25.ConnectionTest.MAC_RW;
import static de.synevia.emotion_m25.ConnectionTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.synevia.emotion_m25.DriveStandIn.idle;

/**
 * Pairing new wheels, keys of encrypted wheels, the remote PIN and swapping sides, from the main
 * screen as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingAndPinTest {

    private static final byte[] KEY_LW = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static final byte[] KEY_RW = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12, -13, -14, -15, -16};

    /**
     * Set by mainScreen, or directly by tests that build the screen another way; waitForMessage,
     * pref and remotePinHash read them.
     */
    private M25MainActivity activity;
    private M25Application app;

    /** Types the text into the shown PIN dialog and presses the button. */
    private void enter(String text, int button) {
        // The latest dialog must already be the PIN dialog with the strInput field; an empty text
        // is typed as it is, which the tests use to enter no PIN.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.strInput)).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Polls for up to 30 s of real time until the latest dialog is showing and its message equals
     * the given string resource; a dialog with another message keeps the wait going.
     */
    private void waitForMessage(int text) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message().equals(activity.getString(text)), 30000);
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private SharedPreferences prefs() {
        // The app's preference file, named by a string resource; the last-connected addresses and
        // the stored keys are read and written here.
        return app.getSharedPreferences(app.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
    }

    private String pref(int key) {
        // A missing key reads as the empty string, so an unset preference compares equal to "".
        return prefs().getString(app.getString(key), "");
    }

    private String code(byte[] key) {
        // Turns a key into the text a QR scan returns: Base64 without padding and without line
        // breaks.
        return Base64.encodeToString(key, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private M25MainActivity mainScreen() {
        app = M25Application.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idle();
        // setup() runs create, start and resume, so the main screen begins connecting on its own
        // as soon as it is built.
        return activity = Robolectric.buildActivity(M25MainActivity.class).setup().get();
    }

    /** Wheels the app has not seen yet, picked in the device search. */
    private void connectNewWheels() {
        mainScreen();
        shadowOf(activity).clickMenuItem(R.id.mmi_bt_connection);
        ConnectionTest.clickDialogItem(0);
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra(DeviceSearchActivity.EXTRA_BT_DEVICE_1, StandInWheels.device(MAC_LW))
                .putExtra(DeviceSearchActivity.EXTRA_BT_DEVICE_2, StandInWheels.device(MAC_RW)));
    }

    /** Waits for the scan screen the main screen starts and hands it the scanned text. */
    private void scan(int scanMode, String text, int result) {
        // The main screen starts the scan by itself, so its start is polled for up to 30 s; the
        // intent must name the scanner and the expected side's scan mode (-1 if absent), and the
        // result returns the text with the same mode.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 30000);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        try {
            Thread.sleep(1000); // a user takes a while to scan: the plain attempt's threads end meanwhile
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertEquals(ZXingQRCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(scanMode, scan.intent.getIntExtra(ZXingQRCodeActivity.EXTRA_SCAN_MODE, -1));
        shadowOf(activity).receiveResult(scan.intent, result, new Intent()
                .putExtra(ZXingQRCodeActivity.EXTRA_SCAN_RESULT, text).putExtra(ZXingQRCodeActivity.EXTRA_SCAN_MODE, scanMode));
        idle();
    }

    private String soc(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newWheelsArePairedTheFirstConfirmedBecomesLeft() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        // Distinct SOC values show the sides: the cockpit must end with 80% left and 35% right, so
        // wheels[1], pressed at the left prompt, became the left wheel.
        wheels[0].soc = 35;
        wheels[1].soc = 80;
        connectNewWheels();
        waitForMessage(R.string.pairing_press_left);
        wheels[1].pressButton();
        waitForMessage(R.string.pairing_press_right);
        wheels[0].pressButton();
        waitForMessage(R.string.pairing_finished);
        ok();
        // Right after pairing the remote PIN is asked; only its SHA-512 hash is stored, e.g.
        // "4711" is stored as sha512("4711").
        assertEquals(activity.getString(R.string.remote_pin_new), message());
        enter("4711", DialogInterface.BUTTON_POSITIVE);
        assertEquals(DataHelpers.sha512("4711"), remotePinHash());
        waitFor(() -> soc(R.id.lblSOCLW).equals("80%") && soc(R.id.lblSOCRW).equals("35%"), 15000);
        assertEquals(MAC_RW, app.getM25LW().getAddress());
        // The swap is also saved: MAC_RW is remembered as the last left wheel.
        assertEquals(MAC_RW, pref(R.string.pref_key_lastConnectedMACLW));
    }

    @Test
    public void leftConfirmedFirstKeepsTheSidesAndATimeoutPairsAgain() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        connectNewWheels();
        waitForMessage(R.string.pairing_press_left);
        wheels[0].pairingState = 3;
        wheels[1].pairingState = 3;
        waitForMessage(R.string.pairing_timeout);
        ok();
        waitForMessage(R.string.pairing_press_left);
        wheels[0].pressButton();
        waitForMessage(R.string.pairing_press_right);
        wheels[1].pressButton();
        waitForMessage(R.string.pairing_finished);
        ok();
        // no PIN chosen: none is stored, and the wheels go back to their standard mode
        enter("", DialogInterface.BUTTON_POSITIVE);
        // An empty PIN with OK only shows the same dialog again, as remotePinIsResetAfterTheOldOne
        // shows, so the negative button is what closes it.
        enter("", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", remotePinHash());
        assertEquals(M25StateMachine.M25CommunicationMode.STANDARD, M25Communication.getInstance().getCommunicationMode());
        // Pressing left first keeps MAC_LW on the left, in the app and in the saved last-left
        // address.
        assertEquals(MAC_LW, app.getM25LW().getAddress());
        assertEquals(MAC_LW, pref(R.string.pref_key_lastConnectedMACLW));
    }

    @Test
    public void aPairingOnlyOneWheelStartedTimesOut() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        wheels[1].nack(0x01, 0xC0, 0x87);
        connectNewWheels();
        // the second poll of the left wheel's state follows the app's reading of the first
        waitFor(() -> wheels[0].log.stream().filter("01/C1"::equals).count() >= 2, 30000);
        wheels[0].pairingState = 3;
        waitForMessage(R.string.pairing_timeout);
    }

    @Test
    public void encryptedWheelsFirstTimeKeysByQrScanStoredWithAPin() {
        // Neither keyed wheel is known, so the app asks for the left key by scan, then the right
        // one, and only then for a new PIN to protect both.
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, KEY_LW, MAC_RW, KEY_RW);
        connectNewWheels();
        scan(ZXingQRCodeActivity.SCAN_MODE_LW, code(KEY_LW), Activity.RESULT_OK);
        scan(ZXingQRCodeActivity.SCAN_MODE_RW, code(KEY_RW), Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.aes_pin_new), message());
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        // The keyed connection counts as done when the right wheel's serial has reached the app;
        // the new pair then gets its remote PIN as in plain pairing.
        waitFor(() -> wheels[1].getSerial().equals(M25Wheelchair.getInstance().getRightWheelData().getSerial()), 30000);
        // the new pair's remote PIN
        waitForMessage(R.string.remote_pin_new);
        enter("5678", DialogInterface.BUTTON_POSITIVE);
        assertEquals(DataHelpers.sha512("5678"), remotePinHash());

        // Keys are stored per address and encrypted with the PIN: 1234 decrypts both to the exact
        // bytes, 1243 is rejected, and the stored left-key text does not contain the key's last
        // byte as a decimal number.
        assertEquals(MAC_LW, pref(R.string.pref_key_aes_mac_lw));
        assertEquals(MAC_RW, pref(R.string.pref_key_aes_mac_rw));
        M25Wheelchair chair = M25Wheelchair.getInstance();
        assertTrue(chair.isPinValid(activity, "1234"));
        assertArrayEquals(KEY_LW, chair.decryptedKey(true, activity, "1234"));
        assertArrayEquals(KEY_RW, chair.decryptedKey(false, activity, "1234"));
        assertFalse(chair.isPinValid(activity, "1243"));
        assertFalse(pref(R.string.pref_key_aes_key_lw).contains(Integer.toString(KEY_LW[15])));
    }

    /** Keys stored as the first time leaves them, for these addresses, with PIN 1234. */
    private void storeKeys(String macRW) throws Exception {
        // The PIN bytes are the text of md5WithZeros("1234"); each key and the PIN itself are
        // AES-ECB encrypted with them and stored as Gson JSON, next to the last-connected
        // addresses and the addresses the keys belong to. commit() writes at once, so the main
        // screen built afterwards reads them.
        byte[] pin = DataHelpers.md5WithZeros("1234").getBytes();
        Gson gson = new Gson();
        prefs().edit().putString(app.getString(R.string.pref_key_lastConnectedMACLW), MAC_LW)
                .putString(app.getString(R.string.pref_key_lastConnectedMACRW), MAC_RW)
                .putString(app.getString(R.string.pref_key_aes_key_lw), gson.toJson(AES.encryptECB(pin, KEY_LW)))
                .putString(app.getString(R.string.pref_key_aes_key_rw), gson.toJson(AES.encryptECB(pin, KEY_RW)))
                .putString(app.getString(R.string.pref_key_aes_pin), gson.toJson(AES.encryptECB(pin, pin)))
                .putString(app.getString(R.string.pref_key_aes_mac_lw), MAC_LW)
                .putString(app.getString(R.string.pref_key_aes_mac_rw), macRW).commit();
    }

    @Test
    public void encryptedWheelsLaterAskThePinUntilItIsRight() throws Exception {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, KEY_LW, MAC_RW, KEY_RW);
        app = M25Application.getApplication();
        storeKeys(MAC_RW);
        mainScreen();
        // With stored keys the app asks for the PIN by itself; a wrong PIN shows the invalid-PIN
        // message, whose OK brings the PIN dialog back until the right PIN connects the left
        // wheel.
        waitForMessage(R.string.aes_pin_enter);
        enter("4321", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.enter_valid_pin), message());
        ok();
        assertEquals(activity.getString(R.string.aes_pin_enter), message());
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> wheels[0].getSerial().equals(M25Wheelchair.getInstance().getLeftWheelData().getSerial()), 30000);
    }

    @Test
    public void keysOfOtherWheelsAreScannedAgainAndACancelledScanDisconnects() throws Exception {
        StandInWheels.install(MAC_LW, KEY_LW, MAC_RW, KEY_RW);
        app = M25Application.getApplication();
        // The right key is stored for an address other than MAC_RW, so the app scans that wheel's
        // key again; cancelling this scan must disconnect.
        storeKeys("00:11:22:33:44:99");
        mainScreen();
        scan(ZXingQRCodeActivity.SCAN_MODE_LW, code(KEY_LW), Activity.RESULT_OK);
        scan(ZXingQRCodeActivity.SCAN_MODE_RW, "", Activity.RESULT_CANCELED);
        waitFor(() -> !app.areBothWheelsConnected(), 10000);
        // getNextStartedActivityForResult removes what it returns, so null means no scan was
        // started after the cancelled one.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void swapWheelsFromTheSettings() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        // Distinct SOC values show the sides after the swap: 80% on the left label means wheels[1]
        // is now left.
        wheels[0].soc = 35;
        wheels[1].soc = 80;
        activity = ConnectionTest.connectedMainScreen(wheels);
        app = M25Application.getApplication();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(M25Application.MainModules.MODULE_SETTINGS.ordinal());
        idle();
        activity.findViewById(R.id.tvSwapWheels).performClick();
        // Back on the cockpit the SOC labels are updated; the old left address is now saved as the
        // last right wheel.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(M25Application.MainModules.MODULE_COCKPIT.ordinal());
        waitFor(() -> soc(R.id.lblSOCLW).equals("80%") && soc(R.id.lblSOCRW).equals("35%"), 15000);
        assertEquals(MAC_RW, app.getM25LW().getAddress());
        assertEquals(MAC_LW, pref(R.string.pref_key_lastConnectedMACRW));
    }

    private String remotePinHash() {
        // Read through the app's own preference helper, not through pref().
        return M25Application.getApplication().getAppPrefs().getStringPreference(activity.getString(R.string.pref_key_hashed_remote_pin));
    }

    @Test
    public void remotePinIsResetAfterTheOldOne() {
        mainScreen();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(M25Application.MainModules.MODULE_SETTINGS.ordinal());
        idle();
        // none stored yet: the new one is asked at once
        activity.findViewById(R.id.tvResetPIN).performClick();
        assertEquals(activity.getString(R.string.remote_pin_new), message());
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals(DataHelpers.sha512("1234"), remotePinHash());

        // With a PIN stored, a reset first asks for the old one: a wrong one shows the invalid
        // message, its OK returns to the old-PIN dialog, the right one leads to the new PIN, and
        // an empty new PIN is asked again.
        activity.findViewById(R.id.tvResetPIN).performClick();
        assertEquals(activity.getString(R.string.remote_pin_old), message());
        enter("9999", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.enter_valid_pin), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.remote_pin_new), message());
        enter("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.remote_pin_new), message());
        enter("5678", DialogInterface.BUTTON_POSITIVE);
        assertEquals(DataHelpers.sha512("5678"), remotePinHash());
    }
}
