/*
 * Tests the floating mini-taximeter of a street-hail ride. startCurbRide() starts the ride from
 * the drawer and waits for the service's current order and the ride screen's arrived button.
 * overlays() reads the windows held by the service's window manager and keeps those that contain
 * tvWaiting. The test pauses the activity first without the overlay permission and then with it,
 * checking whether the floating window appears, and that it goes on resume.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** A street-hail ride: the floating mini-taximeter. */
@RunWith(RobolectricTestRunner.class)
public class CurbRideTest extends SignedIn {
    /** From the drawer, confirmed: the ride's screen with the taximeter running. */
    void startCurbRide() throws Exception {
        menu(MainMenuAction.START_FROM_THE_CURB);
        // The positive button confirms the start in the drawer's dialog.
        click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(await(() -> service().getCurrentOrder() != null && service().getCurrentOrder().status == 3
                && act.findViewById(R.id.arrivedBtn) != null && act.findViewById(R.id.arrivedBtn).isShown(), 5_000));
    }

    /** The windows on screen that are the floating taximeter. */
    List<View> overlays() {
        WindowManager wm = (WindowManager) service().getSystemService(Context.WINDOW_SERVICE);
        // Copies the shadow's view list, so removeIf leaves the window manager's own list
        // untouched.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        views.removeIf(v -> v.findViewById(R.id.tvWaiting) == null);
        return views;
    }

    @Test
    public void leavingTheRideScreenFloatsTheTaximeterOnceOverlaysAreAllowed() throws Exception {
        startCurbRide();
        host.activity.pause(); // without the overlay permission: the app asks for it
        host.pump();
        Intent ask = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ServiceDialogActivity.class.getName(), ask.getComponent().getClassName());
        // The dialog activity tells the request apart by its Type extra; 0 is only the default
        // when the extra is missing.
        assertEquals(23, ask.getIntExtra("Type", 0));
        assertTrue(overlays().isEmpty());
        host.activity.resume();
        host.pump();

        // With the permission granted, the same pause must now add exactly one overlay window.
        ShadowSettings.setCanDrawOverlays(true);
        host.activity.pause();
        assertTrue(await(() -> overlays().size() == 1, 2_000));
        TextView total = overlays().get(0).findViewById(R.id.tvTotalSum);
        // The total must start with 150 followed by a space, so a text such as 1500 would not
        // match.
        assertTrue(total.getText().toString(), total.getText().toString().startsWith("150 "));
        host.activity.resume(); // back in the app: the floating taximeter goes
        assertTrue(await(() -> overlays().isEmpty(), 5_000));
    }
}
