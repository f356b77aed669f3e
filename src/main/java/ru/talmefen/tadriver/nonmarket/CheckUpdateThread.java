/*
 * Fetches a version string over HTTP on a background thread, trying "host[:port]" addresses in
 * list order with port 8000 by default. The first address that returns a body ends the search;
 * each one that fails is reported by its index through onAddressError, and empty entries are
 * skipped silently. A final message then calls onNewVersion, and both callbacks run on the main
 * looper through myHandler.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

class CheckUpdateThread extends Thread {
    private final ArrayList<String> IP;
    private final myHandler handler;
    /**
     * Static, so it is shared by all instances: if every address fails, onNewVersion gets the
     * value left by an earlier run, or null if there was none.
     */
    private static String newapp_version;

    CheckUpdateThread(ArrayList<String> ips, CheckUpdateThreadCallback callback) {
        // Copies the list, so later changes by the caller do not reach the running thread.
        this.IP = new ArrayList<>(ips);
        this.handler = new myHandler(callback);
    }

    @Override
    public void run() {
        for (int i = 0; i < IP.size(); i++) {
            if (!IP.get(i).equals("")) {
                // For example, "srv" gives port 8000 and "srv:9000" gives port 9000.
                String[] tmp = IP.get(i).split(":");
                String host = tmp[0];
                String port = tmp.length > 1 ? tmp[1] : "8000";
                try {
                    // The random query makes each request URL different; connecting times out
                    // after 2 s and reading after 5 s.
                    URL urlConnection = new URL("http://" + host + ":" + port +
                            "/get_ta_driver_version.php?" + Math.random());
                    HttpURLConnection con = (HttpURLConnection) urlConnection.openConnection();
                    con.setConnectTimeout(2000);
                    con.setReadTimeout(5000);
                    con.setRequestProperty("Connection", "close");
                    // now read version from server
                    try {
                        InputStream in = new BufferedInputStream(con.getInputStream());
                        newapp_version = HttpFunctions.convertStreamToString(in).trim();
                        in.close();
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(1, i));
                        continue;
                    } finally {
                        con.disconnect();
                    }
                    // Reached only after a successful read, so the remaining addresses are not
                    // tried.
                    break;
                } catch (IOException ex) {
                    handler.sendMessage(handler.obtainMessage(1, i));
                }

            }
        }
        // Sent whether or not any address succeeded.
        this.handler.sendEmptyMessage(0);
    }

    interface CheckUpdateThreadCallback {
        void onNewVersion(String version);

        void onAddressError(int index);
    }

    private static class myHandler extends Handler {
        CheckUpdateThreadCallback callback;

        myHandler(CheckUpdateThreadCallback callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (this.callback != null) {
                if (msg.what == 1) this.callback.onAddressError((Integer) msg.obj);
                else if (msg.what == 0) this.callback.onNewVersion(newapp_version);
            }
        }
    }
}
