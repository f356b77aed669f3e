/*
 * Opens ServiceDialogActivity types over a signed-in main screen set up by SignedIn. Server lines
 * or app calls (showServiceDialog, CheckUpdateListener, onNewVersion) start the activity.
 * serviceDialog finds the started intent and builds the activity, and a second dialog for the same
 * activity is delivered by calling onNewIntent by hand. Each test answers through the dialog's
 * buttons or fields, then checks what reached the server, what went into preferences, or which
 * intent was started next.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.LongSupplier;

/** The dialogs ServiceDialogActivity shows over any screen, by type: from the server's words and from the app. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDialogsTest extends SignedIn {
    /**
     * Server line arguments are URL-encoded in UTF-8, so the same helper builds incoming lines and
     * the expected sent text.
     */
    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private AlertDialog shown() {
        return (AlertDialog) dialog();
    }

    /**
     * Each call takes the next started-activity intent off the shadow's queue, so it returns null
     * once the queue is empty.
     */
    private Intent started() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void dispatchersTextsOpenTheMessageDialogOneAfterAnother() throws Exception {
        server.sendToDriver("driver1", "err_msg " + enc("Смена закончилась"));
        ServiceDialogActivity texts = serviceDialog(ServiceDialogActivity.TYPE_MESSAGE);
        server.sendToDriver("driver1", "goto_msg " + enc("Новые правила работы") + " " + enc("https://rules.example/driver"));
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; intents of other types
        // taken on the way are dropped.
        assertTrue(await(() -> (next[0] = started()) != null && next[0].getIntExtra("Type", 0) == ServiceDialogActivity.TYPE_MESSAGE, 5_000));
        texts.onNewIntent(next[0]); // the dialog on top gets it (singleTop)
        assertTrue(dialogText().contains("Смена закончилась"));
        // The earlier text shows first; dismissing it with the negative button brings up the
        // queued one, whose positive button opens its link and finishes the activity.
        click(shown().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(dialogText().contains("Новые правила работы"));
        click(shown().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(texts.isFinishing());
        Intent page = started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://rules.example/driver", page.getDataString());
    }

    @Test
    public void dispatchersMessageAwayFromTheMainScreenIsReadAndAnsweredInTheDialog() throws Exception {
        // With the main activity paused, the dispatcher's message has to open the dialog rather
        // than the main screen.
        host.activity.pause(); // the driver is in another app
        host.pump();
        long id = server.sendDispatcherMessage("driver1", "Подъедьте к терминалу B");
        ServiceDialogActivity message = serviceDialog(ServiceDialogActivity.TYPE_MESSAGE);
        assertTrue(dialogText().contains("Подъедьте к терминалу B"));
        ((TextView) shown().findViewById(R.id.etMessage)).setText("Еду");
        // The read report carries the message id and comes before any reply is sent.
        assertEquals("driver1> message_read " + id, host.received(server, "message_read", 5_000));
        click(shown().findViewById(R.id.bSend));
        assertTrue(await(message::isFinishing, 5_000)); // on the server's ack
        // A timeout of 0 only looks at what has already arrived.
        assertTrue(host.received(server, "send_message", 0).endsWith(" " + enc("Еду")));
        // back on the main screen the server's count agrees: the two older messages are still unread
        LongSupplier asks = () -> List.copyOf(server.received).stream().filter(r -> r.endsWith("> get_new_msgs")).count();
        long asked = asks.getAsLong();
        host.activity.resume();
        assertTrue(await(() -> asks.getAsLong() > asked, 5_000));
        // The extra half second gives the get_new_msgs answer time to reach the drawer adapter
        // before the unread count is read.
        await(() -> false, 500);
        assertEquals(2, ((DrawerMenuAdapter) ((ListView) act.findViewById(R.id.lvMainMenu)).getAdapter()).getUnreadCount());
    }

    @Test
    public void sberbankAnnounceAsksForAnInvoiceAndOpensIt() throws Exception {
        server.sendToDriver("driver1", "sberbank_announce " + enc("ООО «Такси Центр», р/с 40702810000000000001"));
        ServiceDialogActivity pay = serviceDialog(ServiceDialogActivity.TYPE_SBERBANK);
        assertTrue(dialogText().contains("ООО «Такси Центр», р/с 40702810000000000001"));
        ((TextView) shown().findViewById(R.id.summText)).setText("500");
        click(shown().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(await(pay::isFinishing, 5_000));
        // The typed sum 500 is sent followed by two zeros.
        assertTrue(server.received.contains("driver1> create_payment_invoice 500 0 0"));
        assertTrue(started().getDataString().startsWith("http://127.0.0.1:" + server.port() + "/pay?inv="));
    }

    @Test
    public void anInvoiceAnsweredAfterTheCancelLeavesTheNextDialogOpen() throws Exception {
        server.sendToDriver("driver1", "sberbank_announce " + enc("ООО «Такси Центр», р/с 40702810000000000001"));
        ServiceDialogActivity pay = serviceDialog(ServiceDialogActivity.TYPE_SBERBANK);
        server.sendToDriver("driver1", "err_msg " + enc("Смена закончилась"));
        Intent[] next = new Intent[1];
        assertTrue(await(() -> (next[0] = started()) != null && next[0].getIntExtra("Type", 0) == ServiceDialogActivity.TYPE_MESSAGE, 5_000));
        pay.onNewIntent(next[0]);
        ((TextView) shown().findViewById(R.id.summText)).setText("500");
        // Both taps happen while the server's monitor is held, so the cancel is handled before the
        // invoice answer arrives; the queued message must still be showing a second after that.
        synchronized (server) { // the invoice comes after the cancel
            click(shown().getButton(DialogInterface.BUTTON_POSITIVE));
            click(shown().getButton(DialogInterface.BUTTON_NEGATIVE));
        }
        assertNotNull(host.received(server, "create_payment_invoice", 5_000));
        await(() -> false, 1_000);
        assertTrue(dialogText().contains("Смена закончилась"));
    }

    @Test
    public void overlayPermissionIsAskedAfterSignIn() throws Exception {
        serviceDialog(ServiceDialogActivity.TYPE_OVERLAY_PERMISSION); // the main screen's check once ready
        click(shown().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().getAction());
        // Calling showServiceDialog with 23 opens the same overlay dialog again; its negative
        // answer stores false under ASK_PERMISSION, so the app stops asking.
        CommonFunctions.showServiceDialog(act, "driver1", "secret1", CommonFunctions.LoadIPFromSPrefs(act.sPref), 23, null);
        serviceDialog(ServiceDialogActivity.TYPE_OVERLAY_PERMISSION);
        click(shown().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(act.sPref.getBoolean(ExternalTaxometer.ASK_PERMISSION, true));
    }

    @Test
    public void newVersionFoundStartsTheUpdate() throws Exception {
        new CommonFunctions.CheckUpdateListener(act, "driver1", "secret1", CommonFunctions.LoadIPFromSPrefs(act.sPref))
                .onNewVersion("700");
        serviceDialog(ServiceDialogActivity.TYPE_NEW_VERSION);
        assertTrue(dialogText().contains("Доступна новая версия 700"));
        click(shown().getButton(DialogInterface.BUTTON_POSITIVE));
        host.pump();
        // After the positive tap and a pump, the first service started besides the app's own is
        // UpdateService.
        assertEquals(UpdateService.class.getName(), host.otherServices.get(0).getComponent().getClassName());
    }

    @Test
    public void clientsAppIsSharedByQrCodeAndMessage() throws Exception {
        Bundle order = new Bundle(); // as the current order's share button puts it
        order.putInt("clientsapp_share_allow_qrcode", 1);
        order.putInt("clientsapp_share_allow_messages", 1);
        order.putLong("order_id", 101);
        order.putString("phone", "+79161234567");
        order.putString("clientsapp_share_text", "Следите за такси в приложении:");
        order.putString("clientsapp_share_link", "https://app.example/t/101");
        // Code 31 with the order bundle opens the share dialog, which saves the order id and draws
        // a QR bitmap.
        CommonFunctions.showServiceDialog(act, "driver1", "secret1", CommonFunctions.LoadIPFromSPrefs(act.sPref), 31, order);
        serviceDialog(ServiceDialogActivity.TYPE_CLIENTSAPP_SHARE);
        assertEquals(101, act.sPref.getLong("last_app_share_order_id", 0));
        assertNotNull(((BitmapDrawable) ((ImageView) shown().findViewById(R.id.clientsapp_share_qrcode)).getDrawable()).getBitmap());
        click(shown().findViewById(R.id.ic_sms));
        Intent sms = started();
        // The phone is URL-encoded in the smsto URI, and the body is the share text and link
        // joined by one space.
        assertEquals("smsto:" + enc("+79161234567"), sms.getDataString());
        assertEquals("Следите за такси в приложении: https://app.example/t/101", sms.getStringExtra("sms_body"));
    }
}
