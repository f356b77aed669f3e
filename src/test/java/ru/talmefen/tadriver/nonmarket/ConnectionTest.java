package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import ru.talmefen.stub.DispatchServer;

/** The server connection of a signed-in driver: bye and reconnect, server time, stored commands, the XOR stream. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends SignedIn {
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The text of the service's foreground ("online") notification. */
    String foreground() {
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void helloSetsTheServerTimeAndTheMonotonicClockKeepsItAcrossAByeAndReconnect() throws Exception {
        assertEquals(0, service().getTimestampWithTimeCorrection() - now(), 2);
        assertEquals("Online", foreground());
        await(() -> false, 1_500); // the time control's first ticks (it ignores a monotonic clock under 1 s)
        // the monotonic clock runs two hours ahead of the device's clock (as if that were set back)
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(2));
        assertTrue(await(() -> service().getTimestampWithTimeCorrection() - now() > 7190, 5_000));

        int port = server.port();
        server.stop(); // says bye
        assertTrue(await(() -> foreground().equals(act.getString(R.string.no_server_connection)), 5_000));
        server = new DispatchServer("stubs/server/seed.json");
        server.httpsPort = server.httpPort = -1;
        server.start(port);
        assertTrue(await(() -> service().isReady(), 20_000)); // reconnected by itself
        assertEquals("Online", foreground());
        assertEquals(0, service().getTimestampWithTimeCorrection() - now(), 2); // the server's time again
    }

    @Test
    public void foregroundNotificationShowsTheOrdersAndWhileOfflineReconnects() throws Exception {
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        TalmefenService online = service();
        menu(MainMenuAction.MY_MESSAGES);
        host.activity.newIntent(shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent()); // tapped
        assertTrue(await(() -> shown(Chat_Fragment.class) == null && shown(OrdersList_Fragment.class) != null, 5_000));
        server.stop(); // says bye
        assertTrue(await(() -> foreground().equals(act.getString(R.string.no_server_connection)), 5_000));
        assertSame(online, service());
        host.activity.newIntent(shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent());
        assertTrue(await(() -> service() != online, 5_000)); // the service started anew
    }

    @Test
    public void commandStoredOfflineIsReplayedOnSignInAndTheAckRemovesItButAnotherLoginDropsIt() throws Exception {
        DBAdapter db = new DBAdapter(act);
        assertTrue(await(() -> db.get_commands().isEmpty(), 5_000)); // program_on, acked
        click(act.findViewById(R.id.bLogout));
        host.pump();
        List<DBAdapter.SavedCommand> stored = db.get_commands();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).commandWithParams.startsWith("program_off "));
        assertNull(host.received(server, "program_off", 300));

        SignInTest.signIn(host, act, "driver1", "secret1", server.port());
        assertEquals("driver1> " + stored.get(0).commandWithParams, host.received(server, "program_off", 20_000));
        assertTrue(await(() -> db.get_commands().isEmpty(), 5_000));

        click(act.findViewById(R.id.bLogout)); // the next driver signs in on this phone
        host.pump();
        assertEquals(1, db.get_commands().size());
        SignInTest.signIn(host, act, "сидоров", "secret2", server.port());
        assertTrue(await(() -> List.copyOf(server.received).stream().anyMatch(r -> r.startsWith("сидоров> program_on")), 20_000));
        assertTrue(List.copyOf(server.received).stream().noneMatch(r -> r.startsWith("сидоров> program_off")));
        assertTrue(db.get_commands().isEmpty());
    }

    @Test
    public void chatTextCrossesTheXorStreamBothWays() throws Exception {
        String in = "Ответ: «ёлка» №5 & 50% + 1 = 2?";
        server.sendDispatcherMessage("driver1", in);
        assertTrue(await(() -> screen().contains(in), 5_000)); // the mini chat

        String out = "Еду 🚕, буду через 5 мин & 100% + ещё";
        ((TextView) act.findViewById(R.id.etMessage)).setText(out);
        click(act.findViewById(R.id.bSend));
        assertTrue(await(() -> {
            synchronized (server) {
                List<Map<String, Object>> chat = server.driver("driver1").chat;
                return out.equals(chat.get(chat.size() - 1).get("msg"));
            }
        }, 5_000));
    }
}
