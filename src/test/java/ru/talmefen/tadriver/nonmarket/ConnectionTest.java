package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import ru.talmefen.stub.DispatchServer;

/** The server connection of a signed-in driver: bye and reconnect as the notification and the toolbar show them, server time, stored commands. */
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
    public void notificationAndToolbarShowTheByeAndTheServerTimeHoldsAcrossTheReconnect() throws Exception {
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, service().getTimestampWithTimeCorrection() - now(), 2);
        assertEquals("Online", foreground());
        menu(MainMenuAction.MY_MESSAGES);
        host.activity.newIntent(shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent()); // tapped
        assertTrue(await(() -> shown(Chat_Fragment.class) == null && shown(OrdersList_Fragment.class) != null, 5_000));
        await(() -> false, 1_500); // the time control's first ticks (it ignores a monotonic clock under 1 s)
        // the monotonic clock runs two hours ahead of the device's clock (as if that were set back)
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(2));
        assertTrue(await(() -> service().getTimestampWithTimeCorrection() - now() > 7190, 5_000));

        int port = server.port();
        server.stop(); // says bye
        String offline = act.getString(R.string.no_server_connection);
        TextView status = act.findViewById(R.id.ConnectionStatusText);
        assertTrue(await(() -> foreground().equals(offline) && status.getText().toString().equals(offline + "\ndriver1"), 10_000));
        assertEquals(ContextCompat.getColor(act, R.color.offline_night), ReconnectTest.color(act.findViewById(R.id.head_view)));
        // a tap on the notification now would start the service anew
        assertTrue(shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getBooleanExtra("reconnect", false));
        server = Host.server(new DispatchServer("stubs/server/seed.json"), port);
        assertTrue(await(() -> service().isReady(), 20_000)); // reconnected by itself
        assertEquals("Online", foreground());
        assertEquals(0, service().getTimestampWithTimeCorrection() - now(), 2); // the server's time again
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

}
