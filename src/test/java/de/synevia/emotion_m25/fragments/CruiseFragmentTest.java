package de.synevia.emotion_m25.fragments;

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
        waitFor(() -> wheels[1].log.contains("01/30 03E8"));
        live(1000, 0, 0);
        waitFor(() -> wheels[0].driveMode == 2 && wheels[1].driveMode == 2 && shownSpeed().equals("3.6"));
        tap(main, R.id.btnIncreaseSpeed);
        waitFor(() -> shownSpeed().equals("3.7"));
        tap(main, R.id.btnDecreaseSpeed);
        tap(main, R.id.btnDecreaseSpeed);
        waitFor(() -> shownSpeed().equals("3.5"));

        // braking both wheels ends cruising after the roll-out
        live(1000, 20, -20);
        waitFor(() -> wheels[0].driveMode == 0 && wheels[1].driveMode == 0 && shownSpeed().equals(" - ")
                && !M25Communication.getInstance().isChangeDriveModePending());
        live(0, 0, 0);

        cruise(R.id.rbCruiseOff);
        waitFor(() -> !M25Wheelchair.getInstance().isCruiseActive());
    }
}
