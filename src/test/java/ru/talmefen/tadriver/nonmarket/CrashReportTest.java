/*
 * Checks that CustomExceptionHandler.sendToServer uploads a report to a stub HTTPS server,
 * including the login and the server address stored in the TADRIVER preferences. It needs no
 * signed-in activity, only the application context.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talmefen.stub.DispatchServer;

/** A crash or diagnostics report reaches the crash server's upload page with the driver's data. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Test
    public void reportIsUploadedWithVersionLoginAndAddress() throws Exception {
        DispatchServer server = Host.httpsServer();
        // The stub server is stopped in finally, so it is stopped even when an assertion fails.
        try {
            Context app = RuntimeEnvironment.getApplication();
            // commit() writes synchronously, so the values are stored before sendToServer runs.
            app.getSharedPreferences("TADRIVER", 0).edit().putString("login", "driver1")
                    .putString("ip0", "disp.example:8000").commit();
            CustomExceptionHandler.sendToServer(app, "java.lang.IllegalStateException: сбой & 100%\n\tat X.y(X.java:1)", false);
            // Polls every 50 ms for up to 10 s, because the upload is only awaited here; the loop
            // ends as soon as one upload is there.
            for (long end = System.currentTimeMillis() + 10_000; server.uploads.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            // All uploads are joined and passed as the assertion message, so a failing check shows
            // what arrived.
            String up = String.join("\n", server.uploads);
            assertTrue(up, up.startsWith("crash {"));
            assertTrue(up, up.contains("stacktrace=java.lang.IllegalStateException: сбой & 100%\n\tat X.y(X.java:1)"));
            assertTrue(up, up.contains("version=661") && up.contains("login=driver1") && up.contains("ip=disp.example:8000"));
        } finally {
            server.stop();
        }
    }
}
