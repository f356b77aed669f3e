package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Base of the app's activities that place phone calls. It asks for CALL_PHONE when a call needs it
 * and places the waiting call once the answer comes: directly if granted, through the dialer if
 * not.
 */
public class CallerActivity extends AppCompatActivity {
    private CallPhone pendingCall;

    void requestCallPermission(CallPhone call) {
        pendingCall = call;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                PermissionConstants.CALL_PHONE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionConstants.CALL_PHONE_PERMISSION && pendingCall != null) {
            CallPhone call = pendingCall;
            pendingCall = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                call.call(this);
            } else {
                call.callBase(this);
            }
        }
    }
}
