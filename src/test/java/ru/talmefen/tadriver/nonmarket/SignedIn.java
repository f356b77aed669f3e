package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import ru.talmefen.stub.DispatchServer;

/** Base of the account and drawer tests: a driver signed in on the login screen, the main screen open. */
abstract class SignedIn {
    DispatchServer server;
    Host host;
    ActivityController<MainMaterialActivity> controller;
    MainMaterialActivity act;

    /** The stand-in server a test runs against; the default has no https hosts. */
    DispatchServer startServer() throws Exception {
        return Host.server();
    }

    String login() {
        return "driver1";
    }

    /** The app's start, by default as the launcher starts it. */
    ActivityController<MainMaterialActivity> launch() {
        return host.launch();
    }

    @Before
    public void signIn() throws Exception {
        server = startServer();
        host = new Host();
        act = (controller = launch()).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        SignInTest.signIn(host, act, login(), server.driver(login()).password, server.port());
        assertTrue(StartAndLoginTest.mainScreen(host, act));
        assertTrue(act.sPref.getBoolean("login_successful", false));
    }

    @After
    public void stop() {
        host.end();
        server.stop();
    }

    /** The screen turns and the activity is made anew; the password is kept, so the main screen comes back. */
    void turnScreen() throws InterruptedException {
        act.sPref.edit().putString("save_password", "1").commit();
        controller.recreate();
        act = controller.get();
        assertTrue(await(() -> act.mainFragment != null && act.mainFragment.isResumed(), 5_000));
        host.pump();
    }

    TalmefenService service() {
        return host.service.get();
    }

    boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        return host.await(condition, millis);
    }

    /** Taps the drawer's item for the action, as the driver does. */
    void menu(MainMenuAction action) {
        menu(host, act, action);
    }

    static void menu(Host host, MainMaterialActivity act, MainMenuAction action) {
        ListView list = act.findViewById(R.id.lvMainMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == action) {
                list.performItemClick(null, i, i);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no drawer item " + action);
    }

    /** The main screen's open fragment of that class, or null. */
    <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : act.mainFragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** A list's row, scrolled into view. */
    View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        host.pump();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The service dialog of that type that the app started, opened as the system does. */
    ServiceDialogActivity serviceDialog(int type) throws InterruptedException {
        Intent[] found = new Intent[1];
        assertTrue("no service dialog " + type, await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(ServiceDialogActivity.class.getName())
                        && i.getIntExtra("Type", 0) == type) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, 5_000));
        ServiceDialogActivity dialog = Robolectric.buildActivity(ServiceDialogActivity.class, found[0]).setup().get();
        host.pump();
        return dialog;
    }

    /** The balance in the drawer's header. */
    String balance() {
        return ((TextView) act.findViewById(R.id.tvBalance)).getText().toString();
    }

    /** What the main window shows. */
    String screen() {
        return Host.texts(act.getWindow().getDecorView());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the latest dialog, if it is showing. */
    static String dialogText() {
        Dialog d = dialog();
        return d != null && d.isShowing() ? Host.texts(d.getWindow().getDecorView()) : "";
    }

    /** Taps a view (a dialog's buttons answer through the main looper). */
    void click(View v) {
        assertTrue(v.isEnabled());
        v.performClick();
        host.pump();
    }
}
