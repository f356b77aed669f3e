/*
 * Creates a SyncAuthenticator in onCreate and returns its getIBinder() result to every client that
 * binds.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncAuthenticatorService extends Service {
    private SyncAuthenticator s_Authenticator;
    @Override
    public void onCreate() {
        s_Authenticator = new SyncAuthenticator(this);
        super.onCreate();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return s_Authenticator.getIBinder();
    }
}
