/*
 * Robolectric tests that drive MainMaterialActivity through its first-run path: the agreement
 * dialog, the fine-location permission with its rationale and settings dialogs, password recovery
 * by phone, and a newer contract from the server. Each test gets a new Host in start. stop ends
 * that Host, and also stops a DispatchServer if the test started one. Tests open the activity with
 * launch, then act on the topmost dialog through click, which pumps the Host so the click's
 * effects are in place before the next assertion. State passes between the app and the tests
 * through the "TADRIVER" shared preferences, which prefs reads and savedSignIn seeds.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ru.talmefen.stub.DispatchServer;

/** The start: user agreement, location permission, password recovery, contract (the saved sign-in starts MainShellTest's tests). */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    /**
     * Null unless a test starts a server, which is why stop checks it before stopping.
     */
    DispatchServer server;
    Host host;
    ActivityController<MainMaterialActivity> controller;
    MainMaterialActivity act;

    @Before
    public void start() {
        // Created before every test and before any launch, so each test starts from its own Host.
        host = new Host();
    }

    @After
    public void stop() {
        host.end();
        if (server != null) {
            server.stop();
        }
    }

    static SharedPreferences prefs(Host host) {
        return host.app.getSharedPreferences("TADRIVER", Context.MODE_PRIVATE);
    }

    /** A driver who signed in before with "save password" on. */
    static void savedSignIn(Host host, String login, String password, int port) {
        // Writes every key a sign-in needs to run without the login screen: the credentials,
        // save_password "1", the login_successful flag, and ip0 pointing at the local server's
        // port. It uses commit rather than apply so the values are already written when launch
        // reads them.
        prefs(host).edit().putString("login", login).putString("password", password).putString("save_password", "1")
                .putBoolean("login_successful", true).putString("ip0", "127.0.0.1:" + port).commit();
    }

    static AlertDialog dialog() {
        // Callers assume a dialog was shown and that it is an androidx AlertDialog; click throws
        // if no dialog has appeared yet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String texts(AlertDialog d) {
        // Returns "" for no dialog or a dismissed one, so contains checks come out false instead
        // of throwing, and host.await can poll this while a dialog is still to come.
        return d != null && d.isShowing() ? Host.texts(d.getWindow().getDecorView()) : "";
    }

    private void launch() {
        // The controller is kept for lifecycle steps and permission answers, and the activity for
        // view lookups.
        controller = host.launch();
        act = controller.get();
    }

    private void acceptAgreement() {
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a button of the dialog on top. */
    private void click(int button) {
        // performClick only runs the listener; host.pump follows so the work the click queues has
        // run before the caller checks the result.
        dialog().getButton(button).performClick();
        host.pump();
    }

    /** Waits for the main screen with the server's data. */
    static boolean mainScreen(Host host, MainMaterialActivity act) throws InterruptedException {
        // Waits up to 20 s until the service is ready and the main fragment exists and is resumed.
        // It returns false on timeout, so callers can assert on it.
        return host.await(() -> host.service.get().isReady() && act.mainFragment != null
                && act.mainFragment.isResumed(), 20_000);
    }

    private TextView view(int id) {
        return act.findViewById(id);
    }

    @Test
    public void declinedAgreementClosesTheApp() {
        launch();
        // On a fresh install the agreement is the first dialog.
        assertTrue(texts(dialog()).contains(act.getString(R.string.agreement_title)));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(act.isFinishing());
        // Declining records no acceptance; an absent key also reads as false.
        assertFalse(prefs(host).getBoolean("isAgreementAccepted3", false));
    }

    @Test
    public void loginWaitsForTheLocationPermission() {
        // Denied before launch, so the check that follows the agreement finds no grant and
        // requests it.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        acceptAgreement();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        // Until a grant arrives, login stays disabled and the status line shows the denial
        // message.
        assertFalse(view(R.id.loginButton).isEnabled());
        assertEquals(act.getString(R.string.gps_permission_denied_message),
                view(R.id.LoginStatus).getText().toString());
        // A grant both enables login and hides the status card.
        host.answerPermissions(controller, true);
        assertTrue(view(R.id.loginButton).isEnabled());
        assertEquals(View.GONE, act.findViewById(R.id.LoginStatusCard).getVisibility());
    }

    @Test
    public void aLocationRefusedOnceIsExplainedInOneDialogThatTheGrantLeavesClosed() {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        acceptAgreement();
        // The rationale flag is set after launch but before the refusal. The refusal then takes
        // the explain-once path, not the permanently denied path of the next test.
        shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        host.answerPermissions(controller, false);
        // Exactly one showing dialog: the rationale does not stack on top of another dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertTrue(texts(dialog()).contains(act.getString(R.string.allow_gps_message)));
        click(DialogInterface.BUTTON_POSITIVE); // "allow": the system asks again
        host.answerPermissions(controller, true);
        assertTrue(view(R.id.loginButton).isEnabled());
        // After the grant no dialog is left open, and the app keeps running.
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertFalse(act.isFinishing());
    }

    @Test
    public void permanentlyDeniedLocationLeadsToTheAppSettings() {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        acceptAgreement();
        // With no rationale flag set, a refusal is treated as permanent and login stays disabled.
        host.answerPermissions(controller, false);
        assertFalse(view(R.id.loginButton).isEnabled());
        // Tapping the status line opens the dialog that leads to the settings.
        view(R.id.LoginStatus).performClick();
        assertTrue(texts(dialog()).contains(act.getString(R.string.allow_gps_disabled_permanently)));
        // Drains the queue of started activities, so the next getNextStartedActivity returns only
        // what the dialog button starts.
        while (shadowOf(act).getNextStartedActivity() != null) {
            // the permission requests so far
        }
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen must open on this app's own details page.
        assertEquals("package:" + act.getPackageName(), settings.getDataString());
    }

    @Test
    public void refusingTheLocationRationaleClosesTheApp() {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Set before launch, so the very first request after the agreement already shows the
        // rationale.
        shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        launch();
        acceptAgreement();
        assertTrue(texts(dialog()).contains(act.getString(R.string.allow_gps_message)));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(act.isFinishing());
    }

    @Test
    public void passwordRecoveredByPhoneSignsIn() throws Exception {
        // This server answers the recovery requests and also receives the sign-in commands checked
        // at the end.
        server = Host.httpsServer();
        prefs(host).edit().putString("login", "driver1").commit(); // the last driver logged out offline
        // A queued program_off from driver1. The last assertion checks it is never sent under
        // driver3's login.
        new DBAdapter(host.app).insertCommand("program_off 1700000000 0");
        launch();
        acceptAgreement();
        view(R.id.bRestorePassword).performClick();
        host.pump();
        TextView captcha = view(R.id.etCaptcha);
        // The captcha field is enabled only once the server has issued a captcha, whose text the
        // test reads back from server.lastCaptcha.
        assertTrue(host.await(() -> captcha.isEnabled() && server.lastCaptcha != null, 10_000));
        view(R.id.etPhoneNumber).setText("+79990000001");
        captcha.setText(server.lastCaptcha);
        view(R.id.bGetSMSCode).performClick();
        assertTrue(host.await(() -> act.findViewById(R.id.llEnterCode).getVisibility() == View.VISIBLE, 10_000));
        // the countdown to resend goes on after the driver looks into another app
        controller.pause().stop();
        host.pump();
        controller.start().resume();
        TextView delay = view(R.id.tvResendDelay);
        String shown = delay.getText().toString();
        // The delay text must change within 3 s of the resume, which shows the countdown kept
        // running while the activity was stopped.
        assertTrue(host.await(() -> !delay.getText().toString().equals(shown), 3_000));
        // a wrong code keeps the code stage, the right one lists the accounts of that phone
        view(R.id.etSMSCode).setText(server.lastSmsCode.equals("00000") ? "11111" : "00000");
        assertTrue(host.await(() -> view(R.id.statusText).getText().toString()
                .equals(act.getString(R.string.get_logins_wrong_code)), 10_000));
        // Setting the text alone submits the code, as with the wrong code above; no button is
        // pressed.
        view(R.id.etSMSCode).setText(server.lastSmsCode);
        AutoCompleteTextView accounts = act.findViewById(R.id.spAccounts);
        assertTrue(host.await(() -> accounts.isShown() && accounts.getAdapter() != null, 10_000));
        // The server holds two accounts for this phone.
        assertEquals(2, accounts.getAdapter().getCount());
        accounts.showDropDown();
        host.pump();
        // Selects the second entry, index 1; performCompletion then commits it to the field, and
        // the test expects driver3.
        accounts.setListSelection(1);
        host.pump();
        accounts.performCompletion();
        view(R.id.bGetAccountInfo).performClick();
        assertTrue(host.await(() -> view(R.id.tvLogin).isShown(), 10_000));
        assertEquals("driver3", view(R.id.tvLogin).getText().toString());
        assertEquals("secret3", view(R.id.tvPassword).getText().toString());
        // back on the login screen the recovered account is filled in and signs in
        act.getOnBackPressedDispatcher().onBackPressed();
        host.pump();
        assertEquals("driver3", view(R.id.Login).getText().toString());
        assertEquals("secret3", view(R.id.Password).getText().toString());
        view(R.id.loginButton).performClick();
        assertTrue(mainScreen(host, act));
        assertNotNull(host.received(server, "program_on", 5_000));
        // Each received line begins with the sender's login and "> ". "driver3> " is 9 characters,
        // so the first command must come from the recovered account.
        assertEquals("driver3> ", server.received.get(0).substring(0, 9));
        // List.copyOf takes a snapshot before streaming, since the server may still be adding
        // lines.
        assertTrue(List.copyOf(server.received).stream().noneMatch(r -> r.startsWith("driver3> program_off"))); // not driver1's
    }

    /** The server's contract, newer than the one the driver accepted. */
    private DispatchServer contractServer() throws Exception {
        // Copies the seed with the contract's changeset_id raised from 0 to 5, so the server's
        // contract is newer than the one a fresh install has stored (0 by default).
        Path seed = Files.createTempFile("seed", ".json");
        // The replace only matches the exact text "\"contract\": {\"changeset_id\": 0" as written
        // in stubs/server/seed.json, read relative to the working directory.
        Files.writeString(seed, Files.readString(Path.of("stubs/server/seed.json"))
                .replace("\"contract\": {\"changeset_id\": 0", "\"contract\": {\"changeset_id\": 5"));
        return Host.server(new DispatchServer(seed.toString()), 0);
    }

    @Test
    public void acceptedContractReconnectsWithItsChangeset() throws Exception {
        server = contractServer();
        savedSignIn(host, "driver1", "secret1", server.port());
        launch();
        // The contract dialog comes after the saved sign-in reaches the server; it is recognised
        // by its title text.
        assertTrue(host.await(() -> texts(dialog()).contains("Договор"), 20_000));
        // While the contract waits for an answer, the service stays disconnected.
        assertFalse(host.service.get().isConnected());
        // In this dialog, the neutral button is the accept button.
        click(DialogInterface.BUTTON_NEUTRAL);
        // Accepting stores the server's changeset, 5.
        assertEquals(5, prefs(host).getLong("accepted_contract_template_changeset_id", 0));
        assertTrue(mainScreen(host, act));
        // Two sign-ins are logged: the one that brought the contract, and the reconnect after
        // acceptance.
        assertEquals(2, server.log.stream().filter(l -> l.equals("driver driver1 signed in")).count());
    }

    @Test
    public void refusedContractClosesTheApp() throws Exception {
        server = contractServer();
        savedSignIn(host, "driver1", "secret1", server.port());
        launch();
        assertTrue(host.await(() -> texts(dialog()).contains("Договор"), 20_000));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(act.isFinishing());
        // Refusing leaves the stored changeset at its default of 0.
        assertEquals(0, prefs(host).getLong("accepted_contract_template_changeset_id", 0));
    }
}
