package ru.talmefen.tadriver.nonmarket;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import ru.talmefen.stub.DispatchServer;

/**
 * Starts the app in its host, Robolectric, as the system would: the stand-in dispatch server from
 * stubs/ (unless -Dserver=host:port names one), then MainMaterialActivity, and prints what the screen
 * shows, saving a picture under target/. With -Dlogin and -Dpassword it signs in on the login screen
 * as a user would and shows the main screen. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String address = System.getProperty("server", "");
        DispatchServer server = null;
        if (address.isEmpty()) {
            server = Host.server();
            address = "127.0.0.1:" + server.port();
            System.out.println("stand-in dispatch server on " + address);
        }
        Host host = new Host();
        MainMaterialActivity act = host.launch().get();
        host.await(() -> false, 1000);
        show(act, "screen-start");
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            Dialog agreement = ShadowDialog.getLatestDialog();
            if (agreement != null && agreement.isShowing()) {
                ((AlertDialog) agreement).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            ((TextView) act.findViewById(R.id.Login)).setText(login);
            ((TextView) act.findViewById(R.id.Password)).setText(System.getProperty("password", ""));
            ((TextView) act.findViewById(R.id.ip1Str)).setText(address);
            act.findViewById(R.id.loginButton).performClick();
            host.await(() -> act.mainFragment != null && act.mainFragment.isResumed()
                    && host.service.get().isReady(), 20_000);
            host.await(() -> false, 2000);
            show(act, "screen-signed-in");
        }
        host.end();
        if (server != null) {
            server.stop();
        }
    }

    private static void show(MainMaterialActivity act, String name) throws Exception {
        View root = act.getWindow().getDecorView();
        System.out.println("==== " + name + " ====");
        System.out.print(Host.texts(root));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog ----");
            System.out.print(Host.texts(dialog.getWindow().getDecorView()));
        }
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: target/" + name + ".png)");
    }
}
