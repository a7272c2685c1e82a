/*
 * Checks the speed screen from the side menu, which raises the maximum speed of assist level 2
 * only after the user confirms. level2MaxSpeed reads that speed from bytes 1 and 2 of the wheel's
 * second profile row, and shown() reads the displayed value with its unit. Further tests check the
 * refusal in standby, the return to the cockpit when the link drops, and that a customized drive
 * profile sends the user back straight away.
 */
package de.synevia.emotion_m25.fragments;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25Application.MainModules;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.standin.StandInWheel;

import static de.synevia.emotion_m25.DriveStandIn.*;
import static org.junit.Assert.assertEquals;

/**
 * The speed screen from the side menu: the higher maximum speed of assist level 2.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedFragmentTest {
    private StandInWheel[] wheels;
    private M25MainActivity main;

    private String shown() {
        // Value and unit joined by a space, such as "6.0 km/h", so the tests can compare one
        // string.
        return ((TextView) main.findViewById(R.id.tvSpeedValue)).getText() + " "
                + ((TextView) main.findViewById(R.id.tvSpeedUnit)).getText();
    }

    /** The maximum speed of assist level 2 as the wheel holds it (mm/s). */
    private int level2MaxSpeed(StandInWheel wheel) {
        // Big-endian: the high byte is shifted left by 8 and the low byte added; masking with 0xFF
        // keeps negative Java bytes from spreading their sign.
        return (wheel.profileParams[1][1] & 0xFF) << 8 | (wheel.profileParams[1][2] & 0xFF);
    }

    @Test
    public void speedOnAfterTheConfirmationAndOff() {
        wheels = install();
        main = connect(wheels);
        menu(main, MainModules.MODULE_SPEED);
        assertEquals(FragmentIndex.SPEEDFRAGMENT, main.getActiveFragment());
        // 1667 mm/s × 3.6 / 1000 = 6.0 km/h, the normal limit before any change.
        waitFor(() -> shown().equals("6.0 km/h"));

        String question = String.format(main.getString(R.string.speedWarnQuestion), "6.0 km/h");
        tap(main, R.id.rbSpeedOn);
        answer(question, DialogInterface.BUTTON_NEGATIVE);
        // After declining, a second is allowed for any stray write; the limit must still be 1667.
        hold(1000);
        assertEquals(1667, level2MaxSpeed(wheels[0]));
        tap(main, R.id.rbSpeedOn);
        answer(question, DialogInterface.BUTTON_POSITIVE);
        // 2361 mm/s × 3.6 / 1000 = 8.5 km/h, and the wheels are put into assist level 1 as well.
        waitFor(() -> level2MaxSpeed(wheels[0]) == 2361 && level2MaxSpeed(wheels[1]) == 2361
                && wheels[0].assistLevel == 1 && shown().equals("8.5 km/h"));
        M25Application.getApplication().setActiveUnit(1);
        // Switching unit 1 turns the same 8.5 km/h into 5.3 mph; the 6.0 km/h limit shows as 3.7
        // mph after switching off.
        waitFor(() -> shown().equals("5.3 mph"));

        tap(main, R.id.rbSpeedOff);
        waitFor(() -> level2MaxSpeed(wheels[0]) == 1667 && level2MaxSpeed(wheels[1]) == 1667 && shown().equals("3.7 mph"));
    }

    @Test
    public void refusedInStandbyAndBackToTheCockpitWhenTheLinkIsLost() {
        wheels = install();
        main = connect(wheels);
        menu(main, MainModules.MODULE_SPEED);
        wheels[0].systemMode = wheels[1].systemMode = 2;
        waitFor(() -> M25Wheelchair.getInstance().isInStandbyMode());
        tap(main, R.id.rbSpeedOn);
        ok(main.getString(R.string.disable_standby_first));
        // The refused tap left the wheel at 1667.
        assertEquals(1667, level2MaxSpeed(wheels[0]));

        wheels[0].dropLink();
        // A dropped link brings up the reconnect question; declining it returns to the cockpit.
        answer(main.getString(R.string.reconnect_question), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(FragmentIndex.COCKPITMAINFRAGMENT, main.getActiveFragment());
    }

    @Test
    public void theCustomizedProfileGoesBackToTheCockpit() {
        wheels = install();
        // With drive profile 0 the speed screen is added but hidden, and the cockpit becomes the
        // active screen.
        wheels[0].driveProfile = wheels[1].driveProfile = 0;
        main = connect(wheels);
        menu(main, MainModules.MODULE_SPEED);
        // the speed screen opens and sends the user back
        waitFor(() -> SpeedFragment.getInstance().isAdded() && SpeedFragment.getInstance().isHidden()
                && main.getActiveFragment() == FragmentIndex.COCKPITMAINFRAGMENT);
    }
}
