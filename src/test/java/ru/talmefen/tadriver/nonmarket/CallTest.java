/*
 * Signs in as driver3, whose unit has the server call the client, and tests calls to the
 * dispatcher from the drawer on a device that reports telephony. row() opens the call dialog,
 * checks that the dispatcher's number is listed and returns the first list row with its phone and
 * Viber buttons. started() takes the next activity the app launched, so each click is followed by
 * exactly one read. The tests cover a granted call permission, a refused one, and the
 * call-to-client button on a taken order.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calling the dispatcher from the drawer: the numbers the server gave at sign-in, by phone or Viber; the server calls the client. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends OrderScreens {
    @Override
    String login() {
        return "driver3"; // unit 2: the server calls the client (driver2client_callback)
    }

    /**
     * Runs before each test, so the package manager reports telephony before any call dialog is
     * built.
     */
    @Before
    public void phone() {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    private View row() {
        menu(MainMenuAction.CALL_TO_DISPATCHER);
        assertTrue(dialogText().contains("Диспетчер\n+74950000000"));
        // The first child of the dialog's list view is the dispatcher's row, which holds the
        // buttons the tests click.
        return ((AlertDialog) dialog()).getListView().getChildAt(0);
    }

    private Intent started() {
        // Each call takes one intent off the app's queue of started activities, so a second read
        // after a single click returns a later intent or none.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void dispatcherIsCalledByPhoneAndViber() {
        // Granting CALL_PHONE and installing a package named com.viber.voip lets the row place a
        // direct call and also hand the number to that package.
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        PackageInfo viber = new PackageInfo();
        viber.packageName = "com.viber.voip";
        shadowOf(host.app.getPackageManager()).installPackage(viber);
        View row = row();
        click(row.findViewById(R.id.bCallPhone));
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+74950000000", call.getData().getSchemeSpecificPart());
        click(row.findViewById(R.id.bCallViber));
        Intent viberCall = started();
        assertEquals("com.viber.voip", viberCall.getPackage());
        // The plus sign of the number is percent-encoded as %2B inside the viber URI.
        assertEquals("viber://call?number=%2B74950000000", viberCall.getDataString());
    }

    @Test
    public void refusedCallPermissionOpensTheDialer() {
        // Without a grant, the phone button first asks for CALL_PHONE; answering no falls back to
        // ACTION_DIAL, which opens the dialer with the number.
        click(row().findViewById(R.id.bCallPhone));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissions(host.activity, false);
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+74950000000", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void theServerCallsTheClientAndTheAppTakesItsCallStatus() throws Exception {
        // take() from OrderScreens takes an order at this address and point; the id it returns
        // must appear in the call2client line the server receives.
        long id = take("Ленинградский пр., 40", 55.790, 37.540, 2, 3);
        assertFalse(act.findViewById(R.id.clientInformedLayout).isShown());
        // The client-informed layout stays hidden before the call; after the confirmed call the
        // service's order must carry call1_status 1.
        click(act.findViewById(R.id.callBtn));
        yes();
        assertNotNull(host.received(server, "call2client " + id, 5_000));
        assertTrue(await(() -> service().getOrderById(id, -1, -1).call1_status == 1, 5_000));
    }
}
