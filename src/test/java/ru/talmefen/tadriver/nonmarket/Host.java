package ru.talmefen.tadriver.nonmarket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.talmefen.stub.DispatchServer;

/**
 * Does the Android system's part for the tests and the start example: the user's "allow" in the
 * permission dialogs, TalmefenService created and handed to whoever binds it, its start commands
 * delivered, and the main looper (with its clock) run in step with real time while the server
 * connection works on its own threads.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<TalmefenService> service = Robolectric.buildService(TalmefenService.class);
    private int startId;
    private long lastPump = System.currentTimeMillis();

    Host() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        service.create();
        Intent bind = new Intent(app, TalmefenService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TalmefenService.class), service.get().onBind(bind));
    }

    /** The dispatch server's stand-in on a free port, with no https hosts. */
    static DispatchServer server() throws Exception {
        DispatchServer server = new DispatchServer("stubs/server/seed.json");
        server.httpsPort = -1;
        server.httpPort = -1;
        return server.start(0);
    }

    ActivityController<MainMaterialActivity> launch() {
        ActivityController<MainMaterialActivity> c = Robolectric.buildActivity(MainMaterialActivity.class).setup();
        pump();
        return c;
    }

    void pump() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, ++startId);
        }
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
        lastPump = now;
    }

    /** Runs the main looper until the condition holds; false after the time is up. */
    boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The visible texts of a view tree, one per line, as a user reads the screen. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
