package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Calls a phone number. call dials at once when the device has telephony, asking for CALL_PHONE
 * first if needed; callBase only opens the dialer with the number, which needs no permission.
 */
class CallPhone {
    private final String phone;

    CallPhone(String phone) {
        this.phone = phone;
    }

    boolean canCallDirectly(CallerActivity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    void call(CallerActivity activity) {
        if (!canCallDirectly(activity)) {
            callBase(activity);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            start(activity, Intent.ACTION_CALL);
        } else {
            // CallerActivity comes back to call or callBase with the answer.
            activity.requestCallPermission(this);
        }
    }

    void callBase(CallerActivity activity) {
        start(activity, Intent.ACTION_DIAL);
    }

    private void start(CallerActivity activity, String action) {
        try {
            activity.startActivity(new Intent(action, Uri.fromParts("tel", phone, null)));
        } catch (ActivityNotFoundException e) {
            Log.d("TADRIVER", "no app to call " + phone);
        }
    }
}
