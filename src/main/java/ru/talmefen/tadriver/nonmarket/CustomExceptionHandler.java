/*
 * Handles uncaught exceptions by uploading the stack trace, app version, OS release and stored
 * login and ip as a form POST, then passing the exception to the previous default handler. When an
 * OutOfMemoryError appears anywhere in the cause chain, it first shows a centered long toast from
 * its own Looper thread and waits four seconds. sendToServer runs the upload on a separate thread
 * and, for fatal reports, ends the process with status 1 once the upload attempt is over. Called
 * with is_fatal false, it only uploads.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultUEH;
    private final Context ctx;

    CustomExceptionHandler(Context ctx) {
        this.ctx = ctx;
        // Whatever default handler is set when this instance is built is captured here;
        // uncaughtException forwards to it last.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        boolean is_OutOfMemory=false;
        if(e instanceof OutOfMemoryError) {
            is_OutOfMemory=true;
        } else {
            // Walks the whole cause chain, so a RuntimeException whose cause's cause is an
            // OutOfMemoryError still sets the flag.
            Throwable ex=e.getCause();
            while ((ex)  != null) {
                if(ex instanceof OutOfMemoryError) {
                    is_OutOfMemory=true;
                }
                ex=ex.getCause();
            }
        }
        if (is_OutOfMemory) {
            // A Toast needs a thread with a Looper, so a fresh thread prepares one and keeps
            // looping to keep the toast alive.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Toast toast=Toast.makeText(ctx, ctx.getString(R.string.out_of_memory_error_message),Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0,0);
                    toast.show();
                    Looper.loop();
                }
            }.start();
            try {
                // Blocks the crashing thread for four seconds so the toast can be seen before the
                // process goes down.
                Thread.sleep(4000);
            } catch (InterruptedException e1) {}
        }
        // Returns at once because the upload runs on its own thread, so the default handler below
        // runs while the upload and the later exit are still pending.
        sendToServer(ctx,stacktrace,true);
        defaultUEH.uncaughtException(t, e);
    }

    static void sendToServer(final Context ctx, final String stacktrace, final boolean is_fatal) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Log.d("TADRIVER", "CRASH !!!");
                // Stays "err" when the package info lookup fails.
                String version="err";
                try {
                    version=String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {}
                SharedPreferences sPref = ctx.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE);
                // Missing preferences are sent as empty strings.
                final String login=sPref.getString("login","").trim();
                final String ip=sPref.getString("ip0","").trim();
                HttpURLConnection urlConnection=null;
                try {
                    URL url = new URL("https://crashes.example/stack_trace/upload.php");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Host", url.getHost());
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    HashMap<String, String> post_params = new HashMap<>();
                    post_params.put("stacktrace",stacktrace);
                    post_params.put("version",version);
                    post_params.put("version_api",Build.VERSION.RELEASE);
                    post_params.put("ip",ip);
                    post_params.put("login",login);
                    String data = HttpFunctions.getQuery(post_params);
                    urlConnection.setDoOutput(true);
                    // The response is never read; only the write of the body matters.
                    urlConnection.setDoInput(false);
                    // The length comes from getBytes in the platform default charset, the same
                    // charset OutputStreamWriter uses below, so the declared length matches the
                    // bytes written.
                    urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(data);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection!=null) urlConnection.disconnect();
                }
                // Only fatal reports end the process, and they do so whether the upload succeeded
                // or threw.
                if (is_fatal) {
                    System.exit(1);
                    Looper.loop();
                }
            }
        }.start();
    }
}
