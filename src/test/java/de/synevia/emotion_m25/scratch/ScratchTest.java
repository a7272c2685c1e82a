package de.synevia.emotion_m25.scratch;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.firmwareupdate.*;
import de.synevia.emotion_m25.standin.FirmwareUpdateServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void check() throws Exception {
        File dir = Files.createTempDirectory("fw").toFile();
        Files.write(new File(dir, "M25_V3.2.0.bin").toPath(), new byte[200000]);
        Files.write(new File(dir, "M25_V3.1.0.bin").toPath(), new byte[200000]);
        FirmwareUpdateServer server = new FirmwareUpdateServer(dir);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_key_filename), 0).edit().putString(app.getString(R.string.pref_key_fwUpdateServerURL), server.getBaseUrl()).commit();
        M25MainActivity main = Robolectric.buildActivity(M25MainActivity.class).setup().get();
        main.initCompleted(false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && server.requests.isEmpty(); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("REQ " + server.requests);
        File f = new File(app.getFilesDir(), "fw/updateinfo/updateinfo");
        System.out.println("STORED " + f.exists() + " " + (f.exists() ? new String(Files.readAllBytes(f.toPath())) : ""));
        // download failure path
        UpdateInfo info = new com.google.gson.Gson().fromJson(new String(Files.readAllBytes(f.toPath())).replace("3.2.0.zip", "9.9.9.zip"), UpdateInfo.class);
        M25FirmwareUpdateHelper.getInstance().setM25FirmwareUpdate(new M25FirmwareUpdate(info));
        Method m = M25FirmwareUpdateHelper.class.getDeclaredMethod("startM25FWZipDownload", Context.class);
        m.setAccessible(true);
        m.invoke(M25FirmwareUpdateHelper.getInstance(), app);
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100); }
        System.out.println("DIALOGS " + ShadowDialog.getShownDialogs().size());
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("  " + d + " " + d.isShowing() + " " + shadowOf(d).getTitle());
        server.stop();
    }
}
