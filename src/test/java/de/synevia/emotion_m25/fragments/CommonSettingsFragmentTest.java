/*
 * Checks the settings screen of the main activity under Robolectric. openSettings reaches it
 * through the side menu before each test, and close tears the activity down after it. Results are
 * read where the app leaves them: the preferences file named by pref_key_filename, intents
 * recorded by the activity's shadow, the active fragment index, and singletons such as TourManager
 * and M25Communication. The private state machines of the two wheels are read through reflection.
 * The weight dialog and the QR scan flows are driven through their dialogs' buttons, and each
 * click is followed by idle so that handlers posted to the main looper have run.
 */
package de.synevia.emotion_m25.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.ZXingQRCodeActivity;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25StateMachine;
import de.synevia.emotion_m25.tour.Tour;
import de.synevia.emotion_m25.tour.TourManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.synevia.emotion_m25.DriveStandIn.idle;
import static de.synevia.emotion_m25.DriveStandIn.menu;
import static de.synevia.emotion_m25.DriveStandIn.tap;

/**
 * The settings screen, opened from the side menu of the main screen as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonSettingsFragmentTest {

    private ActivityController<M25MainActivity> controller;
    private M25MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        // setup takes the activity through create, start and resume, so its views exist before the
        // menu opens the settings.
        controller = Robolectric.buildActivity(M25MainActivity.class).setup();
        activity = controller.get();
        // This is the same preferences file the app writes to, so stored values can be read
        // without going through its screens.
        prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        menu(activity, M25Application.MainModules.MODULE_SETTINGS);
    }

    /** The shared fragment instances must leave this activity before the next test's one. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Opens the weight dialog, checks what it shows, enters the text and presses the button. */
    private void enterWeight(String shown, String unit, String entry, int button) {
        tap(activity, R.id.tvMyWeight);
        // The dialog opened by the tap is the latest alert dialog; the prefilled text and unit are
        // checked before the entry replaces them.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.weightInput);
        assertEquals(shown, input.getText().toString());
        assertEquals(unit, ((TextView) dialog.findViewById(R.id.weightUnit)).getText().toString());
        input.setText(entry);
        dialog.getButton(button).performClick();
        idle();
    }

    private int weight() {
        // The default of -1 marks a weight that was never stored.
        return prefs.getInt(activity.getString(R.string.pref_key_userWeight), -1);
    }

    @Test
    public void weightIsStoredInGramsConvertsPoundsBothWaysAndRefusesBadEntries() {
        assertEquals("SETTINGS", activity.getSupportActionBar().getTitle().toString());
        // 75.0 kg is the starting weight shown; an entry of 80.5 kg is kept as 80500 grams.
        enterWeight("75.0", "kg", "80.5", DialogInterface.BUTTON_POSITIVE);
        assertEquals(80500, weight());
        ((Spinner) activity.findViewById(R.id.unitsSpinner)).setSelection(1);
        // Position 1 of the units spinner switches to pounds once the looper runs; the same
        // selection makes the active unit UNIT_MI in unitsSwitchTheCockpit.
        idle();
        // 80.5 kg = 177.47 lb; 176.4 lb = 80014 g
        enterWeight("177.5", "lb", "176.4", DialogInterface.BUTTON_POSITIVE);
        assertEquals(80014, weight());
        // An empty entry, text that is no number and a cancelled dialog each leave 80014 g stored,
        // and the dialog keeps showing 176.4 lb.
        enterWeight("176.4", "lb", "", DialogInterface.BUTTON_POSITIVE);
        enterWeight("176.4", "lb", "abc", DialogInterface.BUTTON_POSITIVE);
        enterWeight("176.4", "lb", "90", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(80014, weight());
    }

    @Test
    public void unitsSwitchTheCockpit() {
        ((Spinner) activity.findViewById(R.id.unitsSpinner)).setSelection(1);
        idle();
        assertEquals(M25Application.UNIT_MI, M25Application.getApplication().getActiveUnit());
        // Once imperial units are active, the cockpit's wheel data text must end with the miles
        // unit string.
        menu(activity, M25Application.MainModules.MODULE_COCKPIT);
        assertTrue(((TextView) activity.findViewById(R.id.tvWheelData)).getText().toString()
                .endsWith(activity.getString(R.string.mi)));
    }

    @Test
    public void autoPauseOffResumesAPausedTour() {
        SwitchCompat autoPause = activity.findViewById(R.id.swAutoPause);
        // Auto pause starts off; one click must store true under pref_key_autoPause.
        assertFalse(autoPause.isChecked());
        autoPause.performClick();
        assertTrue(prefs.getBoolean(activity.getString(R.string.pref_key_autoPause), false));

        Tour tour = new Tour();
        tour.setTourState(4);
        // A tour with state 4 is put straight into the manager's private field. Turning auto pause
        // off must then move the current tour to state 1.
        ReflectionHelpers.setField(TourManager.getInstance(activity), "mCurrentTour", tour);
        autoPause.performClick();
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_key_autoPause), true));
        assertEquals(1, TourManager.getInstance(activity).getCurrentTourState());
    }

    @Test
    public void myDeviceShowsTheStoredSerialsAndVersions() {
        // Only the left wheel's serial and version are stored, so the right wheel's rows must fall
        // back to the unknown string.
        M25Application.getApplication().getAppPrefs().saveStringPreference(activity.getString(R.string.pref_key_serial_lw), "M25L00012345");
        M25Application.getApplication().getAppPrefs().saveStringPreference(activity.getString(R.string.pref_key_swVersion_lw), "V3.2.0");
        tap(activity, R.id.tvMyEfix);
        assertEquals(M25MainActivity.FragmentIndex.MYDEVICEFRAGMENT, activity.getActiveFragment());
        assertEquals("M25L00012345", ((TextView) activity.findViewById(R.id.tvSysNoLW)).getText().toString());
        assertEquals("V3.2.0", ((TextView) activity.findViewById(R.id.tvVersionLW)).getText().toString());
        assertEquals(activity.getString(R.string.unknown), ((TextView) activity.findViewById(R.id.tvSysNoRW)).getText().toString());
        assertEquals(activity.getString(R.string.unknown), ((TextView) activity.findViewById(R.id.tvVersionRW)).getText().toString());
    }

    @Test
    public void imprintTechnicalDataAndPrivacy() {
        tap(activity, R.id.tvImprint);
        assertEquals(M25MainActivity.FragmentIndex.IMPRINTFRAGMENT, activity.getActiveFragment());
        // The WebView receives its HTML as Base64 load data, so it is decoded before the version
        // text is searched.
        String html = new String(android.util.Base64.decode(
                shadowOf((WebView) activity.findViewById(R.id.mywebview)).getLastLoadData().data, 0));
        assertTrue(html.contains("App version 1.0<"));

        menu(activity, M25Application.MainModules.MODULE_SETTINGS);
        tap(activity, R.id.tvTechData);
        // Tapping technical data must copy a non-empty PDF into the app's files directory and
        // start a viewer through a file provider content URI with the PDF MIME type.
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content://de.synevia.fileprovider_emotion_m25/files/technical_data.pdf", pdf.getDataString());
        assertTrue(new File(activity.getFilesDir(), "technical_data.pdf").length() > 0);

        tap(activity, R.id.tvPrivacyPolicy);
        // The privacy policy opens as a view intent on the URL held in the string resource.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_url), web.getDataString());
    }

    private M25StateMachine stateMachine(String side) {
        // Reads the private field named mStatemachine plus the side, so side must be LW or RW, as
        // the callers pass.
        return ReflectionHelpers.getField(M25Communication.getInstance(), "mStatemachine" + side);
    }

    @Test
    public void replaceEcsAndCuKeysByQrScan() {
        byte[] key = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        // 16 bytes are 128 bits; at 6 bits per Base64 character without padding that makes 22
        // characters.
        String code = android.util.Base64.encodeToString(key, android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        assertEquals(22, code.length());
        int[] rows = {R.id.tvReplaceECS, R.id.tvReplaceCU};
        // Mode 2 belongs to the ECS row and mode 3 to the CU row. Each pass taps its row,
        // confirms, and checks that the scanner was started for a result with that mode and
        // RC_QR_SCAN.
        for (int mode = 2; mode <= 3; mode++) {
            tap(activity, rows[mode - 2]);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ZXingQRCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
            assertEquals(mode, scan.intent.getIntExtra(ZXingQRCodeActivity.EXTRA_SCAN_MODE, -1));
            assertEquals(M25Application.RC_QR_SCAN, scan.requestCode);
            // The scan result is handed back as the scanner would return it, with the code and the
            // same mode.
            shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_OK, new Intent()
                    .putExtra(ZXingQRCodeActivity.EXTRA_SCAN_RESULT, code).putExtra(ZXingQRCodeActivity.EXTRA_SCAN_MODE, mode));
        }
        // Each scanned key must be pending on both wheels' state machines, not on one side only.
        for (String side : new String[]{"LW", "RW"}) {
            assertArrayEquals(key, stateMachine(side).getPendingECSKey());
            assertArrayEquals(key, stateMachine(side).getPendingCUKey());
        }
    }

    @Test
    public void cancelledOrDeclinedScanSendsNoKey() {
        // Clears any ECS key left pending by an earlier test, so the final check sees only this
        // test's effect.
        M25Communication.getInstance().setECSKeyTransmissionPending(null);
        tap(activity, R.id.tvReplaceECS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining the confirmation must not start the scanner.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        tap(activity, R.id.ivArrow9);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(scan);
        // A cancelled scan with mode 2 must leave no ECS key pending on the left wheel.
        shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_CANCELED, new Intent()
                .putExtra(ZXingQRCodeActivity.EXTRA_SCAN_RESULT, "").putExtra(ZXingQRCodeActivity.EXTRA_SCAN_MODE, 2));
        assertFalse(stateMachine("LW").isECSKeyPending());
    }
}
