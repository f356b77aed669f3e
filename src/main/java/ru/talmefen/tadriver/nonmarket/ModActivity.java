/*
 * In onCreate, reads the "fontScale" preference as a percentage, applies it to the base context's
 * configuration and scaled density, and installs a CustomExceptionHandler if one is not already
 * set. In onResume, restarts the activity through CommonFunctions if the stored percentage has
 * changed since onCreate, then refreshes the screen size fields.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Base activity that applies the saved font scale and implements every TalmefenService callback as
 * a no-op, so subclasses override only the ones they need.
 */
public class ModActivity extends CallerActivity implements
        TalmefenService.TalmefenServiceCallbacks, ActivityCompat.OnRequestPermissionsResultCallback {

    SharedPreferences sPref;
    ServiceConnection sConn;
    Intent serviceIntent;

    /**
     * Passed to CommonFunctions.restartActivity, together with inKioskMode and the stored IPs,
     * when a font change forces a restart.
     */
    String Login, Password;
    int selected_schema;

    int screenHeight, screenWidth;

    boolean canCallAlarm = true;
    boolean inKioskMode = false;

    TalmefenService talmefenService = null;

    /**
     * Percentage applied in onCreate, kept so onResume can tell whether the preference changed
     * while the activity was in the background.
     */
    int fontScaleOnCreate = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sPref = getSharedPreferences("TADRIVER", MODE_PRIVATE);

        // The instanceof check keeps each new activity from installing yet another handler once
        // one is in place.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }

        super.onCreate(savedInstanceState);

        fontScaleOnCreate = sPref.getInt("fontScale", 100);
        // For example, 120 gives a fontScale of 1.2, and scaledDensity becomes 1.2 times density,
        // so sp-sized text grows by 20%.
        float fontScale = fontScaleOnCreate * 1.0f / 100;
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = fontScale;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The comparison is against the value read in onCreate. A change made on another screen is
        // picked up here when this activity returns to the foreground.
        if (sPref.getInt("fontScale", 100) != fontScaleOnCreate) {
            ArrayList<String> ips = CommonFunctions.LoadIPFromSPrefs(sPref);
            CommonFunctions.restartActivity(this, Login, Password, inKioskMode, ips);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Read again on every resume, so the values follow changes such as rotation.
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    @Override
    public void onServerMessage(int msgCode, Object data) {

    }

    @Override
    public void onWorkingStatusChanged(WorkingStatus status) {

    }

    @Override
    public void onGPSStatusChanged(boolean enabled, boolean available) {

    }

    @Override
    public void onDistanceUpdate(float filteredDistance, Location location, int bearing, String time) {

    }

    @Override
    public void onDistanceError(int code, String message) {

    }

    @Override
    public void onOrderChanged(Order order) {

    }

    @Override
    public void onWaitingForReceipt() {

    }

    @Override
    public void onStopWaitingForReceipt() {

    }

    @Override
    public void onReceipt(String receipt) {

    }

    @Override
    public void onUnreadMessagesChanged(int count) {

    }

    @Override
    public void onNewOrderDialogWillBeShown() {

    }

    @Override
    public void onOrderStatusChange(int newStatus) {

    }

    @Override
    public void onIdleWaitingThreshold(int sec) {

    }

    @Override
    public void onUpdateAvailable(String version) {

    }

    @Override
    public void onCarsListChanged(long last_access) {

    }

    @Override
    public void onCurrentOrderChanged(Order order) {

    }

    @Override
    public void onServerStatusChanged(TalmefenService.ServiceConnectionStatus status) {

    }

    @Override
    public void onOrdersListChanged() {

    }
}
