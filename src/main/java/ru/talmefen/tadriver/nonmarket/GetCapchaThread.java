/*
 * Downloads an image with a GET request on a worker thread, sending the stored cookie if there is
 * one, then reads the whole body into memory in 1024-byte chunks and decodes it into a Bitmap. The
 * result goes through myHandler on the main looper, so onCapcha or onError runs on the UI thread.
 * Error code 1 means the connection or read failed, and 2 means the URL could not be built. If the
 * bytes do not form a decodable image, BitmapFactory returns null and onCapcha receives null.
 */
package ru.talmefen.tadriver.nonmarket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class GetCapchaThread extends Thread {
    private static final int ERROR_NET_IO_EXCEPTION = 1;
    private static final int ERROR_UNKNOWN = 2;
    private static final int RESULT_OK = 0;
    String cookie;

    static interface GetCapchaThreadCallback {
        void onCapcha(Bitmap bmp);
        void onError(int error);
    }

    static class myHandler extends Handler {
        GetCapchaThreadCallback cb;
        public myHandler(GetCapchaThreadCallback cb) {
            super(Looper.getMainLooper());
            this.cb = cb;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RESULT_OK) {
                cb.onCapcha((Bitmap)msg.obj);
            } else {
                cb.onError(msg.what);
            }
        }
    }
    myHandler handler;
    GetCapchaThreadCallback cb;
    GetCapchaThread(String cookie, GetCapchaThreadCallback cb) {
        this.cookie = cookie;
        this.cb = cb;
        handler = new myHandler(cb);
    }
    @Override
    public void run() {
        URL url;
        try {
            url = new URL("https://driver-auth.example/authserver/rnd.php");
        } catch (MalformedURLException e) {
            handler.sendEmptyMessage(ERROR_UNKNOWN);
            return;
        }

        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e1) {
            handler.sendEmptyMessage(ERROR_NET_IO_EXCEPTION);
            return;
        }
        urlConnection.setConnectTimeout(20000);
        urlConnection.setReadTimeout(20000);

        if ((this.cookie != null) && (this.cookie.length() > 0)) {
            urlConnection.setRequestProperty("Cookie", this.cookie);
        }

        // getInputStream fails for unreachable hosts and, with HttpURLConnection, also for HTTP
        // error statuses; both cases report ERROR_NET_IO_EXCEPTION.
        InputStream in;
        try {
            in = urlConnection.getInputStream();
        } catch (Exception e) {
            handler.sendEmptyMessage(ERROR_NET_IO_EXCEPTION);
            return;
        }

        BufferedInputStream in1 = new BufferedInputStream(in);

        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;
        while (true) {
            try {
                // Reads until end of stream; any failure mid-body closes the stream and connection
                // and reports ERROR_NET_IO_EXCEPTION instead of decoding a partial image.
                len = in1.read(buffer, 0, 1024);
                if (len == -1) {
                    break;
                }
                buf.write(buffer, 0, len);
            } catch (Exception e) {
                closeQuietly(in1, urlConnection);
                handler.sendEmptyMessage(ERROR_NET_IO_EXCEPTION);
                return;
            }
        }

        // The header is read before closeQuietly disconnects the connection, and a new cookie is
        // kept only in this object's field.
        String cookie = urlConnection.getHeaderField("set-cookie");
        closeQuietly(in1, urlConnection);
        if ((cookie != null) && (cookie.length() > 0)) {
            this.cookie = cookie;
        }

        Bitmap bmp = BitmapFactory.decodeByteArray(buf.toByteArray(), 0, buf.size());
        // A what of 0 equals RESULT_OK, so this message reaches onCapcha.
        handler.sendMessage(handler.obtainMessage(0, bmp));
    }

    /**
     * A close failure is ignored so that the connection is still disconnected.
     */
    private static void closeQuietly(InputStream stream, HttpURLConnection connection) {
        try {
            stream.close();
        } catch (IOException ignored) {
        }
        connection.disconnect();
    }

}
