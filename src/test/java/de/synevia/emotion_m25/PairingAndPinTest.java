package de.synevia.emotion_m25;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import de.synevia.emotion_m25.helpers.DataHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pairing new wheels, keys of encrypted wheels, the remote PIN and swapping sides, from the main
 * screen as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingAndPinTest {

    private M25MainActivity activity;

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Types the text into the shown PIN dialog and presses the button. */
    private void enter(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.strInput)).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String remotePinHash() {
        return M25Application.getApplication().getAppPrefs().getStringPreference(activity.getString(R.string.pref_key_hashed_remote_pin));
    }

    @Test
    public void remotePinIsResetAfterTheOldOne() {
        activity = Robolectric.buildActivity(M25MainActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(M25Application.MainModules.MODULE_SETTINGS.ordinal());
        idle();
        // none stored yet: the new one is asked at once
        activity.findViewById(R.id.tvResetPIN).performClick();
        assertEquals(activity.getString(R.string.remote_pin_new), message());
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals(DataHelpers.sha512("1234"), remotePinHash());

        activity.findViewById(R.id.tvResetPIN).performClick();
        assertEquals(activity.getString(R.string.remote_pin_old), message());
        enter("9999", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.enter_valid_pin), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        enter("1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.remote_pin_new), message());
        enter("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.remote_pin_new), message());
        enter("5678", DialogInterface.BUTTON_POSITIVE);
        assertEquals(DataHelpers.sha512("5678"), remotePinHash());
    }
}
