/*
 * Runs one HTTP GET or POST off the main thread and reports the outcome back on the main thread.
 * run() URL-encodes the parameter values into a query string. For GET it appends that string to
 * the URL, and for POST it writes it as the body. It then either reads the whole response as text
 * or tries to decode it as a bitmap. Results are posted to MyHandler as RESULT_OK or RESULT_ERROR
 * messages, and MyHandler turns each one into a single Callbacks call chosen by the RequestType.
 * As a Thread subclass, run() executes on its own thread once start() is called.
 */
package ru.talmefen.tadriver.nonmarket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends Thread {
    /**
     * Values of Message.what passed from run() to MyHandler; any other code is ignored by
     * handleMessage.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;

    /**
     * In run() the key is appended as is and only the value is URL-encoded.
     */
    public static class KeyValuePair {
        String key;
        String value;

        public KeyValuePair(String k, String v) {
            key = k;
            value = v;
        }
    }

    /**
     * Selects both how run() reads the response and which callback MyHandler fires.
     */
    enum RequestType {
        string, json, checkImage
    }

    /**
     * Invoked on the main thread by MyHandler, one call per message that run() posts.
     */
    interface Callbacks {
        void onStringResult(String result);

        void onJSONResult(JSONObject result);

        void onError(String error);

        void onCheck(boolean isValid);
    }

    private final MyHandler handler;
    private final String method;
    /**
     * Not final because run() appends the query string to it for GET requests.
     */
    private String url;
    private final List<KeyValuePair> params;
    private final RequestType type;
    private final boolean shouldCancel = false;

    HttpRequest(String url, String method, List<KeyValuePair> params, RequestType type, Callbacks callbacks) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.type = type;
        // Built here so that callbacks land on the main looper no matter which thread later runs
        // the request.
        handler = new MyHandler(type, callbacks);
    }

    private static class MyHandler extends Handler {
        RequestType type;
        Callbacks callbacks;

        MyHandler(RequestType type, Callbacks callbacks) {
            super(Looper.getMainLooper());
            this.type = type;
            this.callbacks = callbacks;
        }

        @Override
        public void handleMessage(Message msg) {
            // On success, checkImage ignores msg.obj, which run() sends as null. JSON text that
            // fails to parse becomes onError with the parser's message.
            if (msg.what == RESULT_OK) {
                if (type == RequestType.checkImage) {
                    callbacks.onCheck(true);
                } else if (type == RequestType.string) {
                    callbacks.onStringResult((String) msg.obj);
                } else {
                    try {
                        JSONObject o = new JSONObject((String) msg.obj);
                        callbacks.onJSONResult(o);
                    } catch (JSONException e) {
                        callbacks.onError(e.getLocalizedMessage());
                    }
                }
            } else if (msg.what == RESULT_ERROR) {
                // For checkImage, failures of any kind map to onCheck(false), since run() sends no
                // error text on that path.
                if (type == RequestType.checkImage) {
                    callbacks.onCheck(false);
                } else {
                    callbacks.onError((String) msg.obj);
                }
            }
        }
    }

    @Override
    public void run() {
        // Installs a new in-memory, accept-all cookie store as the process-wide default on every
        // run, so cookies received by earlier requests are no longer sent.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        InputStream stream = null;
        HttpURLConnection connection = null;

        StringBuilder request = new StringBuilder();

        // Builds key=value pairs joined by "&". For example, [(a,"x y"),(b,"1")] gives
        // "a=x+y&b=1", because URLEncoder turns a space into "+".
        if (params != null) {
            boolean first = true;
            for (KeyValuePair p : params) {
                try {
                    if (!first) {
                        request.append("&");
                    }
                    request.append(p.key);
                    request.append("=");
                    request.append(URLEncoder.encode(p.value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                first = false;
            }
        }

        if (method.equals("GET") && request.length() != 0) {
            url += "?" + request.toString();
        }

        URL site;
        try {
            // A malformed URL is reported as RESULT_ERROR with the exception text, and no
            // connection is opened.
            site = new URL(url);
        } catch (MalformedURLException e) {
            handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.getLocalizedMessage()));
            return;
        }

        try {
            // openConnection() does not contact the server yet. The 15-second timeouts bound both
            // connecting and each read.
            connection = (HttpURLConnection) site.openConnection();
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("User-Agent", "ZTaxi HTTP Request");
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.getLocalizedMessage()));
            return;
        }

        // getOutputStream() connects implicitly. The body is the query string encoded with the
        // platform default charset.
        if (method.equals("POST")) {
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                String query = request.toString();

                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(query.getBytes());
                out.flush();
                out.close();
            } catch (IOException e) {
                handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.getLocalizedMessage()));
                return;
            }
        } else if (method.equals("GET")) {
            try {
                connection.setDoOutput(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                connection.connect();
            } catch (IOException e) {
                handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.getLocalizedMessage()));
                return;
            }
        }

        // For an image check, the whole body is buffered and counts as valid only when
        // BitmapFactory can decode it; no error text is sent either way.
        if (type == RequestType.checkImage) {
            try {
                // The outer catch handles getInputStream() failing, which HttpURLConnection also
                // does when the server answers with an error status.
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int nRead;
                    byte[] data = new byte[4096];

                    while ((nRead = inputStream.read(data)) > 0) {
                        buffer.write(data, 0, nRead);
                    }

                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.size());
                    if (bitmap == null) {
                        handler.sendMessage(handler.obtainMessage(RESULT_ERROR, null));
                    } else {
                        handler.sendMessage(handler.obtainMessage(RESULT_OK, null));
                    }
                } catch (IOException ignored) {
                    handler.sendMessage(handler.obtainMessage(RESULT_ERROR, null));
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException ignored) {
                handler.sendMessage(handler.obtainMessage(RESULT_ERROR, null));
            }
        } else {
            try {
                // Reads the body in 256-char chunks with the platform default charset, and trims
                // surrounding whitespace before posting it.
                stream = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder stringBuilder = new StringBuilder();
                char[] buffer = new char[256];
                int readCount;

                while ((readCount = reader.read(buffer)) != -1) {
                    stringBuilder.append(buffer, 0, readCount);
                }

                handler.sendMessage(handler.obtainMessage(RESULT_OK, stringBuilder.toString().trim()));
            } catch (IOException e) {
                handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.getLocalizedMessage()));
            } catch (RuntimeException ignored) {
            } finally {
                // Only the text path disconnects, and it does so whether reading succeeded or
                // failed.
                connection.disconnect();
            }
        }
    }
}
