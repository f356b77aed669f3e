/*
 * Shows an incoming message in a dialog that cannot be cancelled, over a transparent themed
 * activity, and plays the notification sound. The intent extras carry the text, the message id and
 * the login data. A later intent arriving through onNewIntent replaces the dialog text and id. "Go
 * to chat" opens MainMaterialActivity on its Chat fragment. "Close" starts SendMsgAckService to
 * acknowledge a non-zero id. Both buttons end the activity.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class StandaloneMessageActivity extends AppCompatActivity {

	private AlertDialog dialog;
	/**
	 * Server addresses read from preferences and handed to the acknowledgement service.
	 */
	private ArrayList<String> IP;
	private String Login;
	private String Password;
	long msg_id;
	boolean inKioskMode = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sPref = getSharedPreferences("TADRIVER", MODE_PRIVATE);
		IP = CommonFunctions.LoadIPFromSPrefs(sPref);
		int style;
		// color_schema 0 selects the day theme; any other value, including the default 1, selects
		// night. setTheme runs before the dialog is built.
		if(sPref.getInt("color_schema", 1)==0){
			style = R.style.TransparentDialogDay;
		} else {
			style = R.style.TransparentDialogNight;
		}
		setTheme(style);
		Bundle inBox= this.getIntent().getExtras();
		if (inBox != null){
			Login = inBox.getString("Login");
			Password = inBox.getString("Password");
			inKioskMode = inBox.getBoolean("inKioskMode");
			showDialog(inBox);
		} else{
			// Without extras there is nothing to show, so the activity closes at once.
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle inBox = intent.getExtras();
		if (inBox != null){
            String msg = inBox.getString("message");
            // Close acknowledges only the latest id. If the dialog is still null, the new text is
            // not shown, but msg_id changes anyway.
            msg_id = inBox.getLong("id");
            if (dialog != null) dialog.setMessage(msg);
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	private void showDialog(Bundle inBox) {
        String msg = inBox.getString("message");
        msg_id = inBox.getLong("id");
        dialog = (new AlertDialog.Builder(this)).create();
        dialog.setTitle(getResources().getString(R.string.message));
        dialog.setIcon(R.drawable.ic_status);
		dialog.setMessage(msg);
		// Back presses and outside taps cannot dismiss the dialog, so one of the two buttons must
		// be chosen.
		dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.goto_chat_button), (dialog1, id) -> {
            Bundle outBox = new Bundle();
            outBox.putString("showFragment", "Chat");
            CommonFunctions.startActivity(
                            StandaloneMessageActivity.this,
                            MainMaterialActivity.class,
                            Login,
                            Password,
							inKioskMode,
                            outBox);
            finish();
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog1, id) -> {
            // getLong returns 0 when the extra is absent, and in that case no acknowledgement is
            // sent.
            if (msg_id != 0) {
                Intent msgAckServiceIntent = new Intent(StandaloneMessageActivity.this, SendMsgAckService.class);
                msgAckServiceIntent.putExtra("Login", Login);
                msgAckServiceIntent.putExtra("Password", Password);
                // Non-empty addresses are numbered from 1 with no gaps; for example ["a","","b"]
                // gives ip1="a" and ip2="b".
                int j = 0;
                for (int i = 0; i < IP.size(); i++) {
                    if (!IP.get(i).equals("")) {
                        j++;
                        msgAckServiceIntent.putExtra("ip" + j, IP.get(i));
                    }
                }
                msgAckServiceIntent.putExtra("id", msg_id);
                Log.d("TADRIVER", "start msg_ack_service");
                startService(msgAckServiceIntent);
            }
            finish();
        });
        dialog.show();

        // A failure to play the sound is only logged, and the dialog stays on screen.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
