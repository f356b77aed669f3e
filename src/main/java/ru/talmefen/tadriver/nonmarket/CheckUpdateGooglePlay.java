/*
 * Wraps the Play Core in-app update API. checkForUpdates queries asynchronously, keeps the
 * returned AppUpdateInfo and maps it to an UpdateStatus; requestUpdate needs that stored info and
 * otherwise does nothing. Priority 5 selects an immediate update and HIGH, while any other
 * priority selects a flexible update and LOW. Flexible downloads report completion through
 * updatedListener, after which completeUpdate installs them.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

class CheckUpdateGooglePlay {
    private final CheckUpdatesCallback callback;
    private final AppUpdateManager appUpdateManager;
    private AppUpdateInfo updateInfo;
    /**
     * Registered only for flexible flows. It is removed after DOWNLOADED, FAILED or CANCELED, so
     * each registration reports the download once.
     */
    private final InstallStateUpdatedListener updatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(@NonNull InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                callback.onUpdateDownloaded();
                // After the update is downloaded, unregister the listener.
                appUpdateManager.unregisterListener(updatedListener);
            } else if (state.installStatus() == InstallStatus.FAILED ||
                    state.installStatus() == InstallStatus.CANCELED)
                appUpdateManager.unregisterListener(updatedListener);
        }
    };

    CheckUpdateGooglePlay(Context context, CheckUpdatesCallback callback) {
        appUpdateManager = AppUpdateManagerFactory.create(context);
        this.callback = callback;
    }

    /**
     * An update that is already downloaded takes precedence. Otherwise an update counts only if
     * the type chosen by its priority is allowed, so priority 5 with only flexible allowed gives
     * NONE. Only a success listener is attached, so a failed query produces no callback.
     */
    void checkForUpdates() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            updateInfo = appUpdateInfo;
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED)
                callback.onCheckResult(UpdateStatus.DOWNLOADED);
            else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(appUpdateInfo.updatePriority() == 5 ?
                            AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE)) {
                if (appUpdateInfo.updatePriority() == 5)
                    callback.onCheckResult(UpdateStatus.HIGH);
                else callback.onCheckResult(UpdateStatus.LOW);
            } else callback.onCheckResult(UpdateStatus.NONE);
        });
    }

    void requestUpdate(Activity activity, int requestCode) {
        // Without a prior successful check there is nothing to start.
        if (updateInfo == null) return;
        int updateType = updateInfo.updatePriority() == 5 ? AppUpdateType.IMMEDIATE :
                AppUpdateType.FLEXIBLE;
        // Registered before the flow starts, and removed below if starting throws.
        if (updateType == AppUpdateType.FLEXIBLE)
            appUpdateManager.registerListener(updatedListener);
        try {
            appUpdateManager.startUpdateFlowForResult(updateInfo, updateType, activity,
                    requestCode);
        } catch (IntentSender.SendIntentException e) {
            appUpdateManager.unregisterListener(updatedListener);
            e.printStackTrace();
        }
    }

    /**
     * Installs a flexible update that has reached DOWNLOADED; Play Core restarts the app to do so.
     */
    void completeUpdate() {
        appUpdateManager.completeUpdate();
    }

    /**
     * NONE means nothing to do, LOW and HIGH mean available as a flexible or an immediate update,
     * and DOWNLOADED means ready for completeUpdate.
     */
    enum UpdateStatus {
        NONE, LOW, HIGH, DOWNLOADED
    }

    interface CheckUpdatesCallback {
        void onCheckResult(UpdateStatus status);

        void onUpdateDownloaded();
    }
}
