/*
 * Drives the driver app's orders screens under Robolectric against the test dispatch server
 * `server`. Each test offers orders through it, waits with await for the UI or the service to
 * catch up, and checks either views or the commands the server received through host.received.
 * OrderScreens supplies offering, taking, GPS fixes and clock advance. RecyclerView binds only
 * rows on screen, so list() and orderRow scroll to every row before reading it. markers and tile
 * return null when nothing matches, so their callers retry inside await.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The orders list and its filters, reserving and taking an order, the map, the stops, the new-order popup. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends OrderScreens {
    /** The texts of all rows of the orders list, scrolled through. */
    String list() {
        // The loop ends at once when the list is not shown, giving "". A row that cannot be laid
        // out adds nothing. The texts are joined with no separator of their own.
        RecyclerView list = act.findViewById(R.id.ordersList);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; list.isShown() && i < list.getAdapter().getItemCount(); i++) {
            View row = OrderScreens.listRow(list, i);
            texts.append(row == null ? "" : Host.texts(row));
        }
        return texts.toString();
    }

    @Test
    public void anOfferedOrderJoinsTheListAndTheFiltersSplitNewDeferredMine() throws Exception {
        viewMode(0);
        // By default the list shows the seeded order at Тверская ул., 7 but not the one at
        // Шереметьево, which the deferred filter shows below.
        assertTrue(list(), list().contains("Тверская ул., 7") && !list().contains("Шереметьево"));
        // The regex below accepts only 60 to 58. A countdown counted from this receive_time, an
        // hour ahead of the phone, would fall far outside it.
        long serverNow = System.currentTimeMillis() / 1000 + 3600; // the phone's clock is an hour behind the server's
        server.offerOrder(Map.of("unit_id", 1L, "tarif_id", 1L, "driver_time", 60L, "receive_time", serverNow,
                "addresses", List.of(Map.of("address", "Новая ул., 1", "lat", 55.74, "lon", 37.62))));
        assertTrue(await(() -> list().contains("Новая ул., 1"), 5_000));
        TextView left = orderRow("Новая ул., 1").findViewById(R.id.driver_time); // time before taking, from its coming in
        assertTrue(left.getText().toString(), left.isShown() && left.getText().toString().matches("60|59|58"));
        click(act.findViewById(R.id.filterDeferred));
        assertTrue(list(), list().contains("Шереметьево") && !list().contains("Новая ул., 1"));
        click(act.findViewById(R.id.filterMine));
        // No order has been taken, so the mine filter leaves the list empty.
        assertEquals("", list());
    }

    @Test
    public void reservingAnOrderOpensTheArrivalTimesWithTheServersCountdownAndPickupDistance() throws Exception {
        // 55.74 − 55.7310 = 0.009° of latitude, about 1.0 km, which the pickup distance below must
        // show.
        for (int i = 0; i < 4; i++) { // the car stands 1 km south of the pickup; the heartbeat tells the server
            fix(55.7310, 37.62, 0);
            advance(1);
        }
        // lat > 55 means a heartbeat has carried a fix to the server. The reservation below needs
        // it for its pickup distance.
        assertTrue(await(() -> server.driver("driver1").lat > 55, 8_000));
        viewMode(0);
        offer("Новая ул., 1", 55.74, 37.62, 1, 1);
        assertTrue(await(() -> orderRow("Новая ул., 1") != null, 5_000));
        synchronized (server) { // the server answers once the dialog is up, as over a real network
            click(orderRow("Новая ул., 1").findViewById(R.id.clParent));
        }
        assertTrue(host.received(server, "reserve_order", 5_000) != null);
        assertTrue(await(() -> dialog().findViewById(R.id.timerStr) != null, 5_000));
        Dialog d = dialog();
        TextView timer = d.findViewById(R.id.timerStr);
        TextView pickup = d.findViewById(R.id.tvPickupDistance);
        // The countdown must read 0 to 30 ("[12]?\d|30") while the pickup distance is shown.
        assertTrue(await(() -> timer.getText().toString().matches("[12]?\\d|30") && pickup.isShown(), 5_000));
        assertEquals("1,0 км до клиента", pickup.getText().toString());
        TableRow times = (TableRow) ((TableLayout) d.findViewById(R.id.timeVariantsTable)).getChildAt(0);
        assertEquals("5мин", ((TextView) times.getChildAt(0)).getText().toString());
        assertEquals(0, ((MaterialButton) times.getChildAt(0)).getStrokeWidth()); // proposed: first beyond 2 min
        assertTrue(((MaterialButton) times.getChildAt(1)).getStrokeWidth() > 0);

        // The neutral button cancels the 10 min confirmation. The app must then release the
        // reservation and send no take_order within 500 ms.
        click(times.getChildAt(1)); // 10 min, then "cancel" in the confirmation
        assertTrue(dialogText(), dialogText().contains("Время подачи 10 мин"));
        click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(host.received(server, "unreserve_order", 5_000) != null);
        assertNull(host.received(server, "take_order", 500));
    }

    @Test
    public void takingAnOrderShowsMineAndTheCurrentOrderAndASecondIsForbidden() throws Exception {
        // Every media source gets a 100 ms duration, so the shadow player can load the error sound
        // that the refused second take plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the error sound
        long id = take("Новая ул., 1", 55.74, 37.62, 1, 1);
        // The trailing space keeps the quick-accept's 10 min from matching a longer number such as
        // 100.
        assertTrue(host.received(server, "take_order " + id + " 10 ", 1_000) != null);
        assertEquals(1, service().getOrderById(id, -1, -1).status);
        assertTrue(screen(), screen().contains("Новая ул., 1")
                && ((TextView) act.findViewById(R.id.timer1Text)).getText().toString().matches("10:00|9:5\\d"));

        act.onBackPressed(); // the list shows my orders; the quick-accept of another meets the unit's limit of 1
        host.pump();
        assertTrue(((MaterialButton) act.findViewById(R.id.filterMine)).isChecked());
        assertTrue(list(), list().contains("Новая ул., 1"));
        click(act.findViewById(R.id.filterNew));
        offer("Вторая ул., 2", 55.75, 37.62, 1, 1);
        assertTrue(await(() -> orderRow("Вторая ул., 2") != null, 5_000));
        click(orderRow("Вторая ул., 2").findViewById(R.id.default_btn));
        assertTrue(dialogText(), dialogText().contains("Сначала завершите текущий заказ"));
        // The second order is taken to get the next id. No take_order may reach the server for it.
        assertNull(host.received(server, "take_order " + (id + 1), 500));
    }

    @Test
    public void theMapMarksOrdersByTheirPickupPointAndTellsOfThoseWithoutOne() throws Exception {
        // The no-address order at 0, 0 gets no marker, so two markers are expected: the one shared
        // at Тверская and order 102's.
        offer("Тверская ул., 7, кафе", 55.7577, 37.6125, 1, 1); // where order 101 waits: one marker for both
        offer("Без адреса", 0, 0, 1, 1);
        viewMode(1);
        MapView map = act.findViewById(R.id.mvMain);
        assertTrue(await(() -> markers(map) != null && markers(map).size() == 2, 5_000)); // and order 102's
        // The overlay's item order is not fixed, so the shared marker is picked as the one not
        // holding a single order.
        MapPointInfo shared = (MapPointInfo) markers(map).getItem(0);
        if (shared.getOrders().size() == 1) {
            shared = (MapPointInfo) markers(map).getItem(1);
        }
        assertEquals(2, shared.getOrders().size());
        // The notice tells of the order without a pickup point.
        assertTrue(act.findViewById(R.id.mapNotice).isShown());
    }

    /**
     * Returns the first marker overlay of the map, or null before one is added.
     */
    static ItemizedIconOverlay<?> markers(MapView map) {
        for (Overlay o : map.getOverlays()) {
            if (o instanceof ItemizedIconOverlay) {
                return (ItemizedIconOverlay<?>) o;
            }
        }
        return null;
    }

    @Test
    public void atAStopTheDriverSeesItsOrdersAndRegistersThere() throws Exception {
        RecyclerView stops = act.findViewById(R.id.stopsList);
        // Waits for more than one stop tile to be on screen.
        assertTrue(await(() -> stops.isShown() && stops.getChildCount() > 1, 5_000));
        server.offerOrder(Map.of("unit_id", 1L, "create_stop_zone_id", 102L, // the tile counts it
                "addresses", List.of(Map.of("address", "Тверская ул., 20", "lat", 55.765, "lon", 37.605))));
        // Awaited because the tile's counts change only after the offer reaches the app.
        assertTrue(await(() -> Host.texts(tile(stops, "Тверская")).equals("Тверская\n0\n1\n"), 5_000));
        click(tile(stops, "Казанский вокзал"));
        assertEquals("Казанский вокзал", ((TextView) act.findViewById(R.id.zoneTitle)).getText().toString());
        // Picking the Казанский вокзал tile narrows the list to that stop's orders: order 102 at
        // Ленинский пр., 30, and nothing at Тверская.
        assertTrue(await(() -> list().contains("Ленинский пр., 30") && !list().contains("Тверская"), 5_000)); // order 102
        click(act.findViewById(R.id.checkInButton));
        assertTrue(dialogText(), dialogText().contains("Встать на стоянку «Казанский вокзал»?"));
        yes();
        assertTrue(await(() -> dialogText().contains("Вы встали на стоянку"), 5_000));
        // The server records zone 101 for the driver, and the stop's drivers count shows 1.
        assertEquals(101, server.driver("driver1").stopZone);
        assertTrue(await(() -> "1".equals(((TextView) act.findViewById(R.id.tvDriversCount)).getText().toString()), 5_000));
    }

    /**
     * Matches by the start of the tile's text and looks only at attached children, so only tiles
     * on screen are found.
     */
    static View tile(RecyclerView stops, String title) {
        for (int i = 0; i < stops.getChildCount(); i++) {
            if (Host.texts(stops.getChildAt(i)).startsWith(title)) {
                return stops.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void anOrderAnotherDriverHoldsShowsTheBlockAndItsQuickButtonDoesNotOfferIt() throws Exception {
        viewMode(0);
        long id = offer("Новая ул., 1", 55.74, 37.62, 1, 1);
        assertTrue(await(() -> orderRow("Новая ул., 1") != null, 5_000));
        server.sendToDriver("driver1", "reserve_order_status " + id + " 0 0 1"); // another driver reserved it
        assertTrue(await(() -> orderRow("Новая ул., 1").findViewById(R.id.order_icon).isShown(), 5_000));
        click(orderRow("Новая ул., 1").findViewById(R.id.default_btn));
        // The quick button must only show the reserved toast and never ask to take the order.
        assertEquals(act.getString(R.string.reserved_str), ShadowToast.getTextOfLatestToast());
        assertFalse(dialogText().contains(act.getString(R.string.take_order_quest)));
    }

    @Test
    public void theRowShowsTheDistanceByGpsThenTheServersPickupDistanceOfAReservation() throws Exception {
        viewMode(0);
        long id = offer("Новая ул., 1", 55.74, 37.62, 1, 1);
        assertTrue(await(() -> orderRow("Новая ул., 1") != null, 5_000));
        for (int i = 0; i < 4; i++) { // the car stands 1 km south of the pickup
            fix(55.7310, 37.62, 0);
            advance(1);
        }
        // Before any reservation, the row's distance comes from the GPS fix and carries "~".
        assertTrue(await(() -> Host.texts(orderRow("Новая ул., 1")).contains("~1,0 км до подачи"), 5_000));
        assertTrue(await(() -> server.driver("driver1").lat > 55, 15_000)); // the heartbeat tells the server
        click(orderRow("Новая ул., 1").findViewById(R.id.clParent)); // reserved: the server tells the distance
        assertTrue(await(() -> service().getOrderById(id, -1, -1).pickup_distance > 0, 5_000));
        // Switching filters away and back makes the rows bind again, so the server's
        // pickup_distance appears without "~".
        click(act.findViewById(R.id.filterDeferred)); // the rows drawn anew
        click(act.findViewById(R.id.filterNew));
        assertTrue(await(() -> Host.texts(orderRow("Новая ул., 1")).contains("1,0 км до клиента"), 5_000));
    }

    @Test
    public void aNewOrderOpensThePopupWhereTheDriverReservesAndTakesIt() throws Exception {
        // A heartbeat has gone out before the offer. With no fix yet it carries 0 0, which is why
        // pickup_distance stays 0 below.
        assertNotNull(host.received(server, "heartbeat", 6_000)); // no fix yet: 0 0
        long id = offer("Новая ул., 1", 55.74, 37.62, 1, 1); // the app is shown: by default the popup opens
        Intent popup = popup();
        assertEquals(id, popup.getLongExtra("order_id", 0));
        // The popup intent is only recorded, so the activity is built from it here.
        NewOrderNotificationActivity dialog = Robolectric.buildActivity(NewOrderNotificationActivity.class, popup).setup().get();
        assertTrue(await(() -> Host.texts(dialog.findViewById(R.id.llAddresses)).contains("Новая ул., 1"), 5_000));
        click(dialog.findViewById(R.id.bTakeOrder));
        assertTrue(host.received(server, "reserve_order " + id, 5_000) != null);
        TableRow times = (TableRow) ((TableLayout) dialog.findViewById(R.id.tlTakeOrderButtons)).getChildAt(0);
        // The third button is 15 min, which must appear in take_order, and taking it finishes the
        // popup.
        click(times.getChildAt(2)); // 15 min
        assertTrue(host.received(server, "take_order " + id + " 15 ", 5_000) != null);
        assertTrue(dialog.isFinishing());
        assertTrue(await(() -> service().getOrderById(id, -1, -1).status == 1, 5_000));
        // The delta of 0 requires exactly 0.
        assertEquals(0, service().getOrderById(id, -1, -1).pickup_distance, 0); // no distance from 0°, 0°
    }

    @Test
    public void cancellingTheShownOrderShowsTheNextWithTheCountDownAndCloseWaitsForTheService() throws Exception {
        offer("Новая ул., 1", 55.74, 37.62, 1, 1);
        // The controller is kept so that a second intent and a pause and resume can be delivered
        // to the same activity.
        ActivityController<NewOrderNotificationActivity> popup = Robolectric.buildActivity(NewOrderNotificationActivity.class, popup()).setup();
        NewOrderNotificationActivity dialog = popup.get();
        assertTrue(await(() -> Host.texts(dialog.findViewById(R.id.llAddresses)).contains("Новая ул., 1"), 5_000));
        offer("Новая ул., 2", 55.74, 37.62, 1, 1);
        // The second order's intent reaches the open popup, which then counts 2 new orders.
        popup.newIntent(popup());
        TextView total = dialog.findViewById(R.id.tvTotalNewOrders);
        assertEquals(act.getString(R.string.total_new_orders, 2), total.getText().toString());
        // Cancel drops the shown order and moves to the next, and the count falls to 1.
        click(dialog.findViewById(R.id.bCancel));
        assertTrue(await(() -> Host.texts(dialog.findViewById(R.id.llAddresses)).contains("Новая ул., 2"), 5_000));
        assertEquals(act.getString(R.string.total_new_orders, 1), total.getText().toString());
        popup.pause().resume(); // bound again, not yet connected: the first tap only binds
        dialog.findViewById(R.id.bClose).performClick();
        // The pump lets the service connection arrive between the two taps, so the second tap
        // closes the popup.
        host.pump();
        click(dialog.findViewById(R.id.bClose));
        assertTrue(dialog.isFinishing());
    }
}
