/*
 * Posts an SMS confirmation code to an auth server on a background thread and passes the outcome
 * to a callback on the main thread. run opens the connection, sends the code as form data with any
 * saved cookie, keeps a new cookie from the reply and parses the JSON body. It then posts one
 * message to myHandler, which is bound to the main looper. The handler calls onOk with the parsed
 * accounts, notice and cookie, or calls onError with an error code. DriverAccount is Parcelable so
 * the accounts can be put in Android bundles and intents.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SendSMSCodeThread extends Thread {
    /**
     * Not final: run replaces it with a non-empty set-cookie header from the reply, so onOk
     * receives the newest cookie.
     */
    private String cookie;
    private final String code;
    private final myHandler handler;
    /**
     * Codes 1..8 are the server's "result" values passed on unchanged. RESULT_INET_ERROR covers
     * network failures, empty or unparsable replies and any other code.
     */
    static final int ERROR_SESSION_LOST = 1;
    static final int ERROR_NO_DATABASE_INFO = 2;
    static final int ERROR_ALREADY_ACTIVATED = 3;
    static final int ERROR_TOO_MANY_ATTEMPTS = 4;
    static final int ERROR_WRONG_SMS_CODE = 5;
    static final int ERROR_UNKNOWN_CODE_3 = 6;
    static final int ERROR_UNKNOWN_CODE_2 = 7;
    static final int ERROR_UNKNOWN_CODE_1 = 8;
    static final int RESULT_INET_ERROR = 100;
    /**
     * The only message code whose obj carries a SendSMSCodeResult.
     */
    private static final int RESULT_OK = 0;

    static class DriverAccount implements Parcelable{
        String login = "";
        String units = "";
        int server_id;
        int id;
        /**
         * Used by run, which fills the fields after construction; login and units start as empty
         * strings.
         */
        private DriverAccount(){}

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other mixes up the values.
         */
        private DriverAccount(Parcel inbox) {
            server_id = inbox.readInt();
            id = inbox.readInt();
            login = inbox.readString();
            units = inbox.readString();
        }

        @Override
        public String toString() {
            // For example, login "drv" with units "12, 15" prints as "drv@12, 15".
            return login + "@" + units;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(server_id);
            dest.writeInt(id);
            dest.writeString(login);
            dest.writeString(units);
        }

        @Override
        public int describeContents() {
            return 0;
        }
        public static final Parcelable.Creator<DriverAccount> CREATOR =
                new Parcelable.Creator<DriverAccount>(){

                    @Override
                    public DriverAccount createFromParcel(Parcel source) {
                        return new DriverAccount(source);
                    }

                    @Override
                    public DriverAccount[] newArray(int size) {
                        return new DriverAccount[size];
                    }
                };

    }

    /**
     * Carries a successful reply from the worker thread to the handler as Message.obj.
     */
    private static class SendSMSCodeResult {
        String notice;
        String cookie;
        ArrayList<DriverAccount> accounts;
        SendSMSCodeResult(String notice, String cookie){
            this.notice = notice;
            this.cookie = cookie;
            this.accounts = new ArrayList<>();
        }
    }


    SendSMSCodeThread(String cookie, String code, SendSMSCodeThreadCallback callback){
        this.cookie = cookie;
        this.code = code;
        // The handler is bound to the main looper, so the callback runs on the UI thread whichever
        // thread builds this object.
        handler = new myHandler(callback);
    }
    @Override
    public void run(){
        String data = "";
        URL url;
        try {
            url = new URL("https://auth-server.example/authserver/get_login.php");
        } catch (MalformedURLException e) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
            return;
        }

        HttpURLConnection urlConnection;

        try {
            urlConnection = (HttpURLConnection)url.openConnection();
        } catch (IOException e1) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
            return;
        }

        // Limits of 20 s for connecting and for reading; a timeout raises IOException and is
        // reported as RESULT_INET_ERROR.
        urlConnection.setConnectTimeout(20000);
        urlConnection.setReadTimeout(20000);


        // A null or empty cookie sends no Cookie header.
        if(cookie!=null && cookie.length()>0){
            urlConnection.setRequestProperty("Cookie", cookie);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("sms_code", code);

        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);

        try {
            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
            // The body must be written and closed before getInputStream, which completes the
            // request and reads the reply.
            writer.write(HttpFunctions.getQuery(params));
            writer.close();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            data = HttpFunctions.convertStreamToString(in);
            in.close();
            // This local shadows the field. Only a non-empty header replaces this.cookie;
            // otherwise the cookie passed to the constructor is the one returned.
            String cookie = urlConnection.getHeaderField("set-cookie");
            if(cookie!=null && cookie.length()>0){
                this.cookie = cookie;
            }
        } catch (IOException e) {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
            return;
        } finally {
            urlConnection.disconnect();
        }

        // An empty body, which is also data's starting value, counts as a network error.
        if(!data.equals("")){
            try {
                JSONObject obj = new JSONObject(data);
                int result = -1;
                try{
                    // result arrives as a string. A missing key or a non-numeric value throws and
                    // is reported as RESULT_INET_ERROR.
                    result = Integer.parseInt(obj.getString("result"));
                    if(result==0){
                        String notice = obj.getString("notice");
                        SendSMSCodeResult sendSMSCodeResult = new SendSMSCodeResult(notice, this.cookie);
                        JSONArray accounts = obj.getJSONArray("driver_accounts");
                        for(int i=0; i<accounts.length()-1; i++){
                            JSONObject accObj = accounts.getJSONObject(i);
                            DriverAccount account = new DriverAccount();
                            account.server_id = Integer.parseInt(accObj.getString("server_id"));
                            account.id = Integer.parseInt(accObj.getString("id"));
                            account.login = accObj.getString("login");
                            JSONArray units = accObj.getJSONArray("units");
                            StringBuilder unitStr = new StringBuilder();
                            for(int j=0; j<units.length(); j++){
                                String unit = units.getString(j);
                                // Joins units with ", " but adds no separator before an empty
                                // unit; for example ["12","","15"] gives "12" then "12" then "12,
                                // 15".
                                if(j>0 && !unit.equals("")){
                                    unitStr.append(", ");
                                }
                                unitStr.append(unit);
                            }
                            account.units = unitStr.toString();
                            sendSMSCodeResult.accounts.add(account);
                        }
                        Message msg = handler.obtainMessage(RESULT_OK, sendSMSCodeResult);
                        handler.sendMessage(msg);
                    } else if(result > 0 && result<=8){
                        handler.sendEmptyMessage(result);
                    } else {
                        handler.sendEmptyMessage(RESULT_INET_ERROR);
                    }
                } catch (JSONException | NumberFormatException e) {
                    handler.sendEmptyMessage(RESULT_INET_ERROR);
                }
            } catch (JSONException e) {
                handler.sendEmptyMessage(RESULT_INET_ERROR);
            }
        } else {
            handler.sendEmptyMessage(RESULT_INET_ERROR);
        }
    }

    static class myHandler extends Handler {
        SendSMSCodeThreadCallback cb;

        public myHandler(SendSMSCodeThreadCallback callback) {
            super(Looper.getMainLooper());
            cb = callback;
        }

            @Override
            public void handleMessage(Message msg) {
                // The cast is safe because run sends RESULT_OK only through obtainMessage with a
                // SendSMSCodeResult.
                if(msg.what==RESULT_OK){
                    SendSMSCodeResult result = (SendSMSCodeResult) msg.obj;
                    cb.onOk(result.accounts, result.notice, result.cookie);
                } else {
                    cb.onError(msg.what);
                }
            }
    }

    /**
     * Implemented by the caller; both methods are invoked on the main thread.
     */
    interface SendSMSCodeThreadCallback{
        void onOk(ArrayList<DriverAccount> accounts, String notice, String cookie);
        void onError(int error_code);
    }
}
