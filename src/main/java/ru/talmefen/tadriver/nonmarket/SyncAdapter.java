/*
 * Runs a background sync that connects to the server once, outside the running app, and reacts to
 * what the server sends back. onPerformSync reads the login, password and server address list from
 * the "TADRIVER" preferences and gives up if any of them is empty. Otherwise it starts a
 * ConnectionThread with itself as the callback and blocks its own thread in a Looper.
 * onIncomingMessage handles the callbacks: a disconnect quits that Looper so the sync returns,
 * chat notices raise a dialog, and an address update rewrites both the stored and the in-memory
 * server list. The credentials, preferences and list are fields that onPerformSync fills and the
 * callbacks read.
 */
package ru.talmefen.tadriver.nonmarket;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SyncAdapter extends AbstractThreadedSyncAdapter implements ConnectionThread.ConnectionCallback {
    Context ctx;
    SharedPreferences sPref;
    String login, password;
    /**
     * Server addresses in order, and index 0 is the one logged as the connection target; the same
     * list object goes to ConnectionThread and the chat dialog, and MSG_IP_ADDR edits it in place.
     */
    ArrayList<String> IP;
    /**
     * Looper of the sync thread, set just before the connection starts; quitting it is what lets
     * onPerformSync finish.
     */
    private Looper syncLooper;

    SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        ctx = context;
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        ctx = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // While TalmefenService is running the sync does nothing at all.
        if (CommonFunctions.isMyServiceRunning(ctx, TalmefenService.class)) {
            Log.d("TADRIVER", "app already running. do nothing");
            return;
        }

        Log.d("TADRIVER", "do update");

        // Mode 0 is Context.MODE_PRIVATE. Each early return below skips the connection, so no
        // looper is started.
        sPref = ctx.getSharedPreferences("TADRIVER", 0);
        login = sPref.getString("login", "");
        if (login.equals("")) {
            Log.d("TADRIVER", "no login");
            return;
        }
        password = sPref.getString("password", "");
        if (password.equals("")) {
            Log.d("TADRIVER", "no password");
            return;
        }
        IP = CommonFunctions.LoadIPFromSPrefs(sPref);
        if (IP.size() == 0) {
            Log.d("TADRIVER", "no ip");
            return;
        }

        Log.d("TADRIVER", "connecting to: " + IP.get(0));

        // Stays empty if the package lookup fails; otherwise it holds the integer versionCode as
        // text.
        String verstr = "";
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            verstr = String.valueOf(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // loop() blocks onPerformSync until the looper is quit; case -1 (delivered on the main
        // looper, as every ConnectionThread callback) quits this one. Only then is "end update" logged.
        Looper.prepare();
        syncLooper = Looper.myLooper();
        new ConnectionThread(
                verstr,
                login,
                password,
                IP,
                0L,
                this,
                true,
                null,
                ctx).start();
        Looper.loop();

        Log.d("TADRIVER", "end update");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onIncomingMessage(int msgCmd, Object msgObject) {

        switch (msgCmd) {
            case ConnectionThread.MSG_DISCONNECTED:
                // connection finished: stop the sync looper
                if (syncLooper != null) {
                    syncLooper.quit();
                }
                break;
            case ConnectionThread.MSG_MESSAGE:
                // single new chat message
                String s2 = (String) msgObject;
                // The second space-separated token is URL-encoded JSON carrying "msg" text and an
                // "id" string that is parsed as a long; only JSON and encoding errors are caught
                // and printed.
                String[] split3 = s2.split(" ");
                try {
                    JSONObject jsonObject = new JSONObject(URLDecoder.decode(split3[1], "UTF-8"));
                    CommonFunctions.showNewChatMessageDialog(
                            jsonObject.optString("msg"),
                            Long.parseLong(jsonObject.getString("id")),
                            ctx,
                            login,
                            password,
                            IP);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case ConnectionThread.MSG_NEW_MESSAGES:
                // list of unread chat message ids
                try {
                    // The payload is URL-encoded JSON whose "msgs" array holds ids as strings.
                    JSONObject obj = new JSONObject(URLDecoder.decode((String) msgObject, "UTF-8"));
                    Log.d("TADRIVER", "new_msgs: " + URLDecoder.decode((String) msgObject, "UTF-8"));
                    // Ids not saved on the previous sync count as new, then the saved list is
                    // overwritten, so already seen ids raise no dialog next time. Example: saved
                    // [5, 7] and the loop reads 5, 7, 9: new_cnt is 1, [5, 7, 9] is saved and the
                    // text ends in "(3)".
                    ArrayList<Long> savedUnread = CommonFunctions.loadUnreadIds(sPref);
                    ArrayList<Long> allIds = new ArrayList<>();
                    int new_cnt = 0;
                    JSONArray jArray = obj.getJSONArray("msgs");
                    for (int i = 0; i < jArray.length() - 1; i++) {
                        Long e = Long.parseLong(jArray.getString(i));
                        if (!savedUnread.contains(e))
                            new_cnt++;
                        allIds.add(e);
                    }
                    CommonFunctions.saveUnreadIds(sPref, allIds);
                    if (new_cnt > 0) {
                        // The id argument is 0 here because the dialog stands for the whole unread
                        // list rather than one message.
                        CommonFunctions.showNewChatMessageDialog(
                                ctx.getResources().getString(R.string.you_have_unread_messages)
                                        + "(" + allIds.size() + ")",
                                0L,
                                ctx,
                                login,
                                password,
                                IP
                        );
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                }
                break;
            case ConnectionThread.MSG_IP_ADDR:
                // updated server endpoints
                String s3 = (String) msgObject;
                // The third space-separated token is URL-encoded JSON with ip1..ip4 and
                // port1..port4; optString turns missing keys into empty strings.
                String[] split2 = s3.split(" ");
                try {
                    JSONObject jsonObject = new JSONObject(URLDecoder.decode(split2[2], "UTF-8"));
                    String IP1 = jsonObject.optString("ip1").trim();
                    String IP2 = jsonObject.optString("ip2").trim();
                    String IP3 = jsonObject.optString("ip3").trim();
                    String IP4 = jsonObject.optString("ip4").trim();

                    String Port1 = jsonObject.optString("port1").trim();
                    String Port2 = jsonObject.optString("port2").trim();
                    String Port3 = jsonObject.optString("port3").trim();
                    String Port4 = jsonObject.optString("port4").trim();

                    if (!IP1.equals("") && !Port1.equals("")) {
                        IP1 += ":" + Port1;
                    }
                    if (!IP2.equals("") && !Port2.equals("")) {
                        IP2 += ":" + Port2;
                    }
                    if (!IP3.equals("") && !Port3.equals("")) {
                        IP3 += ":" + Port3;
                    }
                    if (!IP4.equals("") && !Port4.equals("")) {
                        IP4 += ":" + Port4;
                    }

                    // Keys are zero-based, so ip1 is saved as "ip0" through ip4 as "ip3"; empty
                    // values are written too, clearing that slot.
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putString("ip0", IP1);
                    ed.putString("ip1", IP2);
                    ed.putString("ip2", IP3);
                    ed.putString("ip3", IP4);
                    ed.apply();

                    // An empty address leaves the in-memory entry untouched; a non-empty one
                    // replaces its slot, or is appended when the list is shorter, e.g. a one-entry
                    // list with all four set ends as the four new addresses in order.
                    if (!IP1.equals("")) {
                        if (IP.size() < 1) IP.add(IP1);
                        else IP.set(0, IP1);
                    }

                    if (!IP2.equals("")) {
                        if (IP.size() < 2) IP.add(IP2);
                        else IP.set(1, IP2);
                    }

                    if (!IP3.equals("")) {
                        if (IP.size() < 3) IP.add(IP3);
                        else IP.set(2, IP3);
                    }

                    if (!IP4.equals("")) {
                        if (IP.size() < 4) IP.add(IP4);
                        else IP.set(3, IP4);
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
