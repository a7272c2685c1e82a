package de.synevia.emotion_m25.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25DealerActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Wheel;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.parameters.DriveProfile;
import de.synevia.emotion_m25.parameters.DuoDriveParameters;
import de.synevia.emotion_m25.standin.StandInWheel;
import de.synevia.emotion_m25.standin.StandInWheels;

import static de.synevia.emotion_m25.ConnectionTest.MAC_LW;
import static de.synevia.emotion_m25.ConnectionTest.MAC_RW;
import static de.synevia.emotion_m25.ConnectionTest.clickDialogButton;
import static de.synevia.emotion_m25.ConnectionTest.connectedMainScreen;
import static de.synevia.emotion_m25.ConnectionTest.latestDialogMessage;
import static de.synevia.emotion_m25.ConnectionTest.waitFor;
import static de.synevia.emotion_m25.M25DealerActivityTest.openDealer;
import static de.synevia.emotion_m25.M25DealerActivityTest.row;
import static de.synevia.emotion_m25.M25DealerActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.synevia.emotion_m25.DriveStandIn.idle;

/**
 * The dealer's modules against the stand-in wheels: drive profile, auto-off, error memory,
 * factory reset and DuoDrive.
 */
@RunWith(RobolectricTestRunner.class)
public class DealerModulesTest {

    private static SeekBar bar(View root, int id) {
        // Each slider row is an included layout whose SeekBar has the shared id seekBar, so the
        // row is looked up first.
        return root.findViewById(id).findViewById(R.id.seekBar);
    }

    /** Moves a seekbar as the user's finger does (fromUser = true). */
    private static void drag(View root, int id, int progress) {
        // setProgressInternal with fromUser true makes the seekbar's listener see a user change,
        // which setProgress would report as not from the user; the last argument turns animation
        // off.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar(root, id), "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        idle();
    }

    private static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand
        // with the old and new values, as a scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static LineDataSet curve(View root, int index) {
        return ((LineChart) root.findViewById(R.id.chart1)).getData().getDataSets().get(index);
    }

    private static float max(LineDataSet set) {
        // The maximum starts at 0, so an empty or all-negative curve yields 0.
        float max = 0;
        for (Entry e : set.getEntries())
            max = Math.max(max, e.getY());
        return max;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String history(int code) {
        // Looks up the history text the app itself uses for an error code, so the expectations
        // follow the app's own wording.
        return M25Application.getApplication().getErrorCodeById((byte) code).getHistoryMessage();
    }

    @Test
    public void editApplyAndResetADriveProfile() {
        M25DealerActivity dealer = openDealer(false);
        View v = shown(dealer).getView();
        click(v, R.id.rbAssistLevel2);
        // The torque bar's progress is the percent minus 10: 75 % at level 2 shows as 65, and
        // progress 90 means 100 %.
        assertEquals(75 - 10, bar(v, R.id.sbMaxTorque).getProgress());
        drag(v, R.id.sbMaxTorque, 90);
        assertEquals("100 %", ((TextView) v.findViewById(R.id.sbMaxTorque).findViewById(R.id.tvMiddleCaption)).getText().toString());
        // Curve 1 follows the edited values and curve 2 the applied ones, so the edit lifts curve
        // 1 above curve 2 before Apply.
        assertTrue(max(curve(v, 1)) > max(curve(v, 2)));
        click(v, R.id.btnApply);

        // Level 2 arrives as assist level 1 on the wheels, and the edited profile is written as
        // profile 0 with 100 % torque at that level.
        waitFor(() -> StandInWheels.get(MAC_LW).assistLevel == 1 && StandInWheels.get(MAC_RW).profileParams[1][0] == 100
                && StandInWheels.get(MAC_LW).profileParams[1][0] == 100 && StandInWheels.get(MAC_RW).driveProfile == 0, 10000);
        for (M25Wheel w : new M25Wheel[]{M25Wheelchair.getInstance().getLeftWheelData(), M25Wheelchair.getInstance().getRightWheelData()})
            waitFor(() -> w.getActiveDriveProfile().getId() == 0
                    && w.getActiveDriveProfile().getMaxTorqueValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2) == 100, 10000);
        // Once both wheels report the applied values back, Apply is disabled again.
        assertFalse(v.findViewById(R.id.btnApply).isEnabled());

        drag(v, R.id.sbMaxTorque, 0);
        click(v, R.id.btnReset);
        // Reset returns the bar to the last applied value, progress 90 or 100 %, and then disables
        // itself.
        assertEquals(90, bar(v, R.id.sbMaxTorque).getProgress());
        assertFalse(v.findViewById(R.id.btnReset).isEnabled());
    }

    @Test
    public void profileRangesAndTorqueCurve() {
        M25DealerActivity dealer = openDealer(false);
        View v = shown(dealer).getView();
        // sensitivity 10..50, torque 10..100 %, slopes of five steps, speed without the fast steps
        assertEquals(4, bar(v, R.id.sbSensitivity).getMax());
        assertEquals(90, bar(v, R.id.sbMaxTorque).getMax());
        assertEquals(4, bar(v, R.id.sbSlopeInc).getMax());
        assertEquals(4, bar(v, R.id.sbSlopeDec).getMax());
        assertEquals(DriveProfile.MAX_SPEED_VALUE_RANGE_NO_MPP.size() - 1, bar(v, R.id.sbMaxSpeed).getMax());

        // push-rim impulse from 900 ms; the applied level 1 rises 28/s up to 45 % x 0.4
        assertEquals(60 / 1.3f, max(curve(v, 0)), 1e-3);
        // 45 % times 0.4 is 18, the top of the applied curve.
        assertEquals(18f, max(curve(v, 2)), 1e-3);
        // Curve points are 80 ms apart, so index 15 is the sample at 1200 ms.
        assertEquals(301 * 0.028f, curve(v, 2).getEntries().get(1200 / 80).getY(), 1e-3);
        drag(v, R.id.sbSlopeInc, 4); // 20/s
        assertEquals(301 * 0.020f, curve(v, 1).getEntries().get(1200 / 80).getY(), 1e-3);
        assertEquals(18f, max(curve(v, 1)), 1e-3);
        drag(v, R.id.sbMaxTorque, 0); // 10 %
        // 10 % torque times 0.4 caps the edited curve at 4, while the applied curve stays at 18.
        assertEquals(4f, max(curve(v, 1)), 1e-3);
        assertEquals(18f, max(curve(v, 2)), 1e-3);
    }

    @Test
    public void autoOffTimeIsSentInSecondsReadBackAndStaysBetweenFiveMinutesAndTenHours() {
        M25DealerActivity dealer = openDealer(false);
        View v = row(dealer, 1).getView();
        NumberPicker hours = v.findViewById(R.id.npHours), minutes = v.findViewById(R.id.npMinutes);
        assertEquals(1, hours.getValue());
        assertEquals(0, minutes.getValue());
        pick(hours, 2);
        pick(minutes, 30);
        click(v, R.id.btnApply);
        // 2 h 30 min is 9000 s; the value must be written to both wheels and read back from the
        // right one.
        waitFor(() -> StandInWheels.get(MAC_LW).autoOffTime == 9000 && StandInWheels.get(MAC_RW).autoOffTime == 9000
                && M25Wheelchair.getInstance().getRightWheelData().getAutoShutoffTime() == 9000, 10000);

        pick(hours, 10);
        // Ten hours is the upper limit, so picking 10 h forces the minutes to 0.
        assertEquals(0, minutes.getValue());
        pick(minutes, 15);
        // Adding 15 minutes to 10 h would pass the limit, so the hours drop to 9.
        assertEquals(9, hours.getValue());
        pick(minutes, 0);
        pick(hours, 0);
        // 0 h 0 min is below five minutes, so the minutes are lifted to 5; picking 2 at 0 h is
        // lifted the same way.
        assertEquals(5, minutes.getValue());
        pick(minutes, 2);
        assertEquals(5, minutes.getValue());
        click(v, R.id.btnApply);
        // Five minutes are sent as 300 s.
        waitFor(() -> StandInWheels.get(MAC_LW).autoOffTime == 300 && StandInWheels.get(MAC_RW).autoOffTime == 300, 10000);
    }

    @Test
    public void errorMemoryListsTheLastErrorsPerWheel() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        // Each error record takes a code, then year, month, day, hour and minute.
        wheels[0].addErrorRecord(1, 2024, 3, 5, 14, 30);
        wheels[0].addErrorRecord(2, 2024, 4, 1, 9, 5);
        wheels[1].addErrorRecord(3, 2023, 12, 24, 18, 0);
        M25DealerActivity dealer = openDealer(connectedMainScreen(wheels));
        View v = row(dealer, 3).getView();
        assertEquals(wheels[0].getSerial(), text(v, R.id.serialLW));
        click(v, R.id.btnStart);
        waitFor(() -> !text(v, R.id.editText).isEmpty(), 10000);
        // Entries read dd.MM.yy - HH:mm - message, each ended by a blank line. The newest comes
        // first until ivAscending reverses the order.
        String first = "05.03.24 - 14:30 - " + history(1) + "\n\n", second = "01.04.24 - 09:05 - " + history(2) + "\n\n";
        assertEquals(second + first, text(v, R.id.editText));
        click(v, R.id.ivAscending);
        assertEquals(first + second, text(v, R.id.editText));
        // The right wheel's list holds only its own record.
        click(v, R.id.btnRightWheel);
        assertEquals("24.12.23 - 18:00 - " + history(3) + "\n\n", text(v, R.id.editText));
    }

    @Test
    public void errorRecordsWrapAroundAtOneThousandAndEmptyOnesAreSkipped() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        // 996 records with code 0xFF fill the memory, and the list must skip them as empty.
        for (int i = 0; i < 996; i++)
            wheels[0].addErrorRecord(0xFF, 0, 0, 0, 0, 0);
        wheels[0].addErrorRecord(3, 2020, 1, 1, 0, 0);  // 996, older than the last five
        wheels[0].addErrorRecord(1, 2024, 1, 1, 10, 0); // 997
        wheels[0].addErrorRecord(2, 2024, 0, 1, 11, 0); // 998: month 0, listed at the read time
        wheels[0].addErrorRecord(4, 2024, 1, 1, 12, 0); // 999
        wheels[0].addErrorRecord(5, 2024, 1, 1, 13, 0); // 0
        wheels[0].addErrorRecord(6, 2024, 1, 1, 14, 0); // 1
        // 1002 records written into 1000 slots wrap the write pointer around to 2.
        assertEquals(2, wheels[0].errorPointer());
        M25DealerActivity dealer = openDealer(connectedMainScreen(wheels));
        View v = row(dealer, 3).getView();
        click(v, R.id.ivDecrement);
        // One decrement from the default lowers the count to 5.
        assertEquals("5", text(v, R.id.tvErrCount));
        click(v, R.id.btnStart);
        waitFor(() -> !text(v, R.id.editText).isEmpty(), 10000);
        String[] last5 = text(v, R.id.editText).split("\n\n");
        // The date and time prefix is 19 characters, so substring(19) leaves the message. Record
        // 998, with month 0, is dated at the read time and so listed first, and the 2020 record
        // stays out of the last five.
        assertEquals(Arrays.asList(history(2), history(6), history(5), history(4), history(1)),
                Arrays.asList(last5[0].substring(19), last5[1].substring(19), last5[2].substring(19), last5[3].substring(19), last5[4].substring(19)));
        assertEquals(5, last5.length);

        click(v, R.id.ivIncrement);
        assertEquals("10", text(v, R.id.tvErrCount));
        click(v, R.id.btnStart);
        waitFor(() -> text(v, R.id.editText).split("\n\n").length == 6, 10000);
        // The last ten slots hold six real records and four fillers, so six entries appear, with
        // the 2020 record last.
        assertTrue(text(v, R.id.editText).endsWith("01.01.20 - 00:00 - " + history(3) + "\n\n"));
        for (int i = 0; i < 10; i++)
            click(v, R.id.ivIncrement);
        // Ten more increments stop at 50, the top of the count.
        assertEquals("50", text(v, R.id.tvErrCount));
    }

    @Test
    public void factoryResetReportsRunningAndDone() {
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        wheels[0].autoOffTime = wheels[1].autoOffTime = 600;
        M25DealerActivity dealer = openDealer(connectedMainScreen(wheels));
        assertEquals(600, (int) M25Wheelchair.getInstance().getLeftWheelData().getAutoShutoffTime());
        View v = row(dealer, 4).getView();
        click(v, R.id.btnReset);
        assertEquals(dealer.getString(R.string.reallyResetEmotion), latestDialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        // A progress dialog with the running message stays up until the result dialog replaces it.
        assertEquals(dealer.getString(R.string.doing_factory_reset), shadowOf(progress).getMessage().toString());
        waitFor(() -> latestDialogMessage().equals(dealer.getString(R.string.reset_successful)), 15000);
        assertFalse(progress.isShowing());
        assertEquals(2, wheels[1].factoryResetState);
        assertEquals(3600, (int) M25Wheelchair.getInstance().getLeftWheelData().getAutoShutoffTime());
    }

    @Test
    public void failedFactoryResetIsReported() {
        M25DealerActivity dealer = openDealer(false);
        // The flag is set after openDealer, so only the right wheel fails the reset, and the app
        // must still report failure.
        StandInWheels.get(MAC_RW).factoryResetFails = true;
        click(row(dealer, 4).getView(), R.id.btnReset);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestDialogMessage().equals(dealer.getString(R.string.reset_failed)), 15000);
    }

    @Test
    public void duoDriveParametersAreSentAndReadBack() {
        M25DealerActivity dealer = openDealer(true);
        View v = row(dealer, 5).getView();
        assertTrue(((RadioButton) v.findViewById(R.id.rbMountingSideLeft)).isChecked());
        assertEquals(4, bar(v, R.id.sbSpeedSensibility).getProgress());
        assertEquals(2, bar(v, R.id.sbSteeringDynamic).getProgress());
        assertFalse(v.findViewById(R.id.btnDuoDriveApply).isEnabled());

        click(v, R.id.rbMountingSideRight);
        drag(v, R.id.sbSpeedSensibility, 9);
        drag(v, R.id.sbSteeringDynamic, 4);
        click(v, R.id.btnDuoDriveApply);
        // The right mounting side is sent as 1, sensibility progress 9 as 10 and steering progress
        // 4 as 4.
        byte[] sent = {1, 10, 4};
        waitFor(() -> Arrays.equals(sent, StandInWheels.get(MAC_LW).duoDriveParams)
                && Arrays.equals(sent, StandInWheels.get(MAC_RW).duoDriveParams), 10000);
        // Read back, steering progress 4 maps to MAX.
        DuoDriveParameters read = new DuoDriveParameters(DuoDriveParameters.MountingSide.RIGHT, 10, DuoDriveParameters.SteeringDynamic.MAX);
        waitFor(() -> read.equals(M25Wheelchair.getInstance().getLeftWheelData().getDuoDriveParameters())
                && read.equals(M25Wheelchair.getInstance().getRightWheelData().getDuoDriveParameters()), 10000);
        // After both wheels report the sent values, Apply is disabled again.
        assertFalse(v.findViewById(R.id.btnDuoDriveApply).isEnabled());
    }
}
