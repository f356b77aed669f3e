/*
 * Checks that a saved sign-in with two addresses recovers when the first address accepts one
 * connection, reads its first line and then stops listening, and that the app becomes ready on the
 * second. A background thread plays the first address and keeps the line it heard. The test then
 * checks that line's shape, and that the heartbeat indicator flashes the offline colour and goes
 * back to transparent.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import ru.talmefen.stub.DispatchServer;

/** The saved sign-in's first address drops the connection and goes away; the second serves, and its hb shows. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    /**
     * Any background that is not a plain ColorDrawable reads as 1, which is not Color.TRANSPARENT
     * (0), so such a background never passes the final wait.
     */
    static int color(View v) {
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 1;
    }

    @Test
    public void droppedConnectionIsRetriedThenTheSecondAddressServes() throws Exception {
        DispatchServer server = Host.server();
        // Port 0 lets the system pick a free port, read back with getLocalPort for the saved
        // address ip0.
        ServerSocket first = new ServerSocket(0);
        StringBuilder heard = new StringBuilder();
        new Thread(() -> {
            // The accepted socket is closed by try-with-resources right after one line is read, so
            // the app sees its connection drop.
            try (Socket s = first.accept()) {
                heard.append(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                first.close(); // drops the socket, then nothing listens there
            } catch (IOException ignored) {
            }
        }).start();
        Host host = new Host();
        // The login button is never tapped, so readiness must come from these saved values alone:
        // ip0 is the listener that drops the connection, and ip1 is the real server.
        host.app.getSharedPreferences("TADRIVER", 0).edit().putString("login", "driver1").putString("password", "secret1")
                .putString("save_password", "1").putBoolean("login_successful", true)
                .putString("ip0", "127.0.0.1:" + first.getLocalPort()).putString("ip1", "127.0.0.1:" + server.port()).commit();
        MainMaterialActivity act = host.launch().get();
        try {
            // The 30-second limit leaves room for the failed attempt on ip0 before the retry
            // reaches ip1.
            assertTrue(host.await(() -> host.service.get().isReady(), 30_000));
            // The heard text is the failure message, so a mismatch shows what the first address
            // actually got.
            assertTrue(heard.toString(), heard.toString().matches("\\d+ hello 661 .*"));
            View hb = act.findViewById(R.id.hbIndicator);
            int flash = ContextCompat.getColor(act, R.color.offline_night);
            // The indicator must first take the offline_night colour, then within two more seconds
            // clear to transparent.
            assertTrue(host.await(() -> color(hb) == flash, 8_000));
            assertTrue(host.await(() -> color(hb) == Color.TRANSPARENT, 2_000));
        } finally {
            host.end();
            server.stop();
        }
    }
}
