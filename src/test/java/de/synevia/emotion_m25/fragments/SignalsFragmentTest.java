/*
 * Checks the signals screen from the side menu: the LED checkboxes and the sound buttons send
 * their setting to both StandInWheel objects and show what the wheels report back. Its views react
 * to touches rather than clicks, so touch() and press() dispatch raw MotionEvents. readBack()
 * checks that the app's pending change has finished before the next one is made, and in standby
 * every change is refused.
 */
package de.synevia.emotion_m25.fragments;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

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
 * The signals screen from the side menu: LEDs and the buzzer of the wheels.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalsFragmentTest {
    private StandInWheel[] wheels;
    private M25MainActivity main;

    /** A finger's tap: the screen reacts to touches, not to clicks. */
    private void touch(int id) {
        press(id, MotionEvent.ACTION_DOWN);
        press(id, MotionEvent.ACTION_UP);
        idle();
    }

    private void press(int id, int action) {
        long t = SystemClock.uptimeMillis();
        // A fixed point 5 px into the view, with the same timestamp for down and event time.
        MotionEvent e = MotionEvent.obtain(t, t, action, 5, 5, 0);
        main.findViewById(id).dispatchTouchEvent(e);
        e.recycle();
    }

    private boolean checked(int id) {
        return ((CheckBox) main.findViewById(id)).isChecked();
    }

    /** The app has read the change back (one change at a time). */
    private static boolean readBack() {
        return !M25Communication.getInstance().isChangeSignalsProfilePending();
    }

    /**
     * Each test calls this itself, since the wheels can be changed before a test starts.
     */
    private void open() {
        wheels = install();
        main = connect(wheels);
        menu(main, MainModules.MODULE_SIGNALS);
        assertEquals(FragmentIndex.SIGNALSFRAGMENT, main.getActiveFragment());
    }

    @Test
    public void ledsAndSoundAreSentAndShownAsTheWheelsReport() {
        open();
        waitFor(() -> checked(R.id.cbLedsCharge) && checked(R.id.cbLedsNormal)
                && imageOf(main, R.id.ivSound2) == R.drawable.ic_sound_2_on);
        touch(R.id.cbLedsCharge);
        // Unchecking "charge" takes leds from 3 to 2, and unchecking "normal" later takes 2 to 0,
        // so the two boxes act as the values 1 and 2.
        waitFor(() -> wheels[0].leds == 2 && wheels[1].leds == 2 && readBack());
        touch(R.id.ivSound0);
        // The mute button sets buzzerOn to 0 on both wheels.
        waitFor(() -> wheels[0].buzzerOn == 0 && wheels[1].buzzerOn == 0 && readBack());
        touch(R.id.cbLedsNormal);
        waitFor(() -> wheels[0].leds == 0 && wheels[1].leds == 0 && readBack());
        touch(R.id.ivSound1);
        // Sound level 1 switches the buzzer on again with buzzerVolume 0.
        waitFor(() -> wheels[0].buzzerOn == 1 && wheels[0].buzzerVolume == 0 && wheels[1].buzzerVolume == 0);
        waitFor(() -> !checked(R.id.cbLedsCharge) && !checked(R.id.cbLedsNormal)
                && imageOf(main, R.id.ivSound1) == R.drawable.ic_sound_1_on && imageOf(main, R.id.ivSound0) == R.drawable.ic_mute_off);
    }

    @Test
    public void aFingerLiftedAfterTheChangeLeavesIt() {
        open();
        waitFor(() -> checked(R.id.cbLedsCharge));
        press(R.id.cbLedsCharge, MotionEvent.ACTION_DOWN);
        // The change is sent on the finger's down event alone; the wheels already hold 2 before
        // the finger is lifted.
        waitFor(() -> wheels[0].leds == 2 && wheels[1].leds == 2 && readBack());
        press(R.id.cbLedsCharge, MotionEvent.ACTION_UP);
        hold(1500);
        assertEquals(2, wheels[0].leds);
        // Lifting the finger afterwards neither sends the old value back nor re-checks the box.
        assertFalse(checked(R.id.cbLedsCharge));
    }

    @Test
    public void refusedInStandby() {
        open();
        // systemMode 2 set at the wheels is reported by the app as standby.
        wheels[0].systemMode = wheels[1].systemMode = 2;
        waitFor(() -> M25Wheelchair.getInstance().isInStandbyMode());
        touch(R.id.ivSound0);
        ok(main.getString(R.string.disable_standby_first));
        touch(R.id.cbLedsCharge);
        ok(main.getString(R.string.disable_standby_first));
        hold(1500);
        assertEquals(1, wheels[0].buzzerOn);
        assertEquals(3, wheels[0].leds);
        // Both refused touches left the wheels at buzzerOn 1 and leds 3, and the box shows checked
        // again.
        waitFor(() -> checked(R.id.cbLedsCharge));
    }
}
