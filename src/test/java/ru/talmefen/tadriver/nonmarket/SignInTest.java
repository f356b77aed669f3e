/*
 * Exercises the login screen against a DispatchServer on localhost. Before each test the app is
 * launched and the user agreement dialog is accepted. signIn types the login, password and one
 * address, then taps the button; it is static so SignedIn's setup reuses it. One test checks that
 * program_on is sent once and that the screen signs in again after an activity restart. The other
 * checks the server's wrong-password text and the connection-error text when nothing listens at
 * the address.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import ru.talmefen.stub.DispatchServer;

/** The login screen against the stand-in dispatch server; a driver's sign-in (handshake, XOR stream, ready) starts every SignedIn test. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    DispatchServer server;
    Host host;
    MainMaterialActivity act;

    @Before
    public void start() throws Exception {
        server = Host.server();
        host = new Host();
        act = host.launch().get();
        // the user agreement, accepted once
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The agreement's answer goes through the main looper, so it is pumped before any field is
        // typed into.
        host.pump();
    }

    @After
    public void stop() {
        host.end();
        server.stop();
    }

    /**
     * Only the ip1Str field gets an address. The tap and one pump start the sign-in, which
     * finishes asynchronously, so callers then wait on mainScreen or the status text.
     */
    static void signIn(Host host, MainMaterialActivity act, String login, String password, int port) {
        ((TextView) act.findViewById(R.id.Login)).setText(login);
        ((TextView) act.findViewById(R.id.Password)).setText(password);
        ((TextView) act.findViewById(R.id.ip1Str)).setText("127.0.0.1:" + port);
        act.findViewById(R.id.loginButton).performClick();
        host.pump();
    }

    @Test
    public void signInSendsProgramOnOnceAndAfterARestartTheSameSignInOpensTheMainScreenAgain() throws Exception {
        signIn(host, act, "driver1", "secret1", server.port()); // "save password" off
        assertTrue(StartAndLoginTest.mainScreen(host, act));
        assertTrue(host.received(server, "program_on", 5_000) != null);
        // A wait whose condition is never true just passes one second, giving any second
        // program_on time to arrive.
        host.await(() -> false, 1_000);
        List<String> on;
        // The server appends to received from its own thread, so the list is locked while it is
        // filtered.
        synchronized (server.received) {
            on = server.received.stream().filter(c -> c.startsWith("driver1> program_on ")).collect(Collectors.toList());
        }
        assertEquals(on.toString(), 1, on.size()); // once, stamped with the server's time (the stand-in's clock)
        // Field 2 of the line is the first word after program_on, in seconds; it must be within 10
        // of the test's clock.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(on.get(0).split(" ")[2]), 10);
        act.restartActivity(""); // as a change of theme, font or language does: the login screen again
        // restartActivity starts a new MainMaterialActivity. The test takes that intent, tears
        // down the old activity, and builds the new one into host.activity so the host keeps
        // tracking the live activity.
        Intent restart = shadowOf(act).getNextStartedActivity();
        host.activity.pause().stop().destroy();
        act = (host.activity = Robolectric.buildActivity(MainMaterialActivity.class, restart).setup()).get();
        host.pump();
        // With save password off, the restarted activity shows the login screen instead of signing
        // in by itself.
        assertTrue(act.findViewById(R.id.loginButton).isShown());
        signIn(host, act, "driver1", "secret1", server.port());
        assertTrue(StartAndLoginTest.mainScreen(host, act));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndALaterTryWhereNoServerListensTellsOfNoConnection() throws Exception {
        signIn(host, act, "driver1", "wrong", server.port());
        TextView status = act.findViewById(R.id.LoginStatus);
        assertTrue(host.await(() -> status.getText().toString().contains("Неверный"), 20_000));
        // A rejected password leaves mainFragment null, so the main screen never opened.
        assertEquals(null, act.mainFragment);
        int nobody;
        // A port taken and released at once has no listener for the second try.
        try (ServerSocket s = new ServerSocket(0)) {
            nobody = s.getLocalPort();
        }
        signIn(host, act, "driver1", "secret1", nobody);
        assertTrue(host.await(() -> status.getText().toString().equals(act.getString(R.string.connection_error)), 20_000));
    }
}
