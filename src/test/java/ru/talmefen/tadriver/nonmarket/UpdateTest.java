/*
 * Robolectric tests of the update path for a signed-in driver: the server advertises version 662,
 * the banner offers it, and Update starts UpdateService. The service either downloads the apk and
 * opens the installer, or posts an error notification. The startServer override builds a temporary
 * directory holding random apk bytes and a seed raised from 661 to 662, and points the stub.dir
 * property at it; restore clears that property after each test. update takes a test through the
 * banner to a running service and returns it for checks.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import ru.talmefen.stub.DispatchServer;

/** The server offers a newer version: the banner, the download from the dispatch address, the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends SignedIn {
    Path dir;
    /**
     * 200,000 bytes filled from Random(1); the downloaded file is compared with them byte for
     * byte.
     */
    final byte[] apk = new byte[200_000];

    @Override
    DispatchServer startServer() throws Exception {
        dir = Files.createTempDirectory("stub");
        new Random(1).nextBytes(apk);
        Files.write(dir.resolve("ta_driver.apk"), apk);
        // The replace only matches the exact text "\"app_version\": 661" in the seed.
        Files.writeString(dir.resolve("seed.json"), Files.readString(Path.of("stubs/server/seed.json"))
                .replace("\"app_version\": 661", "\"app_version\": 662"));
        System.setProperty("stub.dir", dir.toString()); // where the stand-in serves the apk from
        return Host.server(new DispatchServer(dir.resolve("seed.json").toString()), 0);
    }

    @After
    public void restore() {
        System.clearProperty("stub.dir");
    }

    /** The banner offers 662; Update starts the download service as the system would. */
    UpdateService update() throws Exception {
        View banner = act.findViewById(R.id.llUpdate);
        assertTrue(await(banner::isShown, 10_000));
        assertEquals(act.getString(R.string.new_version_found, "662"),
                ((TextView) act.findViewById(R.id.updateMessage)).getText().toString());
        click(act.findViewById(R.id.bApplyUpdate));
        // The click records a service start in host.otherServices and hides the banner at once.
        assertTrue(await(() -> !host.otherServices.isEmpty(), 2_000));
        assertEquals(View.GONE, banner.getVisibility());
        // The recorded intent is run through UpdateService by hand: create, then startCommand.
        ServiceController<UpdateService> c = Robolectric.buildService(UpdateService.class, host.otherServices.get(0));
        c.create().startCommand(0, 1);
        // On start the service goes to the foreground with a progress notification.
        Notification progress = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals(act.getString(R.string.update_notification_title), progress.extras.getString(Notification.EXTRA_TITLE));
        return c.get();
    }

    @Test
    public void updateDownloadsTheApkFromTheDispatchAddressAndOpensTheInstaller() throws Exception {
        UpdateService service = update();
        Intent[] install = new Intent[1];
        // Each poll takes the next started activity. Any start that is not ACTION_VIEW is used up
        // and skipped, and the match is kept in install[0] for the checks that follow.
        assertTrue(await(() -> (install[0] = shadowOf(host.app).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()), 15_000));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content://ru.talmefen.tadriver.nonmarket.talmefen.update.provider/update/ta_driver.apk",
                install[0].getData().toString()); // the app's file provider hands the installer this file:
        // The file saved in the app's external files directory matches the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(host.app.getExternalFilesDir(null), "ta_driver.apk").toPath()));
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(null, shadowOf(nm).getNotification(2)); // the progress is gone
    }

    @Test
    public void missingApkEndsInTheErrorNotification() throws Exception {
        // With the apk gone the download fails, and the error is expected as notification 3.
        Files.delete(dir.resolve("ta_driver.apk"));
        UpdateService service = update();
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(() -> shadowOf(nm).getNotification(3) != null, 15_000));
        Notification error = shadowOf(nm).getNotification(3);
        assertEquals(act.getString(R.string.update_error_title), error.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(act.getString(R.string.update_no_servers), error.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
