package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import java.time.Duration;
import java.util.Map;

/** Base of the order tests: the signed-in driver's orders list, the app's clock and its GPS. */
abstract class OrderScreens extends SignedIn {
    /** Time passes: the monotonic clock runs on and the service's TimeControlThread moves the app's time with it. */
    void advance(long seconds) throws InterruptedException {
        long target = service().getTimestampWithTimeCorrection() + seconds;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertTrue(await(() -> service().getTimestampWithTimeCorrection() >= target, 5_000));
    }

    /** A GPS fix reaches the service's location listener. */
    void fix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(act.getSystemService(LocationManager.class)).simulateLocation(l);
        host.pump();
    }

    /** Picks a view mode (0 list, 1 map, 2 stops) in the menu of the view button. */
    void viewMode(int raw) {
        click(act.findViewById(R.id.bViewMode));
        RecyclerView modes = act.findViewById(R.id.viewModesList);
        click(modes.findViewHolderForAdapterPosition(raw).itemView);
    }

    /** The row of the orders list that shows the text, scrolled into view as the driver scrolls to it; or null. */
    View orderRow(String text) {
        RecyclerView list = act.findViewById(R.id.ordersList);
        for (int i = 0; list.isShown() && i < list.getAdapter().getItemCount(); i++) {
            View row = listRow(list, i);
            if (row != null && Host.texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** A list's row scrolled into view and laid out at once, as the next frame lays it out; null if there is none. */
    static View listRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? null : row.itemView;
    }

    /** The dispatcher offers an order at that place, one address, with a quick-accept button of 10 min. */
    long offer(String address, double lat, double lon, long unit, long tarif) throws InterruptedException {
        long id = server.offerOrder(Map.of("unit_id", unit, "tarif_id", tarif, "default_btn", 10L,
                "addresses", java.util.List.of(Map.of("address", address, "lat", lat, "lon", lon))));
        assertTrue(await(() -> service().getOrderById(id, -1, -1) != null, 5_000));
        return id;
    }

    /** The list view, the offered order taken with its quick-accept button: the current order screen opens. */
    long take(String address, double lat, double lon, long unit, long tarif) throws InterruptedException {
        viewMode(0);
        return take(address, offer(address, lat, lon, unit, tarif));
    }

    /** The offered order, its row found in the list by its address, taken with its quick-accept button. */
    long take(String address, long id) throws InterruptedException {
        assertTrue(await(() -> orderRow(address) != null, 5_000));
        click(orderRow(address).findViewById(R.id.default_btn));
        yes();
        assertTrue(await(() -> shown(CurrentOrder_Fragment.class) != null
                && act.findViewById(R.id.arrived_at_the_boardingBtn).isShown(), 10_000));
        return id;
    }

    /** "Yes" in the dialog on top. */
    void yes() {
        click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The next new-order popup the app started, or null. */
    Intent popup() {
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            if (NewOrderNotificationActivity.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }
}
