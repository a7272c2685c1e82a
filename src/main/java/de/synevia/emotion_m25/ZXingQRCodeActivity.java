/*
 * Scans QR and Code 39 barcodes with the camera and returns the first 22-character text, together
 * with the scan mode it was started with, to the calling activity. Each onResume clears lastText
 * and makes a fresh MediaPlayer. Once camera permission is granted, either at once or through the
 * permission callback, init connects the decoder to the callback and sets the prompt for the scan
 * mode. The callback accepts one code per resume, then beeps and vibrates, sets RESULT_OK and
 * finishes two seconds later. A back press returns RESULT_CANCELED instead.
 */
package de.synevia.emotion_m25;

import android.Manifest;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ZXingQRCodeActivity extends DefaultActivity {

    private final static String TAG = ZXingQRCodeActivity.class.getSimpleName();

    /**
     * Both keys are read from the starting intent and written into the result intent, so the
     * caller gets back the mode it sent.
     */
    public static final String EXTRA_SCAN_RESULT = "code";
    public static final String EXTRA_SCAN_MODE = "scanMode";

    /**
     * The mode only chooses the prompt text in init; any other value, including the default -1,
     * leaves the layout's prompt as it is.
     */
    public static final int SCAN_MODE_LW = 0;
    public static final int SCAN_MODE_RW = 1;
    public static final int SCAN_MODE_ECS = 2;
    public static final int SCAN_MODE_CU = 3;

    private DecoratedBarcodeView barcodeView;
    /**
     * Empty means no code has been accepted since the last onResume; once set, the callback
     * ignores every further result until onResume clears it again.
     */
    private String lastText = "";

    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;
    private MediaPlayer mediaPlayer;

    private boolean beepEnabled = true;
    private boolean vibrateEnabled = true;

    /**
     * Stays -1 until init reads the intent extra, so a back press before init has run returns -1.
     */
    private int scanMode = -1;

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                // Prevent duplicate scans, no multiple starts of this activity
                if (!result.getText().equals(lastText) && result.getText().length() == 22 && lastText.isEmpty()) {

                    lastText = result.getText();
                    barcodeView.setStatusText(result.getText());

                    // Handler() created inside this Runnable binds to the main thread's looper, so
                    // the delayed finish also runs there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed beep or vibration is caught here, so the result is still
                            // set and the activity still closes.
                            try {
                                playBeepSoundAndVibrate();
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                            setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCAN_RESULT, lastText).putExtra(EXTRA_SCAN_MODE, scanMode));
                            // The two-second delay keeps the decoded text visible in the status
                            // line before the activity closes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 2000);
                        }
                    });
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public void onBackPressed() {
        // lastText is sent as well; it is empty unless a code was accepted during the two-second
        // wait before finish.
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_SCAN_RESULT, lastText).putExtra(EXTRA_SCAN_MODE, scanMode));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_read_zxing);
        // onResume always follows onCreate, and it releases and replaces this player.
        mediaPlayer = new MediaPlayer();
    }

    private void init() {

        barcodeView = findViewById(R.id.barcode_scanner);
        // Only these two formats are decoded; any other barcode never reaches the callback.
        Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.decodeContinuous(callback);
        // The mode is read after decoding has started; the switch below only sets the prompt text
        // and clears the status line.
        scanMode = getIntent().getIntExtra(EXTRA_SCAN_MODE, -1);

        switch (scanMode) {
            case SCAN_MODE_LW:
                ((TextView) findViewById(R.id.qrDescription)).setText(getString(R.string.scan_qr_lw));
                barcodeView.setStatusText("");
                break;
            case SCAN_MODE_RW:
                ((TextView) findViewById(R.id.qrDescription)).setText(getString(R.string.scan_qr_rw));
                barcodeView.setStatusText("");
                break;
            case SCAN_MODE_ECS:
                ((TextView) findViewById(R.id.qrDescription)).setText(getString(R.string.scan_qr_ecs));
                barcodeView.setStatusText("");
                break;
            case SCAN_MODE_CU:
                ((TextView) findViewById(R.id.qrDescription)).setText(getString(R.string.scan_qr_cu));
                barcodeView.setStatusText("");
                break;
            default:
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing lastText lets the callback accept a new code after the activity comes back to
        // the front.
        lastText = "";

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // A released MediaPlayer cannot be used again, and onPause and the beep listeners release
        // it, so each resume starts with a fresh one.
        mediaPlayer = new MediaPlayer();

        // A true result means permission is already held, so init runs now. Otherwise the callback
        // runs init once permission is granted, or closes the activity if it is denied.
        if(checkPermission(Manifest.permission.CAMERA, null, (permission, granted) -> {
            if (granted) {
                init();
            } else {
                finish();
            }
        })) {
            init();
        }

        // barcodeView stays null until init has run at least once.
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (barcodeView != null) {
            barcodeView.pause();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * These View-taking methods can be bound as onClick handlers; they expect init to have set
     * barcodeView.
     */
    public void pause(View view) {
        barcodeView.pause();
    }

    public void resume(View view) {
        barcodeView.resume();
    }

    public void triggerScan(View view) {
        // decodeSingle delivers at most one result to the same callback, so the same length and
        // duplicate checks apply.
        barcodeView.decodeSingle(callback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only keys it does not consume go to the default
        // handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Plays the beep sound and vibrates, each only if enabled
     */
    public synchronized void playBeepSoundAndVibrate() {
        if (beepEnabled) {
            playBeepSound();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }

    /**
     * Sets up the shared mediaPlayer, loads the raw beep resource and plays it at 10% volume. It
     * returns the player, or null after releasing it when the resource cannot be loaded.
     */
    private MediaPlayer playBeepSound() {

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Both listeners stop and release the player. After a beep the field holds a released
        // player until the next onResume replaces it; because only one code is accepted per
        // resume, the player is used at most once.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.w(TAG, "Failed to beep " + what + ", " + extra);
                mediaPlayer.stop();
                mediaPlayer.release();
                return true;
            }
        });
        try {
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.zxing_beep);
            try {
                // The descriptor is closed in finally whether setDataSource succeeds or throws.
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            // prepare is the synchronous form, so start only runs once the data is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            mediaPlayer.release();
            return null;
        }

        return mediaPlayer;
    }
}
