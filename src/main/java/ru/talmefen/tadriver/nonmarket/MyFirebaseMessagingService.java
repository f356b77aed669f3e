/*
 * Handles Firebase Cloud Messaging events. A new push token is saved in the "TADRIVER" preferences
 * under "firebase_token". A data message whose "msg" entry holds JSON with id, operator_title and
 * msg has its id added to the stored unread list, and a chat notification is shown through
 * TalmefenService.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences sPref = getSharedPreferences("TADRIVER", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString("firebase_token", token);
        editor.apply();
        Log.d("TADRIVER", "FMS Firebase login saved " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() != null) {
            SharedPreferences sPref = getSharedPreferences("TADRIVER", MODE_PRIVATE);

            String msgJson0 = remoteMessage.getData().get("msg");
            if (msgJson0 != null) {
                try {
                    JSONObject msgJson = new JSONObject(msgJson0);
                    ArrayList<Long> msg_ids = CommonFunctions.loadUnreadIds(sPref);
                    // The id arrives as a string. A non-numeric value throws
                    // NumberFormatException, which the JSONException handler below does not catch.
                    long msg_id = Long.parseLong(msgJson.getString("id"));
                    String operatorTitle = msgJson.getString("operator_title");
                    String msgText = msgJson.getString("msg");
                    // Checking contains() first keeps the unread list free of duplicates, so a
                    // repeated delivery does not raise the count, though the notification is shown
                    // again.
                    if (!msg_ids.contains(msg_id)) msg_ids.add(msg_id);
                    CommonFunctions.saveUnreadIds(sPref, msg_ids);
                    TalmefenService.showChatNotification(getBaseContext(), msg_id, operatorTitle, msgText);
                } catch (JSONException e) {
                    // Malformed JSON or a missing field is only logged, and nothing is saved or
                    // shown.
                    e.printStackTrace();
                }
            }
        }
    }
}
