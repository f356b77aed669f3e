/*
 * Robolectric tests for message delivery outside the app's main service: the sync the system runs,
 * the server address update the sync adapter handles, and the read acknowledgement sent when a
 * message popup is closed. start brings up a DispatchServer, then seeds the TADRIVER preferences
 * with driver1's credentials and that server's address before any app code runs. stop ends the
 * Host and the server. popups drains the activity start queue and keeps only
 * StandaloneMessageActivity starts. bind builds whichever Service the manifest declares for an
 * action and returns its binder.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ru.talmefen.stub.DispatchServer;

/** Without Play services: the sync the system runs through the app's sync service, authenticator and provider, and the read acknowledgement. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    DispatchServer server;
    Host host;
    SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        // The server starts first because its port goes into ip0.
        server = Host.server();
        host = new Host();
        prefs = host.app.getSharedPreferences("TADRIVER", 0);
        prefs.edit().putString("login", "driver1").putString("password", "secret1")
                .putString("ip0", "127.0.0.1:" + server.port()).commit();
    }

    @After
    public void stop() {
        host.end();
        server.stop();
    }

    /** The popups started so far: message text and id. */
    List<String> popups() {
        List<String> out = new ArrayList<>();
        // Each getNextStartedActivity call removes the intent it returns, so a later popups call
        // sees only newer starts. Intents for other activities are dropped.
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(StandaloneMessageActivity.class.getName())) {
                // Formats each popup as the message, " #", and the id, with -1 when the id extra
                // is absent; the assertions compare against this form.
                out.add(i.getStringExtra("message") + " #" + i.getLongExtra("id", -1));
            }
        }
        return out;
    }

    /** The app's service for a system action, found in the manifest as the system finds it, and bound. */
    IBinder bind(String action) throws Exception {
        // Resolves the action only within this package. If the manifest declares no service for
        // it, r is null and the next line throws.
        ResolveInfo r = host.app.getPackageManager().resolveService(new Intent(action).setPackage(host.app.getPackageName()), 0);
        Class<? extends Service> c = Class.forName(r.serviceInfo.name).asSubclass(Service.class);
        // Builds and creates the service, then calls onBind directly, with no bound connection.
        return Robolectric.buildService(c).create().get().onBind(new Intent(action));
    }

    @Test
    public void systemSyncShowsTheUnreadCountAndAMessageThatComesMeanwhile() throws Exception {
        host.launch(); // the app registers its sync account
        // Takes the first account of the app's type, so launch must have registered at least one.
        Account account = AccountManager.get(host.app).getAccountsByType(MainMaterialActivity.ACCOUNT_TYPE)[0];
        // The periodic sync is registered with a period of 180 s.
        assertEquals(180, ContentResolver.getPeriodicSyncs(account, MainMaterialActivity.AUTHORITY).get(0).period);
        // Drains the starts launch made, so that later popups come from the sync alone.
        popups();

        assertEquals("android.accounts.IAccountAuthenticator", bind("android.accounts.AccountAuthenticator").getInterfaceDescriptor());
        SyncResult[] result = new SyncResult[1];
        // startSync below is called with the system uid as the caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Drives the sync through the same binder interface the system uses; onFinished stores the
        // result so the test can wait for the sync to end.
        ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter")).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult r) {
                result[0] = r;
            }
        }, MainMaterialActivity.AUTHORITY, account, new Bundle());
        List<String> shown = new ArrayList<>();
        // addAll returns true only when it adds something, so the condition holds once any popup
        // arrives, and shown keeps every popup seen.
        assertTrue(host.await(() -> shown.addAll(popups()) && shown.size() > 0, 10_000));
        // Two unread messages give a single summary popup with id 0.
        assertEquals(List.of(host.app.getString(R.string.you_have_unread_messages) + "(2) #0"), shown);
        assertEquals(2, CommonFunctions.loadUnreadIds(prefs).size());

        long id = server.sendDispatcherMessage("driver1", "Заберите пассажира у входа 3");
        // A message sent while the sync runs reaches the driver as its own popup, carrying the
        // server's id.
        assertTrue(host.await(() -> shown.addAll(popups()) && shown.contains("Заберите пассажира у входа 3 #" + id), 5_000));
        // the server says bye to an idle messenger: the sync ends
        assertTrue(host.await(() -> result[0] != null, 20_000));
        assertFalse(result[0].hasError());
    }

    @Test
    public void syncWaitsWhileTheServiceRunsAndTakesTheServersAddresses() throws Exception {
        // Reports TalmefenService as running in the ActivityManager, so the sync sees the main
        // service as active.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, TalmefenService.class);
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        SyncAdapter sync = new SyncAdapter(host.app, true);
        sync.onPerformSync(null, new Bundle(), MainMaterialActivity.AUTHORITY, null, new SyncResult()); // returns at once
        // No "messenger" entry in the server log means the sync never connected.
        assertFalse(String.join("\n", server.log).contains("messenger"));

        // Sets the fields onIncomingMessage reads directly, without going through onPerformSync.
        sync.sPref = prefs;
        sync.IP = new ArrayList<>(List.of("old.example"));
        sync.onIncomingMessage(12, "7 ip_addr " + URLEncoder.encode("{\"ip1\":\"disp1.example\",\"port1\":\"8000\","
                + "\"ip2\":\"disp2.example\",\"port2\":\"\",\"ip3\":\"\",\"port3\":\"9000\",\"ip4\":\"\"}", "UTF-8"));
        // Trace: ip1 with port1 gives "disp1.example:8000"; ip2 with an empty port gives
        // "disp2.example"; the empty ip3 (despite port 9000) and the empty ip4 give "". These are
        // saved in order as ip0 to ip3.
        assertEquals("[disp1.example:8000, disp2.example, , ]", List.of(prefs.getString("ip0", null),
                prefs.getString("ip1", null), prefs.getString("ip2", null), prefs.getString("ip3", null)).toString());
        // Only the non-empty addresses go into IP, and they replace "old.example".
        assertEquals(List.of("disp1.example:8000", "disp2.example"), sync.IP);
    }

    @Test
    public void closingTheMessagePopupAcknowledgesTheReadAndTheServiceStops() throws Exception {
        long id = server.sendDispatcherMessage("driver1", "Проверка связи");
        // Unread ids around the message: id-1 and id+5. After the acknowledgement only id+5
        // remains, so both id-1 and id are dropped.
        CommonFunctions.saveUnreadIds(prefs, new ArrayList<>(List.of(id - 1, id, id + 5)));
        Robolectric.buildActivity(StandaloneMessageActivity.class, new Intent(host.app, StandaloneMessageActivity.class)
                .putExtra("Login", "driver1").putExtra("Password", "secret1")
                .putExtra("message", "Проверка связи").putExtra("id", id)).setup();
        assertTrue(SignedIn.dialogText().contains("Проверка связи"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Closing the popup asks for a service start, which shows up in host.otherServices.
        assertTrue(host.await(() -> !host.otherServices.isEmpty(), 2_000));

        // Robolectric does not run started services by itself, so the recorded intent is passed to
        // SendMsgAckService by hand.
        ServiceController<SendMsgAckService> ack = Robolectric.buildService(SendMsgAckService.class,
                host.otherServices.get(0)).create().startCommand(0, 1);
        // The service stops itself once the acknowledgement has been sent.
        assertTrue(host.await(() -> shadowOf(ack.get()).isStoppedBySelf(), 15_000));
        assertEquals(List.of(id + 5), CommonFunctions.loadUnreadIds(prefs));
        assertEquals("driver1> message_read " + id, host.received(server, "message_read", 1_000));
    }
}
