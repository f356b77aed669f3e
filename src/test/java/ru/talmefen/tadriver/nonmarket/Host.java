package ru.talmefen.tadriver.nonmarket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import ru.talmefen.stub.DispatchServer;

/**
 * Does the Android system's part for the tests and the start example: the user's "allow" in the
 * permission dialogs, TalmefenService created and handed to whoever binds it, its start and stop
 * commands delivered, and the main looper (with its clock) run in step with real time while the
 * server connection works on its own threads.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<TalmefenService> service;
    private int startId;
    private long lastPump = System.currentTimeMillis();

    Host() {
        // a device that has been up a while: the app reads an uptime under a second as "not measured yet"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        createService();
    }

    private void createService() {
        service = Robolectric.buildService(TalmefenService.class).create();
        Intent bind = new Intent(app, TalmefenService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TalmefenService.class), service.get().onBind(bind));
    }

    /**
     * The end of a test: the activity and the service end as the system ends them, threads and connection with
     * them, so that nothing of this test's screens (the orders map's tile receiver) runs on in the next one.
     */
    void end() {
        if (activity != null && !activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        service.destroy();
    }

    /** The dispatch server's stand-in on a free port, with no https hosts. */
    static DispatchServer server() throws Exception {
        return server(new DispatchServer("stubs/server/seed.json"), 0);
    }

    /** That stand-in (another seed, a test's subclass) on that port (0: a free one), with no https hosts. */
    static DispatchServer server(DispatchServer server, int port) throws Exception {
        server.httpsPort = -1;
        server.httpPort = -1;
        return server.start(port);
    }

    /** The stand-in server with the https hosts on 443 (password recovery, uploads); waits while 443 is taken. */
    static DispatchServer httpsServer() throws Exception {
        for (int tries = 0; ; tries++) {
            DispatchServer server = new DispatchServer("stubs/server/seed.json");
            server.httpPort = -1;
            server.start(0);
            if (!String.join("\n", server.log).contains("https -1") || tries == 60) {
                return server;
            }
            server.stop();
            Thread.sleep(1000);
        }
    }

    /**
     * The user's answer in the system's permission dialog: the activity pauses, gets the result as the
     * system delivers it (through its dispatch of the request's activity result, which also ends the
     * request), resumes.
     */
    void answerPermissions(ActivityController<? extends Activity> c, boolean grant) {
        ShadowActivity.PermissionsRequest r = shadowOf(c.get()).getLastRequestedPermission();
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(r.requestedPermissions);
        }
        c.pause();
        pump();
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(c.get()).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode,
                Activity.RESULT_OK, answer);
        pump();
        c.resume();
        pump();
    }

    /** The main activity as launch() started it, for its lifecycle (pause, resume). */
    ActivityController<MainMaterialActivity> activity;

    ActivityController<MainMaterialActivity> launch() {
        ActivityController<MainMaterialActivity> c = Robolectric.buildActivity(MainMaterialActivity.class).setup();
        activity = c;
        pump();
        return c;
    }

    /** Start commands for the app's other services (UpdateService, SendMsgAckService), in order. */
    final List<Intent> otherServices = new ArrayList<>();

    void pump() {
        endStopped();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (!TalmefenService.class.getName().equals(started.getComponent().getClassName())) {
                otherServices.add(started);
            } else if (started.getExtras() != null) {
                // Robolectric records a bind as a start too; the app binds with a bare intent and starts with extras
                service.withIntent(started).startCommand(0, ++startId);
            }
        }
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastPump)));
        lastPump = now;
        endStopped();
    }

    /** A stopped TalmefenService that nobody is bound to ends; the next bind or start creates a new one. */
    private void endStopped() {
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            if (TalmefenService.class.getName().equals(stopped.getComponent().getClassName())
                    && shadowOf(app).getBoundServiceConnections().isEmpty()) {
                service.destroy();
                createService();
            }
        }
    }

    /** The command from the app that the stand-in server received, waited for while the main looper runs; or null. */
    String received(DispatchServer server, String prefix, long millis) throws InterruptedException {
        String[] found = new String[1];
        await(() -> {
            try {
                return (found[0] = server.awaitReceived(prefix, 1)) != null;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, millis);
        return found[0];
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

    /** Each sound the app plays lasts 50 ms; the count goes up as each one is prepared. */
    static AtomicInteger countSounds() {
        AtomicInteger sounds = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(50, 0);
        });
        return sounds;
    }
}
