/*
 * Launches the app as a kiosk launcher would, with inKioskMode in the intent, and checks that each
 * way out broadcasts the DISABLE action to a kiosk receiver registered in the package manager. The
 * path runs through a dispatcher message shown while the activity is paused and a second message
 * opened from its notification. It then goes through the exit dialog and a fresh launch on the
 * login screen, whose kiosk exit button broadcasts again.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

/** The app started by a kiosk launcher (inKioskMode): its ways out tell the kiosk app to let the device go. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest extends SignedIn {
    /**
     * The action the kiosk receiver is registered for below, and the filter disables() applies to
     * the app's broadcasts.
     */
    static final String DISABLE = "ru.talmefen.kioskmode.DISABLE";

    /**
     * Replaces the signed-in setup's launch so that the activity starts with the kiosk extra.
     * host.activity is set so that Host.end ends this activity.
     */
    @Override
    ActivityController<MainMaterialActivity> launch() {
        host.activity = Robolectric.buildActivity(MainMaterialActivity.class,
                new Intent(host.app, MainMaterialActivity.class).putExtra("inKioskMode", true)).setup();
        host.pump();
        return host.activity;
    }

    /**
     * Returns every DISABLE broadcast the app has sent so far, in order, so that its size counts
     * the ways out taken.
     */
    List<Intent> disables() {
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> DISABLE.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void exitDialogAfterTheChatNotificationsTapAndTheLoginScreenDisableTheKiosk() throws Exception {
        // The receiver component that the first broadcast is expected to name.
        ComponentName kiosk = new ComponentName("ru.talmefen.kioskmode", "ru.talmefen.kioskmode.DisableReceiver");
        shadowOf(host.app.getPackageManager()).addReceiverIfNotPresent(kiosk); // the kiosk app, installed
        shadowOf(host.app.getPackageManager()).addIntentFilterForReceiver(kiosk, new IntentFilter(DISABLE));
        host.activity.pause(); // the driver is in another app
        host.pump();
        server.sendDispatcherMessage("driver1", "Зайдите в диспетчерскую");
        serviceDialog(ServiceDialogActivity.TYPE_MESSAGE); // shown over the other app, it binds the service
        // Dismisses the first message with the dialog's negative button.
        click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        server.sendDispatcherMessage("driver1", "И возьмите путевой лист");
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 holds the chat message. Waiting on its text makes sure it shows the
        // second message, not the first.
        assertTrue(await(() -> "И возьмите путевой лист".equals(String.valueOf(
                shadowOf(nm).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT))), 5_000));
        // Resumes the activity and delivers the intent saved in the notification's content
        // PendingIntent, as a tap on the notification would.
        host.activity.resume().newIntent(shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent());
        host.pump();
        click(act.findViewById(R.id.bExit));
        AlertDialog exit = (AlertDialog) dialog();
        // The exit dialog's neutral button offers to restart the connection; the positive button
        // is the way out.
        assertEquals(act.getString(R.string.restart_connection), exit.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(exit.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(act.isFinishing());
        // The first DISABLE broadcast is addressed to the kiosk receiver.
        assertEquals(kiosk, disables().get(0).getComponent());

        act = launch().get(); // started again by the kiosk launcher: the login screen
        click(act.findViewById(R.id.bExitKioskMode));
        // The login screen's kiosk exit button sends the second broadcast.
        assertEquals(2, disables().size());
        assertTrue(act.isFinishing());
    }
}
