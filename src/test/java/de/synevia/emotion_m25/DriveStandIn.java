package de.synevia.emotion_m25;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.synevia.emotion_m25.standin.StandInWheel;
import de.synevia.emotion_m25.standin.StandInWheels;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' shared steps: the stand-in wheel pair connected to the main screen (the connection
 * tests' way), the user's taps in the side menu, on views and in dialogs, and idling the app.
 */
public class DriveStandIn {

    /** The wheels run their test month, so the shop's purchase check lets the paid modules open. */
    public static StandInWheel[] install() {
        StandInWheel[] wheels = StandInWheels.install(ConnectionTest.MAC_LW, ConnectionTest.MAC_RW);
        for (StandInWheel wheel : wheels)
            wheel.testPeriodState = 1;
        return wheels;
    }

    public static M25MainActivity connect(StandInWheel[] wheels) {
        return ConnectionTest.connectedMainScreen(wheels);
    }

    /** Idles the main looper in real time until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        ConnectionTest.waitFor(condition, 20000);
    }

    /** Lets the app run in real time for a while (to see that something does not happen). */
    public static void hold(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    public static void menu(M25MainActivity main, M25Application.MainModules module) {
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(module.ordinal());
        idle();
    }

    public static void tap(M25MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    public static boolean dialogShowing(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
    }

    /** Presses a button of the latest dialog showing this message. */
    public static void answer(String message, int which) {
        waitFor(() -> dialogShowing(message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    public static void ok(String message) {
        answer(message, DialogInterface.BUTTON_POSITIVE);
    }

    public static int imageOf(M25MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
