/*
 * Robolectric tests that work the driver's screens through the drawer menu, the status button and
 * dialogs, then check the fake server's driver record and received command lines, the preferences
 * in act.sPref, and the service's state. The activity, server, host and helpers such as menu,
 * dialog, click, await and balance come from OrderScreens. Changes arrive asynchronously, so most
 * checks poll with await until a timeout in milliseconds instead of asserting at once.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The driver's account from the drawer: car, status and autotake, paid services, shifts, rating, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends OrderScreens {
    @Test
    public void chosenCarReachesTheServerAndTheDrawerHeader() throws Exception {
        TextView number = act.findViewById(R.id.tvCarNumber);
        // The first number must be shown before the choice opens, so the later wait on the second
        // number proves the choice and not the initial load.
        assertTrue(await(() -> number.getText().toString().equals("А123ВС77"), 5_000));
        menu(MainMenuAction.CHOOSE_CAR);
        ListView cars = dialog().findViewById(R.id.lvCars);
        assertEquals(2, cars.getAdapter().getCount());
        // Position 1 is the second of the two cars; afterwards the header must show its number and
        // model and the server must hold its id 12 for driver1.
        cars.performItemClick(null, 1, 1);
        assertTrue(await(() -> number.getText().toString().equals("В456ОР77"), 5_000));
        assertEquals("Kia Rio", ((TextView) act.findViewById(R.id.tvCarInfo)).getText().toString());
        assertEquals(12, server.driver("driver1").carId);
    }

    @Test
    public void theActiveCarFarDownALongListOpensTheChoice() throws Exception {
        StringBuilder cars = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            // Builds 30 comma-separated entries with ids 1 to 30 and numbers А1ВС77 to А30ВС77,
            // with no comma before the first.
            cars.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"nomer\":\"А").append(i).append("ВС77\"}");
        }
        // The JSON is URL-encoded as the argument of a "cars" command pushed to driver1;
        // current_car_id 30 makes the last row, position 29, the active one.
        server.sendToDriver("driver1", "cars " + URLEncoder.encode("{\"current_car_id\":30,\"cars\":[" + cars + "]}", "UTF-8"));
        // Waiting for all 30 cars in the service makes the dialog open on the full list.
        assertTrue(await(() -> service().getCarList().size() == 30, 5_000));
        menu(MainMenuAction.CHOOSE_CAR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the active row is marked
        // The test passes only if the dialog is still up after that delayed work with the active
        // row at the bottom.
        assertTrue(dialog().isShowing());
    }

    @Test
    public void statusCardsOpenedDuringAnOrderStillOpenAfterIt() throws Exception {
        // The order's id is kept so the server can cancel it later.
        long id = take("Новая ул., 1", 55.74, 37.62, 1, 1);
        // Back, then pumping pending work, returns to the main screen before its status button is
        // tapped.
        act.onBackPressed();
        host.pump();
        View work = act.findViewById(R.id.cvStatusWork), rest = act.findViewById(R.id.cvStatusRest);
        click(act.findViewById(R.id.fabBusyAndCurb));
        assertTrue(await(() -> work.isShown() && !rest.isShown(), 5_000)); // no break with an order
        server.setOrderStatus(id, 5); // the client cancels
        // The first tap below closes the cards still open from the order; the second reopens them,
        // now with the break card shown since no order is current.
        assertTrue(await(() -> service().getCurrentOrder() == null, 5_000));
        click(act.findViewById(R.id.fabBusyAndCurb));
        assertTrue(await(() -> !work.isShown(), 5_000));
        click(act.findViewById(R.id.fabBusyAndCurb));
        assertTrue(await(() -> work.isShown() && rest.isShown(), 5_000));
    }

    /** Taps the status button, then the card of a status. */
    private void status(int card) {
        click(act.findViewById(R.id.fabBusyAndCurb));
        // The card id must belong to the panel the first tap opened.
        click(act.findViewById(card));
    }

    @Test
    public void workingStatusAndAutotakeSettingsReachTheServer() throws Exception {
        // The shadow settings report that the app may draw overlays for the status and autotake
        // steps that follow.
        ShadowSettings.setCanDrawOverlays(true);
        TextView title = act.findViewById(R.id.tvStatusTitle);
        status(R.id.tvStatusRest);
        // On the server, 0 is the break status and 1 is work; the robot status checked later is 2.
        assertTrue(await(() -> server.driver("driver1").workingStatus == 0, 5_000));
        assertEquals("Перерыв", title.getText().toString());
        status(R.id.tvStatusWork);
        assertTrue(await(() -> server.driver("driver1").workingStatus == 1, 5_000));

        // In the autotake dialog, progress 19 gives 5000 m, and the min-price switch with 250
        // makes the command "autotake_settings 5000 250".
        click(act.findViewById(R.id.bConfigAutotake));
        AlertDialog settings = (AlertDialog) dialog();
        ((SeekBar) settings.findViewById(R.id.sbAutotakeRadius)).setProgress(19); // 5 km
        ((SwitchCompat) settings.findViewById(R.id.swAutotakeMinPrice)).setChecked(true);
        ((TextView) settings.findViewById(R.id.tvAutotakeMinPriceValue)).setText("250");
        // OK stores the distance in preferences and in the service's parameters and sends the
        // command; the switch turns on getHighPrice.
        click(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(5000, act.sPref.getInt("AutotakeDistance", 0));
        assertEquals(5000, service().getAutotakeParameters().getDistance());
        assertTrue(service().getAutotakeParameters().getHighPrice());
        assertTrue(host.received(server, "autotake_settings 5000 250", 5_000) != null);
    }

    @Test
    public void paidAutotakeBoughtOpensTheOrderTheRobotTookForTheDriver() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // True only while the showing dialog has a servicePrice view, so another dialog does not
        // count as the offer.
        BooleanSupplier offered = () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.servicePrice) != null;
        status(R.id.tvStatusRobot); // the paid time is over: the services to buy come instead
        assertTrue(await(offered, 5_000));
        turnScreen(); // the list, which has lost its purchase, closes
        assertFalse(dialog().isShowing());
        status(R.id.tvStatusRobot);
        assertTrue(await(offered, 5_000));
        AlertDialog services = (AlertDialog) dialog();
        assertTrue(dialogText().contains("100 руб."));
        // The list is the title's grandparent; clicking its first row selects that service before
        // OK buys it.
        RecyclerView list = (RecyclerView) services.findViewById(R.id.serviceTitle).getParent().getParent();
        list.getChildAt(0).performClick();
        click(services.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(await(() -> dialogText().contains("Автовзятие заказов"), 5_000));
        assertTrue(await(() -> server.driver("driver1").workingStatus == 2, 5_000));
        assertEquals(WorkingStatus.ROBOT, service().getWorkingStatus());
        // If the balance started at the 1500 the settings test compares, 1400 is that less the 100
        // руб. service.
        assertTrue(await(() -> balance().equals("1400 руб."), 5_000));

        // Preferences are written directly; reloading must then send the new 2000 m and 300
        // limits.
        act.sPref.edit().putInt("AutotakeDistance", 2000).putBoolean("AutotakeMinPrice", true)
                .putFloat("AutotakeMinPriceValue", 300).commit();
        service().reloadAutotakeSettings(); // as the autotake dialog does
        assertTrue(host.received(server, "autotake_settings 2000 300", 5_000) != null);
        for (int k = 0; k < 4; k++) { // the location filter's four fixes
            // Fixes at 55.75, 37.62 one second apart; the heartbeat must then carry them to six
            // decimals.
            fix(55.75, 37.62, 0);
            advance(1);
        }
        assertTrue(await(() -> List.copyOf(server.received).stream()
                .anyMatch(r -> r.matches("driver1> heartbeat \\d+ 55\\.750000 37\\.620000 .*")), 15_000)); // the next heartbeat
        // The address lies 0.01° of latitude north, about 1.1 km, inside the 2000 m radius, and
        // its fix price 300 meets the 300 minimum.
        long id = server.offerOrder(Map.of("unit_id", 1L, "tarif_id", 1L, "fix_price", "300",
                "addresses", List.of(Map.of("address", "Ближняя ул., 3", "lat", 55.76, "lon", 37.62)))); // 1.1 km: the robot takes it
        assertTrue(await(() -> service().getOrderById(id, -1, -1) != null, 5_000));
        // popup() returns the intent for the new-order activity, which must carry the robot's
        // order id.
        Intent popup = popup();
        assertEquals(id, popup.getLongExtra("order_id", 0));
        ActivityController<NewOrderNotificationActivity> dialog = Robolectric.buildActivity(NewOrderNotificationActivity.class, popup).setup();
        // Built from that intent, the activity must title the order as autotaken rather than as a
        // plain offer.
        assertEquals(act.getString(R.string.autotake_order_title), ((TextView) dialog.get().findViewById(R.id.tvTitle)).getText().toString());
        dialog.pause().stop().destroy(); // its map ends with it
    }

    @Test
    public void shiftIsBoughtFromTheListTheServerSends() throws Exception {
        menu(MainMenuAction.BUY_SHIFT);
        // The shift list dialog must come first; after OK the message dialog follows.
        serviceDialog(ServiceDialogActivity.TYPE_SHIFTS);
        AlertDialog list = (AlertDialog) dialog();
        assertTrue(dialogText().contains("Смена 12 ч\n+ за заказ по тарифу\nКупить смену 24 ч. за 500"));
        // Row 0 is the 12 h shift; pumping lets the confirmation dialog appear before its OK is
        // pressed.
        list.getListView().performItemClick(null, 0, 0); // 12 h
        host.pump();
        click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        serviceDialog(ServiceDialogActivity.TYPE_MESSAGE);
        assertTrue(dialogText().contains("Смена куплена до"));
        assertTrue(await(() -> balance().equals("1200 руб."), 5_000));
    }

    @Test
    public void friendIsInvitedWithTheDriversCode() throws Exception {
        menu(MainMenuAction.INVITE_FRIEND);
        serviceDialog(ServiceDialogActivity.TYPE_CONNECT_FRIEND);
        // The driver's invitation code shown in the dialog must also start the shared text.
        assertTrue(dialogText().contains("Код приглашения: D7-1"));
        click(dialog().findViewById(R.id.share_link));
        // The share link starts a chooser; the text to share sits in the intent under its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Код приглашения: D7-1\nДруг получит бонус 500"));
    }

    @Test
    public void settingsReachThePrefsAndTheToolbarWarnings() throws Exception {
        menu(MainMenuAction.SETTINGS);
        ((SeekBar) act.findViewById(R.id.sbNotificationRadius)).setProgress(19);
        // Notification radius uses the same scale as autotake: progress 19 gives 5000 m.
        assertEquals(5000, act.sPref.getInt("NotifyDistance", 0));
        ((TextView) act.findViewById(R.id.etBalanceThreshold)).setText("2000");
        assertEquals("2000", act.sPref.getString("BalanceThreshold", ""));
        ((TextView) act.findViewById(R.id.etShiftThreshold)).setText("10"); // asks the server for the shift time
        assertTrue(await(() -> act.findViewById(R.id.vShiftNotifiy).getVisibility() == View.VISIBLE, 5_000)); // 8 h < 10 h
        assertEquals(View.VISIBLE, act.findViewById(R.id.vBalanceNotify).getVisibility()); // 1500 < 2000
        // an OBD protocol picked and then picked back is saved again; the service restarts meanwhile
        Spinner protocol = act.findViewById(R.id.spProtocol);
        protocol.setSelection(1);
        // The defaults differ, 0 here and 1 below, so each wait passes only once the stored value
        // truly changed.
        assertTrue(await(() -> act.sPref.getInt(MainMaterialActivity.OBD2_PROTOCOL, 0) == 1, 5_000));
        ((SwitchCompat) act.findViewById(R.id.swNotificationRadiusAll)).toggle();
        protocol.setSelection(0);
        assertTrue(await(() -> act.sPref.getInt(MainMaterialActivity.OBD2_PROTOCOL, 1) == 0, 5_000));
    }

    @Test
    public void ratingScreenShowsTheFactorsAndTheHistory() throws Exception {
        // Event timestamps are in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        List<Map<String, Object>> events = server.driver("driver1").ratingEvents;
        // The events are added under the server's lock, as the list belongs to the fake server.
        synchronized (server) {
            events.add(Map.of("id", 1, "ts", now, "type", "intensity_add", "points", 12, "order", 101, "comment", "Заказы за неделю"));
            events.add(Map.of("id", 2, "ts", now, "type", "refuse_order", "points", -5, "order", 102, "comment", "Отказ от заказа"));
            events.add(Map.of("id", 3, "ts", now, "type", "autotake", "points", 6, "order", 103, "comment", ""));
        }
        ((DrawerLayout) act.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false); // where the driver reads the rating
        TextView header = act.findViewById(R.id.tvRating);
        // the drawer's header shows the rating that the server sent at sign-in, whenever it came
        ((DrawerLayout) act.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The rating is shown with two decimals and a decimal comma.
        assertTrue(await(() -> header.getText().toString().equals("4,50"), 5_000));
        click(act.findViewById(R.id.llRating));
        TextView total = act.findViewById(R.id.tvTotalRating);
        // 12 - 5 + 6 = 13 points of 70; 13 / 70 × 5 = 0.93, shown as 0,9 of 5.
        assertTrue(await(() -> total.getText().toString().equals("13 из 70 (0,9 из 5)"), 5_000)); // 12 - 5 + 6 of 50 + 20
        assertTrue(screen().contains("Интенсивность"));
        RecyclerView history = act.findViewById(R.id.rvRatingHistory);
        // All three events appear in the history, including the autotake one with an empty
        // comment.
        assertEquals(3, history.getAdapter().getItemCount());
    }
}
