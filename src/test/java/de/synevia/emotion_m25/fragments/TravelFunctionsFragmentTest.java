/*
 * Tests the travel functions screen under Robolectric against two StandInWheel objects whose
 * fields the tests set and read: state of charge, charging flag, system mode and discharge target.
 * Each test first calls open, which installs the wheels, connects the main activity and opens the
 * travel module. The app talks to the wheels asynchronously, so most checks poll a condition with
 * waitFor until the app has read or written the wheels. The helpers then compare the screen's
 * texts and buttons with the wheels' targets.
 */
package de.synevia.emotion_m25.fragments;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25Application.MainModules;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.standin.StandInWheel;

import static de.synevia.emotion_m25.DriveStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The travel functions from the side menu: flight mode and discharging for a flight or storage.
 */
@RunWith(RobolectricTestRunner.class)
public class TravelFunctionsFragmentTest {
    private StandInWheel[] wheels;
    private M25MainActivity main;

    /**
     * The charge is set on both wheels before connect, so the app's first read already sees it;
     * the final assert makes a wrong start screen fail here rather than in a later tap.
     */
    private void open(int soc) {
        wheels = install();
        wheels[0].soc = wheels[1].soc = soc;
        main = connect(wheels);
        menu(main, MainModules.MODULE_TRAVEL);
        assertEquals(FragmentIndex.TRAVEL_FUNCTIONS_FRAGMENT, main.getActiveFragment());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * A wheel discharges to the target (100: none does). The app may start only one of them: a
     * discharge-state read of the other wheel can clear its pending start.
     */
    private boolean discharging(int target) {
        // With target 100 both wheels must be back at 100; for any other target one wheel is
        // enough, e.g. discharging(30) holds for targets 30 and 100.
        return target == 100 ? wheels[0].dischargeTarget == 100 && wheels[1].dischargeTarget == 100
                : wheels[0].dischargeTarget == target || wheels[1].dischargeTarget == target;
    }

    /** Not discharging, nothing pending: both discharge buttons offer a start. */
    private boolean bothStartsEnabled() {
        // The label check keeps a running discharge whose buttons happen to be enabled from
        // passing as idle.
        return !M25Communication.getInstance().isChangeDischargingPending() && main.findViewById(R.id.btnDrawnBatteryFlight).isEnabled() && main.findViewById(R.id.btnDrawnBatteryStorage).isEnabled()
                && text(R.id.btnDrawnBatteryFlight).equals(main.getString(R.string.start));
    }

    @Test
    public void dischargeCancelFinishAbortAndFlightMode() {
        open(100);
        tap(main, R.id.btnDrawnBatteryFlight);
        // The first tap starts the flight discharge: target 30 on a wheel, the button turns into
        // cancel, the remaining time shows the finish text with a second line starting with 0, and
        // the storage button is locked.
        waitFor(() -> discharging(30) && text(R.id.btnDrawnBatteryFlight).equals(main.getString(R.string.cancel))
                && text(R.id.tvFlightRemTime).startsWith(main.getString(R.string.finish_in) + "\n0")
                && !main.findViewById(R.id.btnDrawnBatteryStorage).isEnabled());
        // A second tap on the same button cancels: the target is back at 100, the label reads
        // start and the remaining time is emptied.
        tap(main, R.id.btnDrawnBatteryFlight);
        waitFor(() -> discharging(100) && text(R.id.btnDrawnBatteryFlight).equals(main.getString(R.string.start))
                && text(R.id.tvFlightRemTime).isEmpty());

        // to 65 % for storage, until the wheels are done
        waitFor(this::bothStartsEnabled);
        tap(main, R.id.btnDrawnBatteryStorage);
        // ok returns once the finished dialog is confirmed; only one wheel may have been started,
        // so either may have reached the storage value 65.
        ok(main.getString(R.string.discharging_finished));
        assertTrue(wheels[0].soc == 65 || wheels[1].soc == 65);

        // the charger plugged in aborts discharging
        waitFor(this::bothStartsEnabled);
        tap(main, R.id.btnDrawnBatteryFlight);
        // Both the wheel's target and the app's own state must show the discharge before the
        // charger is plugged in.
        waitFor(() -> discharging(30) && M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC());
        // plugged in right after the discharge state was read: the charging state is read first
        waitFor(() -> {
            // The log is locked together with its wheel, so the charging flag is set right after
            // the entry the test waits for and before any later request.
            synchronized (wheels[0]) {
                boolean now = wheels[0].log.get(wheels[0].log.size() - 1).equals("08/21");
                if (now)
                    wheels[0].charging = true;
                return now;
            }
        });
        // The app must both report the abort and reset the discharge target.
        waitFor(() -> dialogShowing(main.getString(R.string.discharging_aborted_charger)) && discharging(100));
        hold(1000); // read by the user
        ok(main.getString(R.string.discharging_aborted_charger));
        // Unplugging lets the flight mode steps start from a wheel that is not charging.
        wheels[0].charging = false;

        tap(main, R.id.btnActivateFlightMode);
        // Answering no leaves the button label unchanged and no mode is written.
        answer(main.getString(R.string.activateFlightModeQuestion), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.activate), text(R.id.btnActivateFlightMode));
        tap(main, R.id.btnActivateFlightMode);
        answer(main.getString(R.string.activateFlightModeQuestion), DialogInterface.BUTTON_POSITIVE);
        ok(main.getString(R.string.flightModeWasActivated));
        // After activation both wheels are in system mode 3, the app returns to the cockpit and
        // both wheels are no longer connected.
        assertEquals(3, wheels[0].systemMode);
        assertEquals(3, wheels[1].systemMode);
        assertEquals(FragmentIndex.COCKPITMAINFRAGMENT, main.getActiveFragment());
        assertTrue(!M25Application.getApplication().areBothWheelsConnected());
    }

    @Test
    public void refusedWithoutNeedWhileChargingAndInStandby() {
        // A charge of 30 equals the flight target, so the flight discharge is refused as
        // unnecessary.
        open(30);
        tap(main, R.id.btnDrawnBatteryFlight);
        ok(main.getString(R.string.no_discharge_necessary));
        // 70 is above the storage target 65, so only the charging wheel can be the reason for the
        // refusal; the wait makes sure the app has read both changes.
        wheels[0].soc = 70;
        wheels[1].charging = true;
        waitFor(() -> M25Wheelchair.getInstance().isCharging() && M25Wheelchair.getInstance().getLeftWheelData().getSoc() == 70);
        tap(main, R.id.btnDrawnBatteryStorage);
        ok(main.getString(R.string.discharging_not_started_charger));
        // System mode 2 is read by the app as standby, which refuses both the storage discharge
        // and flight mode.
        wheels[0].systemMode = wheels[1].systemMode = 2;
        waitFor(() -> M25Wheelchair.getInstance().isInStandbyMode());
        tap(main, R.id.btnDrawnBatteryStorage);
        ok(main.getString(R.string.disable_standby_first));
        tap(main, R.id.btnActivateFlightMode);
        ok(main.getString(R.string.disable_standby_first));
        // The pause gives any late write time to land before checking that nothing was sent to the
        // wheel.
        hold(1000);
        assertEquals(100, wheels[0].dischargeTarget);
        assertEquals(2, wheels[0].systemMode);
    }
}
