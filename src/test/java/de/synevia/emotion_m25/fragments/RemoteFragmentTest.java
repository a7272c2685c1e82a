/*
 * Drives the remote control screen end to end against two StandInWheel objects: PIN entry,
 * starting and stopping, the joystick, tilt control and the wheels refusing remote values.
 * openRemote stores the SHA-512 hash of PIN 1234 in the app preferences, connects, opens remote
 * control from the side menu and confirms the warning. The tests then answer the PIN dialog and
 * compare the wheels' driveMode and remoteSpeed with the app's communication mode through
 * remoteOn, remoteOff and driving. touch and tilt feed MotionEvents and accelerometer events
 * straight to the views and the sensor manager.
 */
package de.synevia.emotion_m25.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25Application.MainModules;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25StateMachine;
import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.standin.StandInWheel;

import static de.synevia.emotion_m25.DriveStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote control from the side menu: PIN, start / stop, joystick, tilt, and the wheels' stops.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFragmentTest {
    private StandInWheel[] wheels;
    private M25MainActivity main;

    /** Connects with the remote PIN 1234 stored and opens remote control up to the PIN. */
    private void openRemote() {
        wheels = install();
        // The app keeps the remote PIN only as a SHA-512 hash, so a correct entry must hash to
        // this stored value.
        M25Application.getApplication().getAppPrefs().saveStringPreference(
                M25Application.getApplication().getString(R.string.pref_key_hashed_remote_pin), DataHelpers.sha512("1234"));
        main = connect(wheels);
        menu(main, MainModules.MODULE_REMOTE);
        // The warning must be confirmed before the remote fragment becomes active and asks for the
        // PIN.
        ok(main.getString(R.string.remote_warning));
        assertEquals(FragmentIndex.REMOTEFRAGMENT, main.getActiveFragment());
    }

    private void pin(String pin, int button) {
        // Waits for the dialog titled with enter_pin, so a wrong PIN can be followed by another
        // call once the dialog shows again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && main.getString(R.string.enter_pin).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.strInput)).setText(pin);
        dialog.getButton(button).performClick();
        idle();
    }

    private boolean remoteOn() {
        // Remote is on only when both wheels report driveMode 4 and the app's communication mode
        // is REMOTE; one side alone is not enough.
        return wheels[0].driveMode == 4 && wheels[1].driveMode == 4
                && M25Communication.getInstance().getCommunicationMode() == M25StateMachine.M25CommunicationMode.REMOTE;
    }

    private boolean remoteOff() {
        return wheels[0].driveMode == 0 && wheels[1].driveMode == 0
                && M25Communication.getInstance().getCommunicationMode() != M25StateMachine.M25CommunicationMode.REMOTE
                && ((TextView) main.findViewById(R.id.tvStartStopRemote)).getText().toString().equals(main.getString(R.string.startRemote));
    }

    private boolean driving(int left, int right) {
        return wheels[0].remoteSpeed == left && wheels[1].remoteSpeed == right;
    }

    /** A finger on the view at (x, y) from its centre; up releases it. */
    private void touch(int id, int action, int x, int y) {
        View v = main.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Coordinates are offsets from the view's centre, so large offsets such as 2000 fall well
        // outside the view. Event time and down time are the same instant.
        MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2 + x, v.getHeight() / 2 + y, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to the MotionEvent pool after it has been dispatched.
        e.recycle();
        idle();
    }

    private void tilt(float x, float y) {
        SensorManager sm = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        // Only x and y are given; z is always 0. The values reach any listener registered on the
        // accelerometer.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 0}).build());
    }

    @Test
    public void pinStartJoystickTiltAndStop() {
        SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registered before the screen opens; without it getDefaultSensor finds no accelerometer
        // for tilt().
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        openRemote();
        pin("1234", DialogInterface.BUTTON_POSITIVE);
        tap(main, R.id.ivOnOff);
        waitFor(() -> remoteOn() && ((TextView) main.findViewById(R.id.tvStartStopRemote)).getText().toString()
                .equals(main.getString(R.string.stopRemote)));

        // joystick pushed fully forward at the slow end of the speed bar: half speed
        touch(R.id.joystick, MotionEvent.ACTION_DOWN, 0, -2000);
        // Forward gives opposite signs on the two wheels: -277 and 277, about half of the 555
        // reached with the speed bar at 100.
        waitFor(() -> driving(-277, 277));
        touch(R.id.joystick, MotionEvent.ACTION_UP, 0, -2000);
        waitFor(() -> driving(0, 0));
        ProgressBar bar = main.findViewById(R.id.speedBar);
        // The hidden ProgressBar method is called with its second argument, fromUser, set to true,
        // so the change counts as the user's; the public setProgress passes false there.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ClassParameter.from(int.class, 100), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        touch(R.id.joystick, MotionEvent.ACTION_DOWN, 2000, 0);
        // With the bar at 100, a full push to the right gives -555 on both wheels, the same sign
        // on each.
        waitFor(() -> driving(-555, -555));
        touch(R.id.joystick, MotionEvent.ACTION_UP, 2000, 0);

        waitFor(() -> driving(0, 0));

        // the tilt counts only while the blue button's centre is held; switching the control ends the remote
        tap(main, R.id.motionControl);
        // Tapping motion control ends a running remote, so it has to be started again before
        // tilting.
        waitFor(this::remoteOff);
        tap(main, R.id.ivOnOff);
        waitFor(this::remoteOn);
        tilt(0, 0);    // tilted forward fully
        hold(500);
        // Half a second of tilt without the button held must leave the wheels still.
        assertTrue(driving(0, 0));
        touch(R.id.motionControlButton, MotionEvent.ACTION_DOWN, 0, 0);
        // The tilt is sent again after the button goes down, because only events that arrive while
        // it is held count.
        tilt(0, 0);
        waitFor(() -> driving(-555, 555));
        touch(R.id.motionControlButton, MotionEvent.ACTION_UP, 0, 0);
        tilt(0, 0);
        waitFor(() -> driving(0, 0));

        tap(main, R.id.ivOnOff);
        waitFor(this::remoteOff);
    }

    @Test
    public void wrongPinSafetySwitchOffAndTimeout() {
        openRemote();
        pin("4321", DialogInterface.BUTTON_POSITIVE);
        pin("1234", DialogInterface.BUTTON_POSITIVE);
        tap(main, R.id.ivOnOff);
        waitFor(this::remoteOn);

        // the wheel refuses the remote values with the safety switch off: restart after 3 s
        wheels[0].lastError = wheels[1].lastError = 0x3F;
        // With lastError set on both wheels, wheel 1 refuses the remote values, and the app shows
        // the safety-switch dialog and stops.
        wheels[1].nack(0x01, 0x30, 0x87);
        waitFor(() -> dialogShowing(main.getString(R.string.remote_safety_off)) && remoteOff());
        // The refusal is cleared so the restart that follows is accepted.
        wheels[1].clearNack(0x01, 0x30);
        hold(2000); // read by the user, meanwhile the other wheel's cause arrives
        // Declining the dialog leaves the app to restart the remote on its own.
        answer(main.getString(R.string.remote_safety_off), DialogInterface.BUTTON_NEGATIVE);
        waitFor(this::remoteOn);

        // refused without a cause: a connection problem, the user leaves for the cockpit
        wheels[0].nack(0x01, 0x30, 0x87);
        // The same refusal from wheel 0 now brings up the connection problem dialog instead.
        waitFor(() -> dialogShowing(main.getString(R.string.connection_problem)) && remoteOff());
        wheels[0].clearNack(0x01, 0x30);
        hold(1000);
        ok(main.getString(R.string.connection_problem));
        // Confirming the connection problem leaves remote control for the cockpit.
        assertEquals(FragmentIndex.COCKPITMAINFRAGMENT, main.getActiveFragment());

        // cancelling the PIN goes back to the cockpit too
        menu(main, MainModules.MODULE_REMOTE);
        ok(main.getString(R.string.remote_warning));
        // An empty PIN with the negative button cancels and also ends in the cockpit.
        pin("", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(FragmentIndex.COCKPITMAINFRAGMENT, main.getActiveFragment());
    }

    @Test
    public void noRestartOnceTheScreenIsLeft() {
        openRemote();
        pin("1234", DialogInterface.BUTTON_POSITIVE);
        tap(main, R.id.ivOnOff);
        waitFor(this::remoteOn);
        wheels[0].nack(0x01, 0x30, 0x87);
        waitFor(() -> dialogShowing(main.getString(R.string.connection_problem)) && remoteOff());
        wheels[0].clearNack(0x01, 0x30);
        answer(main.getString(R.string.connection_problem), DialogInterface.BUTTON_NEGATIVE);
        // Pausing the activity counts as leaving the screen, so the pending restart must not
        // happen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Waits past the restart delay with a 1.5 s margin; both wheels must stay at driveMode 0.
        hold(RemoteFragment.TIME_TO_RESTART_REMOTE + 1500);
        assertEquals(0, wheels[0].driveMode);
        assertEquals(0, wheels[1].driveMode);
    }
}
