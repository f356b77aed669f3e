/*
 * Checks switching the language without the SignedIn base. The first test starts its own server
 * and Host, signs in through the login screen, and picks English in the settings spinner. It then
 * plays the system's part in the restart the app asks for and reads the new screens' texts. The
 * second test loads the resources under each offered locale and compares the settings title and
 * the spinner's own entries.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import ru.talmefen.stub.DispatchServer;

/** The language chosen in the settings: the app restarts in it; each language the spinner offers has its texts. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    DispatchServer server;
    Host host;
    MainMaterialActivity act;

    /**
     * Each test gets a fresh server on a free port and a Host that grants the permissions and
     * creates the service.
     */
    @Before
    public void start() throws Exception {
        server = Host.server();
        host = new Host();
    }

    /**
     * Host ends first, then the server.
     */
    @After
    public void stop() {
        host.end();
        server.stop();
    }

    private String screen() {
        return Host.texts(act.getWindow().getDecorView());
    }

    @Test
    public void englishChosenInSettingsRestartsTheAppInEnglish() throws Exception {
        act = host.launch().get();
        StartAndLoginTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the user agreement
        ((CompoundButton) act.findViewById(R.id.savePassword)).setChecked(true);
        SignInTest.signIn(host, act, "driver1", "secret1", server.port());
        assertTrue(StartAndLoginTest.mainScreen(host, act));
        SignedIn.menu(host, act, MainMenuAction.SETTINGS);
        assertTrue(screen().contains("Дневная тема"));
        ((Spinner) act.findViewById(R.id.spLanguage)).setSelection(2); // English
        host.pump();
        // The choice is stored under "language" before the activity finishes itself.
        assertEquals("en", act.sPref.getString("language", ""));
        assertTrue(act.isFinishing());
        Intent restart = null;
        // Takes the first started activity whose component is MainMaterialActivity and skips any
        // other started activities. The loop stops there, or when no started activity is left.
        for (Intent i; restart == null && (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            if (MainMaterialActivity.class.getName().equals(i.getComponent().getClassName())) {
                restart = i;
            }
        }
        // as the system does: the old screen pauses, the new one comes up, then the old one ends
        host.activity.pause();
        // setup() runs create, start and resume on the restart intent before the old activity is
        // stopped and destroyed.
        ActivityController<MainMaterialActivity> restarted = Robolectric.buildActivity(MainMaterialActivity.class, restart).setup();
        host.activity.stop().destroy();
        act = (host.activity = restarted).get();
        // Waits up to 20 s for the restarted activity to bring the settings fragment back and
        // resume it in the main fragment's child manager.
        assertTrue(host.await(() -> act.mainFragment != null && act.mainFragment.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof Settings_Fragment && f.isResumed()), 20_000));
        String settings = screen();
        assertTrue(settings, settings.contains("Day theme") && settings.contains("English") && !settings.contains("Дневная тема"));
        DrawerLayout drawer = act.findViewById(R.id.drawer_layout);
        // Opened without animation so that the menu texts can be read after a single pump.
        drawer.openDrawer(GravityCompat.START, false);
        host.pump();
        String menu = screen();
        assertTrue(menu, menu.contains("Street hail") && menu.contains("Switch user") && menu.contains("Balance: "));
        drawer.closeDrawer(GravityCompat.START, false);
        // Back from settings must leave the orders list resumed with exactly one back-stack entry.
        act.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(host.await(() -> act.mainFragment.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof OrdersList_Fragment && f.isResumed())
                && act.mainFragment.getChildFragmentManager().getBackStackEntryCount() == 1, 5_000));
        String orders = screen();
        assertTrue(orders, orders.contains("Mine") && !orders.contains("Мои"));
    }

    @Test
    public void eachOfferedLanguageHasItsTexts() {
        Resources res = host.app.getResources();
        // The offered codes match entries 2 to 5 of the languages array, 2 being English as chosen
        // in the first test, hence i + 2 below.
        String[] codes = {"en", "et", "lt", "am"};
        String[] settings = {"Settings", "Seaded", "Nustatymai", "Կարգավորումներ"};
        for (int i = 0; i < codes.length; i++) {
            Configuration conf = new Configuration(res.getConfiguration());
            conf.setLocale(new Locale(codes[i]));
            Resources local = host.app.createConfigurationContext(conf).getResources();
            assertEquals(settings[i], local.getString(R.string.settings));
            // Each language's own name in the spinner must stay the same under every locale.
            assertEquals(res.getStringArray(R.array.languages)[i + 2], local.getStringArray(R.array.languages)[i + 2]);
        }
    }
}
