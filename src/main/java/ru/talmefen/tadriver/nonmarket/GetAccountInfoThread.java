/*
 * Fetches connection credentials for one account on a worker thread. It POSTs server_id and id as
 * a form body, with the stored cookie if there is one, reads the JSON reply and builds an
 * AccountInfo whose two addresses carry their ports when given. Each outcome goes through
 * MyHandler, which is bound to the main looper, so the callback's onOk or onError runs on the UI
 * thread. Server result codes 1 to 20 reach onError unchanged, while connection failures, parse
 * failures and out-of-range codes are reported as RESULT_INET_ERROR.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class GetAccountInfoThread extends Thread {
    private String cookie;
    private final Integer serverID;
    private final Integer id;

    /**
     * Values matched against the reply's result field; any value from 1 to ERROR_NOT_FOUND is
     * forwarded as is, including ones with no constant here.
     */
    static final int ERROR_SESSION_LOST = 1;
    static final int ERROR_NO_DATABASE_INFO = 2;
    static final int ERROR_ALREADY_ACTIVATED = 3;
    static final int ERROR_UNKNOWN_CODE_1 = 8;
    static final int ERROR_UNKNOWN_CODE_2 = 7;
    static final int ERROR_UNKNOWN_CODE_3 = 6;
    static final int ERROR_UNKNOWN_CODE_4 = 9;
    static final int ERROR_NOT_FOUND = 20;




    /**
     * Kept above ERROR_NOT_FOUND so it cannot collide with a forwarded server code.
     */
    static final int RESULT_INET_ERROR = 100;

    /**
     * Used both as the success value of the reply's result field and as message.what for a
     * success, where obj carries the AccountInfo.
     */
    private static final int RESULT_OK = 0;

    static class AccountInfo {
        String login;
        String password;
        String ip1;
        String ip2;
    }

    interface GetAccountInfoThreadCallback {
        void onOk(AccountInfo accountInfo);
        void onError(int error);
    }

    private static class MyHandler extends Handler {
        GetAccountInfoThreadCallback cb;
        MyHandler(GetAccountInfoThreadCallback cb) {
            super(Looper.getMainLooper());
            this.cb = cb;
        }

        @Override
        public void handleMessage(Message message) {
            // Only the success message carries an obj; error messages are empty and pass their
            // what as the code.
            if (message.what == RESULT_OK) {
                AccountInfo result = (AccountInfo) message.obj;
                cb.onOk(result);
            } else {
                cb.onError(message.what);
            }
        }
    }

    MyHandler handler;

    GetAccountInfoThread(String cookie, int serverId, int id, GetAccountInfoThreadCallback cb) {
        this.cookie = cookie;
        this.serverID = serverId;
        this.id = id;
        this.handler = new MyHandler(cb);
    }

    @Override
    public void run() {
        URL url;
        try {
            url = new URL("https://driver-auth.example/authserver/get_authentication_data.php");
        } catch (MalformedURLException e) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
            return;
        }

        final HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e1) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
            return;
        }
        // Each limit is 20 seconds, one for connecting and one for each read.
        urlConnection.setConnectTimeout(20000);
        urlConnection.setReadTimeout(20000);
        if ((this.cookie != null) && (this.cookie.length() > 0)) {
            urlConnection.setRequestProperty("Cookie", this.cookie);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("server_id", serverID.toString());
        params.put("id", id.toString());

        // Enabling output turns the request into a POST, so the parameters travel as the body.
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);

        try {
            // The body is fully written and closed before the reply is requested below.
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(HttpFunctions.getQuery(params));
            out.close();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            String result = HttpFunctions.convertStreamToString(in);
            in.close();

            // A new cookie from the reply replaces the stored one in this object only.
            String cookie = urlConnection.getHeaderField("set-cookie");
            if ((cookie != null) && (cookie.length() > 0)) {
                this.cookie = cookie;
            }

            // An empty body is reported as RESULT_INET_ERROR.
            if (!result.equals("")) {
                JSONObject response = new JSONObject(result);
                try {
                    // The result field is read as text and parsed. For example, 3 forwards
                    // ERROR_ALREADY_ACTIVATED, 25 or -1 become RESULT_INET_ERROR, and non-numeric
                    // text throws and also ends as RESULT_INET_ERROR.
                    int r = Integer.parseInt(response.getString("result"));
                    if (r == 0) {
                        AccountInfo info = new AccountInfo();
                        // Every key is required, and a single missing field throws JSONException,
                        // so a partial reply never reaches onOk.
                        info.login = response.getString("login");
                        info.password = response.getString("password");
                        info.ip1 = response.getString("ip1");
                        String port1 = response.getString("port1");
                        // For example, ip1 h with port1 5000 yields h:5000, while an empty port
                        // leaves the address bare.
                        if (!port1.equals("")) {
                            info.ip1 += ":" + port1;
                        }
                        info.ip2 = response.getString("ip2");
                        String port2 = response.getString("port2");
                        if (!port2.equals("")) {
                            info.ip2 += ":" + port2;
                        }


                        handler.sendMessage(handler.obtainMessage(RESULT_OK, info));
                    } else if ((r > 0) && (r <= ERROR_NOT_FOUND)) {
                        handler.sendEmptyMessage(r);
                    } else {
                        handler.sendEmptyMessage(RESULT_INET_ERROR);
                    }

                } catch (JSONException | NumberFormatException e) {
                    handler.sendEmptyMessage(RESULT_INET_ERROR);
                }
            } else {
                handler.sendEmptyMessage(RESULT_INET_ERROR);
            }
        } catch (IOException | JSONException e) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
        } finally {
            // Runs on every path after the connection was opened, including the error replies sent
            // from inside the try.
            urlConnection.disconnect();
        }
    }
}
