/*
 * Checks that the ECS screen, reached by tapping the right drive bar, sends the assist level, auto
 * hold and standby choices to both StandInWheel objects and shows what the wheels report back.
 * Each test step taps a view and then polls with waitFor until the wheel fields and the app's
 * state agree.
 */
package de.synevia.emotion_m25.fragments;

import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.standin.StandInWheel;

import static de.synevia.emotion_m25.DriveStandIn.*;
import static org.junit.Assert.assertEquals;

/**
 * The ECS screen, the cockpit's right tab, against the stand-in wheels.
 */
@RunWith(RobolectricTestRunner.class)
public class ECSFragmentTest {
    private StandInWheel[] wheels;
    private M25MainActivity main;

    /**
     * Runs before each test, so every test starts connected with the ECS screen active.
     */
    @Before
    public void openECS() {
        wheels = install();
        main = connect(wheels);
        tap(main, R.id.iv_drivebar_right);
        assertEquals(FragmentIndex.ECS_FRAGMENT, main.getActiveFragment());
    }

    private boolean checked(int id) {
        return ((RadioButton) main.findViewById(id)).isChecked();
    }

    @Test
    public void assistLevelAutoHoldAndStandbyAreSentAndReadBack() {
        // Starting state the screen must show first: assist 1 lit, auto hold off, standby on.
        waitFor(() -> imageOf(main, R.id.ivAssist1) == R.drawable.ic_assist_1_on && checked(R.id.rbAutoHoldOff) && checked(R.id.rbStandbyOn));
        tap(main, R.id.ivAssist2);
        // The second button sets assistLevel 1 and the learn button sets 2. Waiting for the
        // pending flag to clear means the next tap starts after this change has finished.
        waitFor(() -> wheels[0].assistLevel == 1 && wheels[1].assistLevel == 1
                && !M25Communication.getInstance().isChangeAssistLevelPending());
        tap(main, R.id.ivAssistLearn);
        waitFor(() -> wheels[0].assistLevel == 2 && wheels[1].assistLevel == 2);
        waitFor(() -> imageOf(main, R.id.ivAssistLearn) == R.drawable.ic_assist_learn_on && imageOf(main, R.id.ivAssist2) == R.drawable.ic_assist_2_off);

        // auto hold switched on at the wheels shows within a second; off from the screen
        wheels[0].driveMode = wheels[1].driveMode = 1;
        waitFor(() -> checked(R.id.rbAutoHoldOn));
        tap(main, R.id.rbAutoHoldOff);
        waitFor(() -> wheels[0].driveMode == 0 && wheels[1].driveMode == 0);

        tap(main, R.id.rbStandbyOff);
        // The "standby off" button drives systemMode to 2, which isInStandbyMode reports as
        // standby; "standby on" brings it back to 1.
        waitFor(() -> wheels[0].systemMode == 2 && wheels[1].systemMode == 2 && M25Wheelchair.getInstance().isInStandbyMode());
        // in standby the assist level and auto hold are refused
        tap(main, R.id.ivAssist1);
        ok(main.getString(R.string.disable_standby_first));
        tap(main, R.id.rbAutoHoldOn);
        ok(main.getString(R.string.disable_standby_first));
        tap(main, R.id.rbStandbyOn);
        waitFor(() -> wheels[0].systemMode == 1 && wheels[1].systemMode == 1);
        // The two refused taps left the earlier values in place: level 2 from the learn button,
        // and driveMode 0.
        assertEquals(2, wheels[0].assistLevel);
        assertEquals(0, wheels[0].driveMode);
    }
}
