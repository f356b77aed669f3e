/*
 * Exercises the main screen after a saved sign-in against a local stub dispatch server. Before
 * each test a fresh server and host are created, and after it both are shut down. Each test first
 * calls open, which launches the activity straight onto the main screen. It then drives the UI
 * through clicks, drawer moves, back presses or server-side changes, and waits for the outcome.
 * Small helpers look up views, press dialog buttons, find child fragments of the main fragment,
 * drain started activity intents and count sign-ins in the server's log.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.Map;

import ru.talmefen.stub.DispatchServer;

/** The main screen's shell: toolbar, drawer header and buttons, banners, prompts, back navigation. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    /**
     * The stub server whose driver records and log each test edits and reads.
     */
    DispatchServer server;
    Host host;
    /**
     * The controller drives lifecycle steps such as recreate and destroy, and act always points at
     * its current activity.
     */
    ActivityController<MainMaterialActivity> controller;
    MainMaterialActivity act;

    @Before
    public void start() throws Exception {
        server = Host.server();
        host = new Host();
    }

    @After
    public void stop() {
        // The host ends before the server stops, so nothing the app does while closing runs
        // against a stopped server.
        host.end();
        server.stop();
    }

    /** The driver signed in before with "save password" on: the app opens on the main screen, without the login screen. */
    private void open(String login) throws Exception {
        // Stores a saved sign-in with the server's password for this login and the server's port,
        // so the launch below skips the login screen.
        StartAndLoginTest.savedSignIn(host, login, server.driver(login).password, server.port());
        controller = host.launch();
        act = controller.get();
        assertTrue(StartAndLoginTest.mainScreen(host, act));
        assertNull(act.loginFragment);
    }

    private TextView view(int id) {
        return act.findViewById(id);
    }

    private DrawerLayout drawer() {
        return act.findViewById(R.id.drawer_layout);
    }

    private void menu(MainMenuAction action) {
        SignedIn.menu(host, act, action);
    }

    private void click(int button) {
        StartAndLoginTest.dialog().getButton(button).performClick();
        host.pump();
    }

    private String dialogText() {
        return StartAndLoginTest.texts(StartAndLoginTest.dialog());
    }

    /** The next activity started of that class, waiting for it up to the time given. */
    private Intent started(Class<?> cls, long millis) throws InterruptedException {
        // A one-element array lets the lambda store its result, since a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        host.await(() -> {
            // getNextStartedActivity removes each intent from Robolectric's queue, so intents of
            // other classes are discarded while searching; the loop stops as soon as a match is
            // found.
            for (Intent i; found[0] == null && (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                // Implicit intents have no component, hence the null check before comparing class
                // names.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, millis);
        return found[0];
    }

    private <T extends Fragment> T child(Class<T> cls) {
        // Skips fragments that are no longer added, such as ones being removed, and returns the
        // first match, or null if there is none.
        for (Fragment f : act.mainFragment.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    private static int color(View v) {
        // Relies on the view's background being a plain ColorDrawable; any other drawable would
        // throw here.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private long signIns() {
        // Counts exact log lines, so one is added for each sign-in of driver1: one after open, two
        // after a reconnect, three after the next.
        return server.log.stream().filter(l -> l.equals("driver driver1 signed in")).count();
    }

    @Test
    public void toolbarAndDrawerHeaderShowTheDriverOnline() throws Exception {
        open("driver1");
        TextView status = view(R.id.ConnectionStatusText);
        View toolbar = act.findViewById(R.id.head_view);
        assertEquals("Online\ndriver1", status.getText().toString());
        assertEquals(ContextCompat.getColor(act, R.color.online_night), color(toolbar));
        assertEquals("Иван Петров", view(R.id.tvDriverLogin).getText().toString());
        assertTrue(view(R.id.tvBalance).getText().toString().startsWith("1500 "));
        // The shift is counting down from eight hours, so the text is either a full 8:00:00 or
        // some second of the minute just below it.
        assertTrue(host.await(() -> view(R.id.tvShift).getText().toString().matches("7:59:\\d\\d|8:00:00"), 3_000));
        // Replacing the dot makes the check pass whichever decimal separator the locale uses.
        assertEquals("4,50", view(R.id.tvRating).getText().toString().replace('.', ','));
        assertEquals(View.GONE, act.findViewById(R.id.tvDemoMode).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.lawRestrictions).getVisibility());
    }

    @Test
    public void demoAndRestrictionBannersOpenTheirDialogs() throws Exception {
        server.driver("driver1").demo = true;
        // Exactly two restriction flags are set, so the dialog below must show those two lines and
        // hide the other two.
        server.driver("driver1").restrictions = Map.of("noContract", true, "noTaxiLicense", true);
        open("driver1");
        View demo = act.findViewById(R.id.tvDemoMode);
        View law = act.findViewById(R.id.lawRestrictions);
        assertTrue(host.await(() -> demo.isShown() && law.isShown(), 5_000));
        demo.performClick();
        host.pump();
        assertEquals(act.getString(R.string.understood),
                StartAndLoginTest.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        law.performClick();
        host.pump();
        LawRestrictionsDialog restrictions = child(LawRestrictionsDialog.class);
        View shown = restrictions.getDialog().getWindow().getDecorView();
        assertTrue(shown.findViewById(R.id.tvNoContract).isShown());
        assertTrue(shown.findViewById(R.id.tvNoTaxiLicense).isShown());
        assertFalse(shown.findViewById(R.id.tvNoCitizenship).isShown());
        assertFalse(shown.findViewById(R.id.tvNoLegalStatus).isShown());

        // After recreate the old activity is gone, so act and the dialog are looked up again.
        controller.recreate(); // the screen turns: the dialog comes back with the same lines
        act = controller.get();
        host.pump();
        restrictions = child(LawRestrictionsDialog.class);
        shown = restrictions.getDialog().getWindow().getDecorView();
        assertTrue(shown.findViewById(R.id.tvNoTaxiLicense).isShown());
        assertFalse(shown.findViewById(R.id.tvNoCitizenship).isShown());
        restrictions.dismiss();
        controller.pause().stop().destroy(); // the app is closed and opened again; the service holds the restrictions
        act = host.launch().get();
        assertTrue(StartAndLoginTest.mainScreen(host, act));
        assertTrue(act.findViewById(R.id.lawRestrictions).isShown());
    }

    @Test
    public void revokedLocationIsAskedForAgainAndRestartsTheConnection() throws Exception {
        open("driver1");
        // Taking back location access before the reconnect intent makes the restarted connection
        // find the permission missing.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.newIntent(new Intent(act, MainMaterialActivity.class).putExtra("reconnect", true));
        // The second sign-in is the reconnect triggered by the intent extra.
        assertTrue(host.await(() -> signIns() == 2 && host.service.get().isReady(), 20_000));
        host.pump();
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        // Request code 9 is the one the activity uses for the location request; the assertion pins
        // it.
        assertEquals(9, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // refused: the app explains and asks again; allowed: the connection starts anew
        host.answerPermissions(controller, false);
        assertTrue(dialogText().contains(act.getString(R.string.request_permission_again)));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, shadowOf(act).getLastRequestedPermission().requestCode);
        host.answerPermissions(controller, true);
        // Granting the permission is followed by a third sign-in, which is the fresh connection.
        assertTrue(host.await(() -> signIns() == 3 && host.service.get().isReady(), 20_000));
    }

    @Test
    public void alarmManualOpensWhenNothingIsAsked() throws Exception {
        // With overlay drawing already allowed there is no permission prompt to show first.
        ShadowSettings.setCanDrawOverlays(true);
        server.driver("driver1").alarm = true;
        open("driver1");
        assertNotNull(started(AlarmManualActivity.class, 5_000));
    }

    @Test
    public void logoutReturnsToLoginAndTheServerLearnsOfIt() throws Exception {
        open("driver1");
        view(R.id.bLogout).performClick();
        host.pump();
        assertFalse(host.service.get().isConnected());
        // The default is true, so this passes only if the app actually stored false.
        assertFalse(act.sPref.getBoolean("login_successful", true));
        click(DialogInterface.BUTTON_POSITIVE); // the user agreement on the login screen
        assertEquals("driver1", view(R.id.Login).getText().toString());
        // No program_off reaches the server within half a second of logging out; it does arrive
        // once the next sign-in completes.
        assertNull(host.received(server, "program_off", 500));
        view(R.id.loginButton).performClick();
        assertTrue(host.await(() -> host.service.get().isReady() && act.mainFragment.isResumed(), 20_000));
        assertNotNull(host.received(server, "program_off", 5_000));
    }

    @Test
    public void exitStopsTheServiceAndCloses() throws Exception {
        open("driver1");
        TalmefenService service = host.service.get();
        view(R.id.bExit).performClick();
        host.pump();
        assertTrue(dialogText().contains(act.getString(R.string.exit2)));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
        assertFalse(service.isConnected());
        // program_off is found queued among the commands in the local database.
        assertTrue(new DBAdapter(act).get_commands().stream()
                .anyMatch(c -> c.commandWithParams.startsWith("program_off ")));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        open("driver1");
        menu(MainMenuAction.ABOUT);
        // The version, 661β, sits between the two about strings with a space on each side.
        assertTrue(dialogText().contains(act.getString(R.string.about_str1) + " 661β "
                + act.getString(R.string.about_str2)));
    }

    @Test
    public void openedDrawerAsksForTheShiftAndCountsItDown() throws Exception {
        open("driver1");
        // The server counts in seconds; twenty hours ahead gives 19:59:xx or 20:00:00 on screen
        // once fetched.
        server.driver("driver1").shiftEnds = System.currentTimeMillis() / 1000 + 20 * 3600; // a shift bought meanwhile
        TextView shift = view(R.id.tvShift);
        drawer().openDrawer(GravityCompat.START, false);
        assertNotNull(host.received(server, "get_shift_left", 5_000));
        assertTrue(host.await(() -> shift.getText().toString().matches("19:59:\\d\\d|20:00:00"), 5_000));
        drawer().closeDrawer(GravityCompat.START, false);
        host.pump();
        String stopped = shift.getText().toString();
        // Waits a second and a half with the drawer closed; unchanged text proves the countdown
        // has stopped.
        host.await(() -> false, 1_500);
        assertEquals(stopped, shift.getText().toString());
    }

    @Test
    public void leaveFeedbackPromptWaitsAfterLaterAndLeadsToTheStore() throws Exception {
        open("driver1");
        // Makes the service look as if it started 61 seconds ago.
        TalmefenService.serviceStartedTime = System.currentTimeMillis() - 61_000;
        OrdersTimes finished = OrdersTimes.load(act.sPref);
        // Records fifteen finished orders ten minutes apart, from 150 down to 10 minutes ago.
        for (int i = 15; i > 0; i--) {
            finished.addOrderTime(System.currentTimeMillis() / 1000 - i * 600, act.sPref);
        }
        // the dispatcher withdraws the free orders: nothing is left to do
        for (long id : new long[] {101, 102, 103}) {
            // Status 5 is applied to each of the three free orders.
            server.setOrderStatus(id, 5);
        }
        assertTrue(host.await(() -> child(LeaveFeedbackFragment.class) != null, 5_000));
        view(R.id.bYes).performClick();
        view(R.id.bGoodLater).performClick(); // "Позже": not again for 14 days
        host.await(() -> false, 1_500);
        assertNull(child(LeaveFeedbackFragment.class));
        // Setting the limit one second into the past stands for the fourteen days having gone by.
        act.sPref.edit().putLong("LeaveFeedbackUntil", System.currentTimeMillis() / 1000 - 1).commit(); // 14 days on
        menu(MainMenuAction.ACCOUNT_HISTORY);
        act.getOnBackPressedDispatcher().onBackPressed(); // back on the main screen: the prompt again
        assertTrue(host.await(() -> child(LeaveFeedbackFragment.class) != null, 5_000));
        view(R.id.bYes).performClick();
        act.findViewById(R.id.ibPlayMarket).performClick();
        host.pump();
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals("market://details?id=ru.talmefen.tadriver", store.getDataString());
        // After the store link, the limit is the largest long, so the prompt is not scheduled
        // again.
        assertEquals(Long.MAX_VALUE, act.sPref.getLong("LeaveFeedbackUntil", 0));
        assertNull(child(LeaveFeedbackFragment.class));
    }

    @Test
    public void htmlPageClosesAtItsEndAddressAndOnANewBalance() throws Exception {
        open("driver1");
        String page = "http://127.0.0.1:" + server.port() + "/sberbank_desc.html";
        // Opens the page with "finish.html" as the address that closes it.
        act.showHTMLFragment(page, "finish.html", true);
        host.pump();
        WebView web = (WebView) child(HTMLFragment.class).getView();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Calls the web client's page-start callback directly for the end address, as if the page
        // had navigated there.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1:" + server.port() + "/finish.html", null);
        host.pump();
        assertNull(child(HTMLFragment.class));
        assertNotNull(child(OrdersList_Fragment.class));
        act.showHTMLFragment(page, "finish.html", true);
        host.pump();
        assertNotNull(child(HTMLFragment.class));
        // Buying a shift changes the balance on the server, which closes the page.
        host.service.get().sendMessage("buy_shift 1"); // the balance changes on the server
        assertTrue(host.await(() -> child(HTMLFragment.class) == null, 5_000));
    }

    @Test
    public void backClosesTheDrawerThenTheScreenOnTop() throws Exception {
        open("driver1");
        menu(MainMenuAction.ACCOUNT_HISTORY);
        assertNotNull(child(HistoryFragment.class));
        // The history screen locks the activity to portrait; the lock is lifted when going back.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
        drawer().openDrawer(GravityCompat.START, false);
        act.getOnBackPressedDispatcher().onBackPressed();
        // Calling computeScroll steps the drawer's closing animation, since Robolectric does not
        // run those frames itself.
        assertTrue(host.await(() -> { // the frames of the closing drawer
            drawer().computeScroll();
            return !drawer().isDrawerOpen(GravityCompat.START);
        }, 3_000));
        assertNotNull(child(HistoryFragment.class));
        act.getOnBackPressedDispatcher().onBackPressed();
        host.pump();
        assertNull(child(HistoryFragment.class));
        assertNotNull(child(OrdersList_Fragment.class));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
    }
}
