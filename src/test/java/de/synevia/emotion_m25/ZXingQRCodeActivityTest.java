/*
 * Runs the scan screen in either mode and hands scanned text to its own barcode callback, which is
 * read by reflection. Only a 22-character text is taken, and the first one wins. The screen then
 * finishes two seconds later with RESULT_OK, the text and the scan mode. Texts of other lengths
 * are ignored, and back gives RESULT_CANCELED.
 */
package de.synevia.emotion_m25;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan screen as the main screen starts it; the camera is absent here, so the decoder's
 * callback is handed the text a scan would give.
 */
@RunWith(RobolectricTestRunner.class)
public class ZXingQRCodeActivityTest {

    /**
     * The camera permission is granted before the activity is built, because setup() creates,
     * starts and resumes it in one go.
     */
    private ZXingQRCodeActivity start(int scanMode) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ZXingQRCodeActivity> c = Robolectric.buildActivity(ZXingQRCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ZXingQRCodeActivity.class).putExtra("scanMode", scanMode)).setup();
        return c.get();
    }

    private void scan(ZXingQRCodeActivity activity, String text) {
        // "callback" is a private field of the activity, so renaming it breaks this helper at run
        // time, not at compile time.
        BarcodeCallback callback = ReflectionHelpers.getField(activity, "callback");
        // The result carries only the text and the QR format, with no raw bytes, points or source
        // image.
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    @Test
    public void acceptsOne22CharacterCodeAndReturnsItAfterTwoSeconds() {
        ZXingQRCodeActivity activity = start(ZXingQRCodeActivity.SCAN_MODE_RW);
        TextView description = activity.findViewById(R.id.qrDescription);
        assertEquals(activity.getString(R.string.scan_qr_rw), description.getText().toString());
        assertTrue(description.isShown() && description.getHeight() > 0);
        scan(activity, "AAECAwQFBgcICQoLDA0ODw");
        // A second valid text right after the first must not replace it; the result below is still
        // the first text.
        scan(activity, "ZZECAwQFBgcICQoLDA0ODw");
        // 1900 ms is too early and 2100 ms in all is enough, which brackets the two-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        ShadowActivity s = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        assertEquals("AAECAwQFBgcICQoLDA0ODw", s.getResultIntent().getStringExtra(ZXingQRCodeActivity.EXTRA_SCAN_RESULT));
        assertEquals(ZXingQRCodeActivity.SCAN_MODE_RW, s.getResultIntent().getIntExtra(ZXingQRCodeActivity.EXTRA_SCAN_MODE, -1));
    }

    @Test
    public void otherLengthsAreIgnoredAndBackCancels() {
        ZXingQRCodeActivity activity = start(ZXingQRCodeActivity.SCAN_MODE_LW);
        // 21 and 23 characters, one short and one long of the 22 needed.
        scan(activity, "AAECAwQFBgcICQoLDA0OD");
        scan(activity, "AAECAwQFBgcICQoLDA0ODwA");
        // Three seconds, longer than the two-second delay, show that neither text was taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
