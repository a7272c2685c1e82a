package de.synevia.emotion_m25;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.synevia.emotion_m25.firmwareupdate.M25FirmwareUpdateHelper;

/**
 * Fires the reminder that M25FirmwareUpdateHelper schedules after a declined or failed firmware
 * update, and offers that update again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The question is shown on the current activity; without one there is nobody to ask.
        M25Application application = M25Application.getApplication();
        if (application == null || application.getCurrentActivity() == null)
            return;

        M25FirmwareUpdateHelper.getInstance().askUserToStartFWUpdate(application);
    }
}
