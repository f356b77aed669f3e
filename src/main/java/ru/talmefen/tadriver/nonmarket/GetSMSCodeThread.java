/*
 * Asks the authorization server to send a confirmation code to a phone number and reports the
 * outcome on the main thread. The phone, rnd and pkg values are posted as a URL-encoded form, with
 * the session cookie if one exists. The reply must be JSON with an integer "result". On success
 * the callback gets the phone with a leading "+", the message type and the current cookie. Server
 * codes 1 to 4 are passed through as they are; any other problem becomes RESULT_INET_ERROR.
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

class GetSMSCodeThread extends Thread {
	/**
	 * The result codes double as handler message "what" values: 0 carries a success payload, 1 to
	 * 4 match the server's own error codes, and 100 covers transport and parse failures.
	 */
	private static final int RESULT_OK = 0;
	static final int ERROR_SESSION_LOST = 1;
	static final int ERROR_WRONG_CAPCHA = 2;
	static final int ERROR_WRONG_PHONE = 3;
	static final int ERROR_SMS_NOT_SENT = 4;
	static final int RESULT_INET_ERROR = 100;
	
	/**
	 * Not final because a "set-cookie" header in the reply replaces it, and the new value is
	 * handed back on success.
	 */
	private String cookie;
	private final String phone;
	private final String rnd;
	private final String pkg;
	private final myHandler handler;
	
	GetSMSCodeThread(String cookie, String phone, String rnd, String pkg, GetSMSCodeThreadCallback cb) {
		this.cookie = cookie;
		this.phone = phone;
		this.rnd = rnd;
		this.handler = new myHandler(cb);
		this.pkg = pkg;
	}
	
	@Override
	public void run() {
		URL url;
		try {
			url = new URL("https://auth-service.example/authserver/get_sms.php");
		} catch (MalformedURLException e1) {
			handler.sendEmptyMessage(RESULT_INET_ERROR);
			return;
		}
		
		HttpURLConnection urlConnection;
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				handler.sendEmptyMessage(RESULT_INET_ERROR);
				return;
			}
			urlConnection.setConnectTimeout(20 * 1000);
			urlConnection.setReadTimeout(20 * 1000);
			
			// A null or empty cookie means no session yet, so no Cookie header is sent.
			if(cookie != null && cookie.length() > 0) {
				urlConnection.setRequestProperty("Cookie", cookie);
			}
			
			HashMap<String, String> params = new HashMap<>();
			params.put("phone", phone);
			params.put("rnd", rnd);
			params.put("pkg", pkg);
			
			// Turning on output makes this a request with a body, sent as POST by
			// HttpURLConnection.
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			
			OutputStreamWriter out;
			try {
				out = new OutputStreamWriter(urlConnection.getOutputStream());
				// The pars string has the form "phone=...&rnd=...&pkg=..." in HashMap order;
				// closing the writer sends the body before the reply is read.
				String pars = HttpFunctions.getQuery(params);
				out.write(pars);
				out.close();
			} catch (IOException e) {
				urlConnection.disconnect();
				handler.sendEmptyMessage(RESULT_INET_ERROR);
				return;
			}
			
			String ans;
			InputStream in;
			try {
				in = new BufferedInputStream(
					    urlConnection.getInputStream());
				// The body comes back with a "\n" after each line, so it is empty only if the
				// server sent no lines at all.
				ans = HttpFunctions.convertStreamToString(in);
				in.close();
			} catch (IOException e) {
				urlConnection.disconnect();
				handler.sendEmptyMessage(RESULT_INET_ERROR);
				return;
			}
			
			// Read before disconnect so the headers are still available.
			String newcookie = urlConnection.getHeaderField("set-cookie");
			if(newcookie != null && newcookie.length() > 0) this.cookie = newcookie;
			urlConnection.disconnect();
			
			if(ans.equals("")) {
				handler.sendEmptyMessage(RESULT_INET_ERROR);
				return;
			}
			JSONObject reader;
			try {
				reader = new JSONObject(ans);
			} catch (JSONException e) {
				handler.sendEmptyMessage(RESULT_INET_ERROR);
				return;
			}
			
			int result;
			try {
				// The result is read as a string and then parsed, so both "0" and 0 in the JSON
				// work; a missing key or a non-numeric value counts as a network error.
				result = Integer.parseInt(reader.getString("result"));
			} catch (JSONException | NumberFormatException e) {
				handler.sendEmptyMessage(RESULT_INET_ERROR);
				return;
			}
			
			if(result == RESULT_OK) {
				String message_type;
				String phone;
				try {
					// The "+" is added here, so the server is expected to send the number without
					// it.
					phone = "+" + reader.getString("phone");
					message_type = reader.getString("type");
				} catch (JSONException e) {
					handler.sendEmptyMessage(RESULT_INET_ERROR);
					return;
				}
				
				GetSMSCodeResult res = new GetSMSCodeResult(phone, message_type, this.cookie);
				handler.sendMessage(handler.obtainMessage(0, res));
			} else if(result > 0 && result <= 4){
				handler.sendEmptyMessage(result);
			} else {
				handler.sendEmptyMessage(RESULT_INET_ERROR);
			}
	}
	
	private static class GetSMSCodeResult {
		String phone;
		String message_type;
		String cookie;
		
		GetSMSCodeResult(String phone, String message_type, String cookie) {
			this.phone = phone;
			this.message_type = message_type;
			this.cookie = cookie;
		}
	}
	
	/**
	 * Runs on the main looper, so both callback methods are called on the UI thread.
	 */
	static class myHandler extends Handler {
		GetSMSCodeThreadCallback cb;
		
		public myHandler(GetSMSCodeThreadCallback cb) {
			super(Looper.getMainLooper());
			this.cb = cb;
		}

		@Override
	    public void handleMessage(Message msg) {
			// What 0 is reserved for success and carries a GetSMSCodeResult; every other what
			// value is an error code.
			if(msg.what == 0) {
				GetSMSCodeResult gsc = (GetSMSCodeResult)msg.obj;
				cb.onOk(gsc.phone, gsc.message_type, gsc.cookie);
			} else {
				cb.onError(msg.what);
			}
		}
	}
	
	interface GetSMSCodeThreadCallback {
		void onError(int error);
		void onOk(String phone, String message_type, String cookie);
	}
}
