package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        host.pump();
    }

    @After
    public void stop() {
        host.end();
        server.stop();
    }

    static void signIn(Host host, MainMaterialActivity act, String login, String password, int port) {
        ((TextView) act.findViewById(R.id.Login)).setText(login);
        ((TextView) act.findViewById(R.id.Password)).setText(password);
        ((TextView) act.findViewById(R.id.ip1Str)).setText("127.0.0.1:" + port);
        act.findViewById(R.id.loginButton).performClick();
        host.pump();
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        signIn(host, act, "driver1", "wrong", server.port());
        TextView status = act.findViewById(R.id.LoginStatus);
        assertTrue(host.await(() -> status.getText().toString().contains("Неверный"), 20_000));
        assertEquals(null, act.mainFragment);
    }
}
