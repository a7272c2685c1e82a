package de.synevia.emotion_m25.fragments;

import de.synevia.emotion_m25.iap.FakeStore;

import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.synevia.emotion_m25.M25Application.MainModules;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.standin.StandInWheel;

import static de.synevia.emotion_m25.DriveStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The cruise screen from the side menu, and Cruise's decisions from the wheels' live data.
 */
@RunWith(RobolectricTestRunner.class)
public class CruiseFragmentTest {
    private StandInWheel[] wheels;
    private M25MainActivity main;

    private void open() {
        main = connect(wheels);
        if (wheels[1].swMajor < 3) {
            FakeStore.buy(main, "cruise"); // paid from the test: that wheel's software has no test month
            // Runs the looper so the purchase is recorded before the menu opens the cruise screen.
            idle();
        }
        menu(main, MainModules.MODULE_CRUISE);
        assertEquals(FragmentIndex.CRUISEFRAGMENT, main.getActiveFragment());
    }

    private void cruise(int id) {
        tap(main, id);
    }

    private String shownSpeed() {
        return ((TextView) main.findViewById(R.id.tvCurrentCruiseSpeedValue)).getText().toString();
    }

    /** Live data of both wheels: forward speed in mm/s (the left wheel counts backwards) and push-rim force. */
    private void live(int speed, int pushRimLeft, int pushRimRight) {
        wheels[0].pushRim = pushRimLeft;
        wheels[1].pushRim = pushRimRight;
        // The left wheel reports forward speed with its sign flipped, so both values describe the
        // same forward motion.
        wheels[0].speed = -speed;
        wheels[1].speed = speed;
    }

    @Test
    public void cruiseOnPushToCruiseSpeedPlusMinusBrakeAndOff() {
        wheels = install();
        open();
        cruise(R.id.rbCruiseOn);
        waitFor(() -> M25Wheelchair.getInstance().isCruiseActive() && ((RadioButton) main.findViewById(R.id.rbCruiseOn)).isChecked());
        assertEquals(" - ", shownSpeed());

        // a push on both rims at 3.6 km/h: the wheels are told to cruise at that speed
        live(1000, -20, 20);
        // 03E8 is 1000 in hex, the speed just set in mm/s; 1000 mm/s is the 3.6 km/h shown below.
        waitFor(() -> wheels[1].log.contains("01/30 03E8"));
        // Releasing both rims at that speed must put both wheels in drive mode 2 and make the
        // screen show the speed.
        live(1000, 0, 0);
        waitFor(() -> wheels[0].driveMode == 2 && wheels[1].driveMode == 2 && shownSpeed().equals("3.6"));
        tap(main, R.id.btnIncreaseSpeed);
        // Each button press moves the cruise speed by 0.1: 3.6 rises to 3.7, and two presses down
        // then give 3.5.
        waitFor(() -> shownSpeed().equals("3.7"));
        tap(main, R.id.btnDecreaseSpeed);
        tap(main, R.id.btnDecreaseSpeed);
        waitFor(() -> shownSpeed().equals("3.5"));

        // braking both wheels ends cruising after the roll-out
        live(1000, 20, -20);
        // Also waiting until no drive-mode change is pending keeps the next step from racing a
        // command still in flight.
        waitFor(() -> wheels[0].driveMode == 0 && wheels[1].driveMode == 0 && shownSpeed().equals(" - ")
                && !M25Communication.getInstance().isChangeDriveModePending());
        live(0, 0, 0);

        cruise(R.id.rbCruiseOff);
        waitFor(() -> !M25Wheelchair.getInstance().isCruiseActive());
    }

    @Test
    public void cruiseStartsOnlyOnAPushOfBothRimsAboveWalkingPaceAndEndsOnlyOnBrakingBoth() {
        wheels = install();
        open();
        cruise(R.id.rbCruiseOn);
        waitFor(() -> M25Wheelchair.getInstance().isCruiseActive());

        live(1000, -20, 0);   // one rim pushed
        // The wait only makes sure this sample was taken in; the drive mode is checked after the
        // later samples.
        waitFor(() -> wheels[1].log.contains("01/30 03E8"));
        live(1000, 0, 0);
        live(200, -20, 20);   // both pushed below 1 km/h
        // 00C8 is 200 in hex. 200 mm/s is 0.72 km/h, below the 1 km/h threshold.
        waitFor(() -> wheels[1].log.contains("01/30 00C8"));
        live(200, 0, 0);
        hold(1500);
        // The OR of both modes is 0 only if neither wheel started cruising.
        assertEquals(0, wheels[0].driveMode | wheels[1].driveMode);

        live(1000, -20, 20);
        // Both strings are already in the log, so their positions are compared to know the 1000
        // mm/s sample came after the 200 mm/s one.
        waitFor(() -> wheels[1].log.lastIndexOf("01/30 03E8") > wheels[1].log.lastIndexOf("01/30 00C8"));
        live(1000, 0, 0);
        waitFor(() -> wheels[0].driveMode == 2 && wheels[1].driveMode == 2);
        live(1000, 20, 0);    // braking one rim only turns
        hold(2500);
        // The AND of both modes equals 2 only while both wheels still cruise.
        assertEquals(2, wheels[0].driveMode & wheels[1].driveMode);
        assertEquals("3.6", shownSpeed());

        // the wheels leave cruising themselves (2 s after it began): the app follows
        live(1000, 0, 0);
        wheels[0].driveMode = wheels[1].driveMode = 0;
        waitFor(() -> shownSpeed().equals(" - "));
        hold(1000);
        assertEquals(0, wheels[0].driveMode | wheels[1].driveMode);
    }

    /** Cruise on is refused with this hint; the switch goes back to off. */
    private void refused(String hint) {
        waitFor(() -> ((RadioButton) main.findViewById(R.id.rbCruiseOff)).isChecked());
        cruise(R.id.rbCruiseOn);
        ok(hint);
    }

    @Test
    public void cruiseIsRefusedWhileDischargingChargingInStandbyWithAnErrorAndWithOldSoftware() {
        wheels = install();
        // Right-wheel software 1.0.9 sends open down the purchase path and later causes the
        // software-update refusal.
        wheels[1].setSoftwareVersion(1, 0, 9);
        // A charge of 100 with a target of 30 makes the left wheel discharge, the first reason for
        // refusal.
        wheels[0].soc = 100;
        wheels[0].dischargeTarget = 30;
        open();
        refused(main.getString(R.string.discharging_no_cruise));
        wheels[0].dischargeTarget = 100;
        // Raising the target ends discharging, which the app reports in its own dialog that must
        // be dismissed before going on.
        ok(main.getString(R.string.discharging_finished));
        wheels[0].charging = true;
        waitFor(() -> M25Wheelchair.getInstance().isCharging());
        refused(main.getString(R.string.unplug_cruise));
        wheels[0].charging = false;
        wheels[0].systemMode = wheels[1].systemMode = 2;
        waitFor(() -> !M25Wheelchair.getInstance().isCharging() && M25Wheelchair.getInstance().isInStandbyMode());
        refused(main.getString(R.string.disable_standby_first));
        wheels[0].systemMode = wheels[1].systemMode = 1;
        wheels[1].lastError = 2;
        waitFor(() -> !M25Wheelchair.getInstance().isInStandbyMode() && M25Wheelchair.getInstance().errorOrWarningPresent());
        refused(main.getString(R.string.err_warn_no_cruise));
        wheels[1].lastError = 0;
        waitFor(() -> !M25Wheelchair.getInstance().errorOrWarningPresent());
        refused(String.format(main.getString(R.string.cruise_na_sw_update), "V01.001.000"));
        hold(1000);
        // Through all refusals cruise never became active, and neither wheel left drive mode 0.
        assertFalse(M25Wheelchair.getInstance().isCruiseActive());
        assertEquals(0, wheels[0].driveMode | wheels[1].driveMode);
    }
}
