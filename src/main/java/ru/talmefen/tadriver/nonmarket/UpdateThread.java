package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

class UpdateThread extends Thread {

    /**
     * Error codes travel as msg.what alongside PROGRESS (-1) and STATUS_OK (0), so they must stay
     * distinct from those two values for the handler to tell them apart.
     */
    final static int ERROR_NET_IO_EXCEPTION = 2;
    final static int ERROR_CARD_IO_EXCEPTION = 3;
    private final static int ERROR_NO_WORKING_SERVERS = 1;

    interface UpdateThreadCallbacks {
        void onProgress(int progress);
        void onUpdate();
        void onError(int code);
    }

    UpdateThread(Context context, ArrayList<String> ip, String packageName, UpdateThreadCallbacks cbobj){
        ctx = context;
        IP = ip;
        appName = packageName;
        handler = new myHandler(cbobj);
    }

    @Override
    public void run() {

        boolean ifHttpConnectionError = false;
        boolean inStorageError = false;
        boolean inNetworkError = false;

        int i;
        for(i=0; i < IP.size(); i++) {

            final String host = IP.get(i).split(":")[0];
            final String port = IP.get(i).split(":").length > 1 ? IP.get(i).split(":")[1] : "8000";
            String apkName;
            String[] p = appName.split("\\.");
            // This is the same rule UpdateService uses to open the file: the second-to-last
            // package part, with tadriver mapped to ta_driver.
            apkName = p.length > 0 && !p[p.length - 2].equals("tadriver") ? p[p.length - 2] : "ta_driver";

            URL url;
            try {
                url = new URL("http://" + host + ":" + port + "/" + apkName + ".apk");
            } catch (MalformedURLException e) {
                // A malformed URL skips the server without touching any error flag.
                continue;
            }

            HttpURLConnection httpurlconnection = null;
            try {
                httpurlconnection = (HttpURLConnection) url.openConnection();
                if(httpurlconnection == null) {
                    ifHttpConnectionError = true;
                    continue;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                ifHttpConnectionError = true;
                continue;
            }
            httpurlconnection.setConnectTimeout(10*1000);          // таймаут на соединение
            httpurlconnection.setReadTimeout(10*1000);             // таймаут между пакетами
            httpurlconnection.setRequestProperty("Connection", "close"); //отлючить keep-alive

            InputStream is;
            // Content length is -1 when the server does not send it, which turns off the progress
            // reports below.
            int fileLength = httpurlconnection.getContentLength();
            try {
                is = httpurlconnection.getInputStream();
            }
            catch (Exception e) {
                e.printStackTrace();
                ifHttpConnectionError = true;
                continue;
            }

            // A null stream leaves the flags as they are and moves on to the next server.
            if ( is != null ) {

                BufferedInputStream bin = new BufferedInputStream(is);
                byte[] b = new byte[1024];
                int total = 0;
                int update = 0;
                int readBytes;
                File pathToFile = null;
                File folder = ctx.getExternalFilesDir(null);
                if (folder != null) {

                    pathToFile = new File(folder.getPath(), apkName + ".apk");

                    FileOutputStream lFileOutputStream;
                    try {
                        // Opening the stream truncates any file left by a failed attempt on an
                        // earlier server.
                        lFileOutputStream = new FileOutputStream(pathToFile);
                    } catch (FileNotFoundException e) {
                        try {
                            bin.close();
                        } catch (IOException ignored) {
                        }
                        httpurlconnection.disconnect();
                        // Reaching local storage shows the server answered, so the connection flag
                        // is cleared and the failure counts as a storage error.
                        ifHttpConnectionError = false;
                        inStorageError = true;
                        continue;
                    }

                    while (true) {
                        try {
                            readBytes = bin.read(b, 0, 1024);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A read failure counts as a network error even if earlier chunks were
                            // written.
                            inStorageError = false;
                            inNetworkError = true;
                            break;
                        }

                        if (readBytes != -1) {
                            // флаг ошибки записи сбрасывается только после полного чтения файла
                            inNetworkError = false;
                            inStorageError = true;
                            try {
                                // If this write fails, the loop exits with inStorageError still
                                // true, which reports a card error unless a later server succeeds.
                                lFileOutputStream.write(b, 0, readBytes);
                            } catch (IOException e) {
                                break;
                            }
                        }
                        if (fileLength > 0) {
                            total += readBytes;
                            if (update % 100 == 0) {
                                // Multiplying as long avoids int overflow for files over about 21
                                // MB; e.g. 512000 of 2048000 bytes gives 25. Only reads 0, 100,
                                // 200 and so on send a report.
                                Message m = handler.obtainMessage(PROGRESS, (int) (total * 100L / fileLength));
                                handler.sendMessage(m);
                            }
                            update++;
                        }

                        if (readBytes == -1) {
                            inStorageError = inNetworkError = false;
                            break;
                        }
                    }
                    try {
                        bin.close();
                        lFileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Both flags are false only after the stream reached its end, so only a full
                    // download reports success.
                    if(!inStorageError && !inNetworkError) {
                        handler.sendEmptyMessage(STATUS_OK);
                        return;
                    }
                    // The server answered, so this attempt's failure is left to the storage or
                    // network flag.
                    ifHttpConnectionError = false;
                    continue;
                }
                try {
                    bin.close();
                } catch (IOException ignored) {
                }
                httpurlconnection.disconnect();
                // No external files directory means there is nowhere to write, which counts as a
                // storage error; the loop then moves on to the next server.
                ifHttpConnectionError = false;
                inStorageError = true;
            }
        }

        // The flags are checked in this order, and they reflect the latest attempts: e.g. a
        // storage failure on one server followed by a connection failure on the next reports
        // ERROR_NO_WORKING_SERVERS. An empty list, or only malformed addresses, leaves every flag
        // false and lands on the last branch.
        if(ifHttpConnectionError)
            handler.sendEmptyMessage(ERROR_NO_WORKING_SERVERS);
        else if(inNetworkError)
            handler.sendEmptyMessage(ERROR_NET_IO_EXCEPTION);
        else if(inStorageError)
            handler.sendEmptyMessage(ERROR_CARD_IO_EXCEPTION);
        else
            handler.sendEmptyMessage(ERROR_NO_WORKING_SERVERS);

    }

    private static class myHandler extends Handler {

        UpdateThreadCallbacks cb;

        myHandler(UpdateThreadCallbacks cbobj){
            super(Looper.getMainLooper());
            cb = cbobj;
        }

        @Override
        public void handleMessage (Message msg){
            if(cb == null) return;
            // A PROGRESS message carries the percentage as a boxed Integer in obj; any code other
            // than PROGRESS and STATUS_OK is passed on as an error code.
            if(msg.what == PROGRESS)
                cb.onProgress((Integer) msg.obj);
            else if(msg.what == STATUS_OK)
                cb.onUpdate();
            else
                cb.onError(msg.what);
        }
    }

    private final myHandler handler;
    private final Context ctx;
    private final ArrayList<String> IP;
    private final String appName;
    private final static int PROGRESS = -1;
    private final static int STATUS_OK = 0;
}
