package ru.talmefen.tadriver.nonmarket;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Calls a phone number through Viber. The button for it shows only when Viber is installed.
 */
class CallViber {
    private final String phone;

    CallViber(String phone) {
        this.phone = phone;
    }

    void call(CallerActivity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("viber://call?number=" + Uri.encode(phone)));
        intent.setPackage("com.viber.voip");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("TADRIVER", "viber not found");
        }
    }
}
