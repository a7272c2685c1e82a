package de.synevia.emotion_m25;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

import de.synevia.emotion_m25.helpers.HintDialog;

/**
 * Base activity with the run-time permission handling shared by the app's activities.
 */
public class DefaultActivity extends AppCompatActivity {

    public interface RequestPermissionCallback {
        void onRequestPermissionFinished(String permission, boolean granted);
    }

    private final HashMap<Integer, RequestPermissionCallback> pendingCallbacks = new HashMap<>();
    private int nextRequestCode = 100;

    /**
     * Returns true when the permission is already granted; the callback is not called then.
     * Otherwise the permission is requested (after the explanation, if one is given) and the
     * callback reports the user's answer later.
     */
    public boolean checkPermission(final String permission, String explanation, RequestPermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        final int requestCode = nextRequestCode++;
        pendingCallbacks.put(requestCode, callback);
        if (explanation != null) {
            HintDialog.show(this, explanation, (dialog, which) ->
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RequestPermissionCallback callback = pendingCallbacks.remove(requestCode);
        if (callback != null && permissions.length > 0) {
            callback.onRequestPermissionFinished(permissions[0],
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
