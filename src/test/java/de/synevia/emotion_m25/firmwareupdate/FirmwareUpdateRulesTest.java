/*
 * Checks the update rules without wheels or a server. UpdateInfo is built from JSON with Gson, and
 * M25FirmwareUpdate splits raw images into sectors. The reminder scheduled by
 * M25FirmwareUpdateHelper is read back from Robolectric's alarm manager shadow, whose clock does
 * not move on its own, so trigger times compare exactly.
 */
package de.synevia.emotion_m25.firmwareupdate;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

import de.synevia.emotion_m25.AlarmReceiver;
import de.synevia.emotion_m25.parameters.SWVersion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of the firmware update: version comparison, the image's size
 * limits and sector split, the reminder's interval.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateRulesTest {

    /**
     * Update info for the given version; safetyRelevant is 1 or 0 below and sets the reminder
     * interval.
     */
    private static UpdateInfo info(String version, int safetyRelevant) {
        return new Gson().fromJson("{\"Element\":\"M25\",\"Version\":\"" + version + "\",\"DownloadURL\":\"http://127.0.0.1/x.zip\","
                + "\"ChangelogURL\":\"c\",\"ServerID\":\"7\",\"Description\":[\"a\",\"b\"],\"Warning\":[],\"SafetyRelevant\":" + safetyRelevant + "}", UpdateInfo.class);
    }

    @Test
    public void versionComparison() {
        SWVersion update = info("V3.2.0", 0).getVersion();
        // 3.2.0 is above 3.1.9 and below 3.10.0, so minor numbers compare as numbers, not as text,
        // and a higher major wins over any minor.
        assertTrue(update.compareTo(new SWVersion('V', (short) 3, (short) 1, (short) 9)) > 0);
        assertTrue(update.compareTo(new SWVersion('V', (short) 3, (short) 10, (short) 0)) < 0);
        assertTrue(update.compareTo(new SWVersion('V', (short) 2, (short) 99, (short) 99)) > 0);
        // the type letter does not count
        assertEquals(0, update.compareTo(new SWVersion('R', (short) 3, (short) 2, (short) 0)));
        // The parts are zero-padded to two, three and three digits.
        assertEquals("V03.002.000", update.toString());
    }

    @Test
    public void imageSizeLimitsAndSectorSplit() {
        M25FirmwareUpdate update = new M25FirmwareUpdate(info("V3.2.0", 0));
        // The smallest image is six 32768-byte sectors, 196608 bytes. 196607 bytes are refused and
        // leave no sectors set.
        assertFalse(update.setRawBytes(new byte[6 * 32768 - 1]));
        assertNull(update.getSectorH());
        assertNull(update.getSectorB());

        // At exactly 196608 bytes, sectors H to C are full and B is empty.
        assertTrue(update.setRawBytes(new byte[6 * 32768]));
        assertEquals(32768, update.getSectorC().length);
        assertEquals(0, update.getSectorB().length);

        // 229476 bytes, each holding the number of its 32768-byte block, 0 to 7. H gets block 0
        // and so on up to B with block 6; B is capped at 32768 bytes, so the last 100 bytes land
        // in no sector.
        byte[] image = new byte[7 * 32768 + 100];
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i / 32768);
        assertTrue(update.setRawBytes(image));
        byte[][] sectors = {update.getSectorH(), update.getSectorG(), update.getSectorF(), update.getSectorE(),
                update.getSectorD(), update.getSectorC(), update.getSectorB()};
        for (int s = 0; s < 7; s++) {
            byte[] expected = new byte[32768];
            Arrays.fill(expected, (byte) s);
            assertArrayEquals("sector " + s, expected, sectors[s]);
        }

        // a short last sector; a too short image later keeps the sectors had
        assertTrue(update.setRawBytes(new byte[6 * 32768 + 300]));
        assertEquals(300, update.getSectorB().length);
        assertFalse(update.setRawBytes(new byte[1000]));
        assertEquals(300, update.getSectorB().length);
    }

    @Test
    public void reminderInterval() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        M25FirmwareUpdateHelper helper = M25FirmwareUpdateHelper.getInstance();

        // A safety-relevant update gets one elapsed-realtime alarm 3600000 ms from now, aimed at
        // AlarmReceiver.
        helper.setM25FirmwareUpdate(new M25FirmwareUpdate(info("V3.2.0", 1)));
        helper.scheduleReminder(context);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60 * 60 * 1000L, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // a later reminder replaces the earlier one
        helper.setM25FirmwareUpdate(new M25FirmwareUpdate(info("V3.2.0", 0)));
        // A non-critical update gets 86400000 ms, and the count stays at one because the new alarm
        // replaces the old one.
        helper.scheduleReminder(context);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        helper.cancelAlarms(context);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
