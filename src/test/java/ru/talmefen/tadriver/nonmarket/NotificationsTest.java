/*
 * Covers push handling by the Firebase messaging service, new-order alerts by notification mode,
 * and the toolbar's blinking warnings. startServer runs before the sign-in and lets the service
 * receive the token and stores a low-balance threshold. Later, the tests feed pushes straight into
 * the service, offer or cancel orders on the stub server, and read Robolectric's notification
 * manager and toast shadows. The helper nextActivity drains queued activity starts, skipping the
 * main activity.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.talmefen.stub.DispatchServer;

/** Push messages, the new-order notification by mode and the toolbar's warnings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends SignedIn {
    /**
     * The token contains characters such as ':', '/', '+' and '=' that URL encoding changes, which
     * is why the stored value is decoded before comparing.
     */
    static final String TOKEN = "cX1:APA91b-xy_Z/1+2=";
    MyFirebaseMessagingService firebase;

    /** Before the sign-in: Firebase has issued the token; the low-balance warning is set above the balance. */
    @Override
    DispatchServer startServer() throws Exception {
        firebase = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        firebase.onNewToken(TOKEN);
        // The threshold of 2000 lies above the driver's balance of 1500, so the warning appears
        // right after the sign-in.
        firebase.getSharedPreferences("TADRIVER", 0).edit().putString(MainMaterialActivity.NOTIFY_LOW_BALANCE_THRESHOLD, "2000").commit();
        return super.startServer();
    }

    NotificationManager nm() {
        return (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushTokenReachesTheServerAndAChatPushIsNotifiedOnce() throws Exception {
        assertTrue(await(() -> server.driver("driver1").fcmToken != null, 5_000));
        assertEquals(TOKEN, URLDecoder.decode(server.driver("driver1").fcmToken, "UTF-8"));

        RemoteMessage push = new RemoteMessage.Builder("driver1@fcm").addData("msg",
                "{\"id\":\"777\",\"operator_title\":\"Диспетчер\",\"msg\":\"Вас ждут у подъезда\"}").build();
        firebase.onMessageReceived(push);
        // The same push arrives twice, yet only one notification and one unread id result.
        firebase.onMessageReceived(push); // delivered twice
        // Chat pushes are posted under notification id 2.
        Notification n = shadowOf(nm()).getNotification(2);
        assertEquals("Диспетчер", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Вас ждут у подъезда", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Chat", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("showFragment"));
        assertEquals(List.of(777L), CommonFunctions.loadUnreadIds(act.sPref));
    }

    /** The dispatcher offers an order; returns its id. */
    long offer(int mode, String address) {
        // The mode is written to the same preference the settings screen uses.
        act.sPref.edit().putInt(MainMaterialActivity.NOTIFICATION_MODE, mode).commit(); // as the settings screen stores it
        return server.offerOrder(1, 1, 55.76, 37.62, address);
    }

    Intent nextActivity() {
        // Drains the started-activity queue, skipping intents for the main activity, and returns
        // the first other intent, or null; the first call in a test clears older intents.
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            if (!i.getComponent().getClassName().equals(MainMaterialActivity.class.getName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void newOrderIsNotifiedOrSoundedByTheModeAndTheNotificationGoesWithTheOrder() throws Exception {
        AtomicInteger sounds = Host.countSounds();
        nextActivity();
        long a = offer(MainMaterialActivity.NOTIFICATION_MODE_NOTIFY, "Тверская, 1");
        // Order notifications are tagged "order" and use the order id, cast to int, as their id.
        assertTrue(await(() -> shadowOf(nm()).getNotification("order", (int) a) != null, 5_000));
        Notification n = shadowOf(nm()).getNotification("order", (int) a);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Тверская, 1"));
        assertEquals(a, shadowOf(n.contentIntent).getSavedIntent().getLongExtra("OrderId", 0));
        // In notify mode one sound plays along with the notification.
        assertEquals(1, sounds.get());
        server.setOrderStatus(a, 5); // the client cancels
        assertTrue(await(() -> shadowOf(nm()).getNotification("order", (int) a) == null, 5_000));

        long c = offer(MainMaterialActivity.NOTIFICATION_MODE_SOUND, "Остоженка, 3");
        assertTrue(await(() -> sounds.get() == 2, 5_000));
        // In sound mode only a second sound plays: no activity is started and no notification is
        // posted.
        assertNull(nextActivity());
        assertNull(shadowOf(nm()).getNotification("order", (int) c));
    }

    @Test
    public void toolbarBlinksForLowBalanceAndUnreadMessages() throws Exception {
        View balance = act.findViewById(R.id.vBalanceNotify), icon = act.findViewById(R.id.ivBalanceNotify);
        assertTrue(await(balance::isShown, 5_000));
        // The toast shows the balance of 1500 formatted into the low-balance text.
        assertEquals(act.getString(R.string.low_balance_desc, 1500f), ShadowToast.getTextOfLatestToast());
        int before = icon.getVisibility();
        // Blinking is detected as a change in the icon's visibility within a second and a half.
        assertTrue(await(() -> icon.getVisibility() != before, 1_500)); // blinking

        View messages = act.findViewById(R.id.vNewMessageContainer);
        server.sendDispatcherMessage("driver1", "Проверка");
        assertTrue(await(messages::isShown, 5_000));
        View envelope = act.findViewById(R.id.ivNewMessage);
        int shown = envelope.getVisibility();
        assertTrue(await(() -> envelope.getVisibility() != shown, 1_500));
    }
}
