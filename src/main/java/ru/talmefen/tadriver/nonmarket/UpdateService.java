/*
 * Runs an app update as a foreground service. The first start command reads the server list from
 * shared preferences and launches an UpdateThread, whose callbacks arrive on the main thread.
 * Progress updates redraw the service notification, and an error posts a separate error
 * notification. A finished download opens the package installer on the downloaded apk; both error
 * and success cancel the progress notification and stop the service.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class UpdateService extends Service implements UpdateThread.UpdateThreadCallbacks {

    private static final int NOTIFICATION_ID = 2;
    private static final int NOTIFICATION_ERROR_ID = 3;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        ArrayList<String> ip = CommonFunctions.LoadIPFromSPrefs(getSharedPreferences("TADRIVER", Context.MODE_PRIVATE));

        // While a thread exists, further start commands do not start another download.
        if (updateThread == null) {

            NotificationCompat.Builder nb = new NotificationCompat.Builder(getBaseContext(), "ru.talmefen.notifications.service4");
            nb.setContentTitle(getString(R.string.update_notification_title));
            nb.setSmallIcon(R.drawable.ic_update);
            // Indeterminate progress is shown until the first percentage arrives through
            // onProgress.
            nb.setProgress(100, 0, true);
            startForeground(NOTIFICATION_ID, nb.build());

            updateThread = new UpdateThread(getBaseContext(), ip, getPackageName(), this);
            updateThread.start();
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so an
        // interrupted update is not retried automatically.
        return START_NOT_STICKY;
    }

    @Override
    public void onError(int code) {

        String Message = getString(R.string.update_no_servers);
        // ERROR_NO_WORKING_SERVERS and any unknown code keep the no-servers message.
        if(code == UpdateThread.ERROR_NET_IO_EXCEPTION) {
            Message = getString(R.string.update_io_net_exception);
        } else if(code == UpdateThread.ERROR_CARD_IO_EXCEPTION) {
            Message = getString(R.string.update_io_card_exception);
        }

        NotificationCompat.Builder nb = new NotificationCompat.Builder(getBaseContext(), "ru.talmefen.notifications.service4");
        nb.setContentTitle(getString(R.string.update_error_title));
        nb.setSmallIcon(R.drawable.ic_update);
        nb.setContentText(Message);
        NotificationManager nManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(NOTIFICATION_ERROR_ID, nb.build());
        nManager.cancel(NOTIFICATION_ID);
        stopSelf();
    }

    @Override
    public void onProgress(int progress) {

        NotificationCompat.Builder nb = new NotificationCompat.Builder(getBaseContext(), "ru.talmefen.notifications.service4");
        nb.setSmallIcon(R.drawable.ic_update);
        nb.setContentTitle(getString(R.string.update_notification_title));
        nb.setProgress(100, progress, false);
        NotificationManager nManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(NOTIFICATION_ID, nb.build());
    }

    @Override
    public void onUpdate() {

        // имя apk-файла для апдейта берется из предпоследней части имени пакета
        String[] p = getPackageName().split("\\.");
        // Must match UpdateThread's name rule so the same file is opened: for package
        // ru.talmefen.tadriver.nonmarket the second-to-last part is tadriver, which maps to
        // ta_driver, while a package ending in foo.x gives foo.
        String appName = p.length > 0 && !p[p.length - 2].equals("tadriver") ? p[p.length - 2] : "ta_driver";
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri u;
        File folder = getExternalFilesDir(null);
        File fl = new File(folder, appName + ".apk");
        if (Build.VERSION.SDK_INT < 24) {
            u = Uri.fromFile(fl);
        } else {
            u = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".talmefen.update.provider", fl);
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        myIntent.setDataAndType(u, "application/vnd.android.package-archive");
        startActivity(myIntent);
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        stopSelf();
    }

    UpdateThread updateThread;
}
