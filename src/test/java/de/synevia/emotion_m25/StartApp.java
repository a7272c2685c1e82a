/*
 * Walks the app's screens from the launcher intent on. It builds each started activity in turn,
 * gives it 3 s of fake time, prints its name and saves a picture of it, and stops when a screen
 * starts nothing more. The only input it makes is ticking and confirming the manual; the next
 * intent is always taken from the shadow of the activity just shown.
 */
package de.synevia.emotion_m25;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the launcher activity under Robolectric as a phone's launcher
 * would, follows each activity that is started, writes a PNG of each screen to target/screens/
 * and prints which screen opened. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // Numbers the pictures in the order the screens opened, e.g. "1_SplashActivity".
        int screen = 0;
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // 3000 ms is past the splash's 2.5 s delay checked in SplashActivityTest, so its next
            // screen has already started when it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            String name = activity.getClass().getSimpleName();
            System.out.println("screen opened: " + name
                    + (activity instanceof M25MainActivity ? " (" + ((M25MainActivity) activity).getActiveFragment() + ")" : ""));
            screenshot(activity, String.format("%d_%s", ++screen, name));
            if (activity instanceof StartManualPDFActivity) {
                // the user accepts the manual once
                activity.findViewById(R.id.cbRead).performClick();
                activity.findViewById(R.id.btnGo).performClick();
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Before layout the decor view has no size, so 480 by 800 is used in that case. The view is
     * then measured and laid out at exactly that size so draw() fills the whole bitmap. The folder
     * is relative to the working directory, and a picture with the same name is overwritten.
     */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
