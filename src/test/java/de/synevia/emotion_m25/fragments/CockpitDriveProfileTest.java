package de.synevia.emotion_m25.fragments;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.synevia.emotion_m25.M25Application.MainModules;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.standin.StandInWheel;

import static de.synevia.emotion_m25.DriveStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drive profile on the cockpit: tapped, it offers the stock profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class CockpitDriveProfileTest {
    private StandInWheel[] wheels;
    private M25MainActivity main;

    /**
     * Reads the label the cockpit shows for the active profile; the tests compare it to names such
     * as Standard and Active.
     */
    private String shownProfile() {
        return ((TextView) main.findViewById(R.id.tvCurrentDriveMode)).getText().toString();
    }

    /** Taps the profile and returns the list of profiles it opens. */
    private ListView openList() {
        tap(main, R.id.tvCurrentDriveMode);
        // The list is taken from the most recent dialog, so this must run right after the tap that
        // opens the picker.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void choose(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        // Runs the main looper so the click's handlers have finished before the caller waits or
        // asserts.
        idle();
    }

    @Test
    public void chooseAProfileWithItsExplanation() {
        wheels = install();
        main = connect(wheels);
        waitFor(() -> shownProfile().equals("Standard"));
        ListView list = openList();
        // standard, soft, active, sensitive, sensitive plus
        assertEquals(5, list.getAdapter().getCount());
        // Inflates row 2 and clicks its info icon; the dialog that follows must carry the
        // explanation of the active profile.
        list.getAdapter().getView(2, null, list).findViewById(R.id.imageViewInfo).performClick();
        idle();
        ok(main.getString(R.string.expl_profile_active));
        choose(list, 2);
        // The test expects list position 2 to arrive as profile 4 on both wheels, just as position
        // 4 arrives as 5 and position 0 as 1 in the next test.
        waitFor(() -> wheels[0].driveProfile == 4 && wheels[1].driveProfile == 4 && shownProfile().equals("Active"));
        // its parameters go along, written after the profile: level 2 torque 90 %
        waitFor(() -> !M25Communication.getInstance().isDriveProfileParametersChangePending());
        assertEquals(90, wheels[0].profileParams[1][0]);
        assertEquals(90, wheels[1].profileParams[1][0]);
    }

    @Test
    public void sensitivePlusAfterItsWarningAndCruiseOffFirst() {
        wheels = install();
        main = connect(wheels);
        choose(openList(), 4);
        String warning = main.getString(R.string.warning_sensitive_plus);
        waitFor(() -> dialogShowing(warning));
        hold(500);
        // Half a second after the choice the left wheel still has profile 1, so nothing is written
        // before the warning is confirmed.
        assertEquals(1, wheels[0].driveProfile);
        ok(warning);
        waitFor(() -> wheels[0].driveProfile == 5 && wheels[1].driveProfile == 5 && shownProfile().equals("Sensitive plus"));

        menu(main, MainModules.MODULE_CRUISE);
        tap(main, R.id.rbCruiseOn);
        waitFor(() -> M25Wheelchair.getInstance().isCruiseActive());
        menu(main, MainModules.MODULE_COCKPIT);
        tap(main, R.id.tvCurrentDriveMode);
        // The negative answer keeps cruise on and opens no list; only the positive answer below
        // turns cruise off and then shows the profile list.
        answer(main.getString(R.string.cruise_off_question), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(M25Wheelchair.getInstance().isCruiseActive());
        tap(main, R.id.tvCurrentDriveMode);
        answer(main.getString(R.string.cruise_off_question), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !M25Wheelchair.getInstance().isCruiseActive());
        choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
        waitFor(() -> wheels[0].driveProfile == 1 && wheels[1].driveProfile == 1 && shownProfile().equals("Standard"));
    }

    @Test
    public void theCustomizedProfileOnlyShowsAHint() {
        wheels = install();
        // Set before connect so the app reads profile 0 from both wheels when it links up.
        wheels[0].driveProfile = wheels[1].driveProfile = 0;
        main = connect(wheels);
        tap(main, R.id.tvCurrentDriveMode);
        ok(main.getString(R.string.individual_lock));
        hold(500);
        // Neither request prefix may appear in the left wheel's log, so only the hint was shown
        // and no profile was written.
        assertFalse(wheels[0].log.stream().anyMatch(r -> r.startsWith("01/60") || r.startsWith("01/50")));
    }
}
