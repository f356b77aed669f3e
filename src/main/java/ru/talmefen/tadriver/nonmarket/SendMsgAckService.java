package ru.talmefen.tadriver.nonmarket;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

/**
 * Short-lived service that reports one message as read, then stops itself. Each start replaces
 * connThr with a new connection thread.
 */
public class SendMsgAckService extends Service implements ConnectionThread.ConnectionCallback {
	ConnectionThread connThr;
	private long msg_id;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("TADRIVER", "starting msg_ack_service");
		if(intent != null){
			// Reads "ip1", "ip2", and so on until the first missing or empty extra. A gap ends the
			// list, so "ip3" is ignored when "ip2" is absent.
			ArrayList<String> IPs = new ArrayList<>();
			String ip = intent.getStringExtra("ip1");
			int i = 1;
			while (ip != null && !ip.isEmpty()){
				IPs.add(ip);
				i++;
				ip = intent.getStringExtra("ip" + i);
			}
			String Login = intent.getStringExtra("Login");
			String Password = intent.getStringExtra("Password");
			msg_id = intent.getLongExtra("id", 0);
			// An id of 0 means no id was supplied. Nothing is sent and the service is not
			// restarted.
			if (msg_id != 0) {
				String version = "";
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					version = String.valueOf(pInfo.versionCode);
				} catch (PackageManager.NameNotFoundException e) { /* not used */
				}
				connThr = new ConnectionThread(version, Login, Password, IPs, 0, this, true, null, this);
				connThr.start();
				// If the process is killed before stopSelf, the same intent is delivered again and
				// the ack is retried.
				return START_REDELIVER_INTENT;
			}
		}
		Log.d("TADRIVER", "msg_ack_service return 0");
		return START_NOT_STICKY;
	}

	@Override
	public void onIncomingMessage(int msgType, Object obj) {
		Log.d("TADRIVER", "send ack service msg: "+ msgType);
		switch (msgType){
			// connection ready
			case ConnectionThread.MSG_SERVER_CONNECTED:{
				if (connThr != null) {
					connThr.resendMessageOnConnection("message_read "+msg_id);
				}
                Log.d("TADRIVER", "send ack stop self");
				break;
			}

			// message received
			case ConnectionThread.MSG_ACK: {
				String msg = (String) obj;
				String regex = " ";
				String[] message = msg.split(regex);
				// Only a reply whose third token is "message_read" ends the service. Example: "a b
				// message_read 42" removes every stored unread id up to and including 42, not just
				// 42.
				if(message.length>3 && message[2].equals("message_read")){
					try{
                        long msg_id = Long.parseLong(message[3]);
                        SharedPreferences prefs = getSharedPreferences("TADRIVER", MODE_PRIVATE);
                        ArrayList<Long> unreadIds = CommonFunctions.loadUnreadIds(prefs);
                        for (int i=0; i<unreadIds.size(); i++){
                            // Removing an item shifts the rest left, so i steps back to recheck
                            // the same index.
                            if(unreadIds.get(i) <= msg_id){
                                unreadIds.remove(i);
                                i--;
                            }
                        }
                        CommonFunctions.saveUnreadIds(prefs, unreadIds);
                    }catch (NumberFormatException e){}
					// An unparsable id leaves the stored list untouched, but the service still
					// stops.
					stopSelf();
				}
				break;
			}
			// connection failed
			case ConnectionThread.MSG_DISCONNECTED: {
                stopSelf();
                break;
            }
		}

	}

	@Override
	public void onDestroy() {
		Log.d("TADRIVER", "stopping msg_ack_service");
		// connThr is cleared in every case, so a late "connection ready" callback skips the
		// resend.
		if(connThr!=null && connThr.isAlive()) {
            connThr.keepalive = false;
            connThr.interrupt();
		}
		connThr = null;

		super.onDestroy();
	}
}
