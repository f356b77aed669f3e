package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A street-hail order of a driver with two units, from the drawer to its total: the unit
 * picker and tariff confirmation reach MainFragment.bordurOrderConfirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class StreetHailTest extends OrderScreens {
    @Override
    String login() {
        return "сидоров"; // units 1 and 2: the unit is picked first
    }

    @Test
    public void aStreetHailOrderRunsToItsTotalMatchedByTheDriversOrderId() throws Exception {
        menu(MainMenuAction.START_FROM_THE_CURB);
        ListView units = dialog().findViewById(R.id.unitsListView);
        assertEquals("Такси Центр", units.getItemAtPosition(0).toString());
        units.performItemClick(null, 0, 0);
        host.pump();
        String tariff = dialogText();
        assertTrue(tariff, tariff.contains("Начать заказ с бордюра?") && tariff.contains("Посадка - 150 руб.\n")
                && tariff.contains("Километр за городом - 35 руб./км\n") && tariff.contains("Бесплатный пробег - 1,00 км"));
        yes(); // bordurOrderConfirmed
        String busy = host.received(server, "busy 1 2 0 ", 5_000);
        assertNotNull(busy);
        String driverOrderId = busy.substring(busy.lastIndexOf(' ') + 1);
        assertEquals(40, driverOrderId.length()); // sha1 of login and time
        assertTrue(await(() -> service().getCurrentOrder() != null && service().getCurrentOrder().id > 0, 5_000)); // set_order_id
        long id = service().getCurrentOrder().id;

        for (int k = 0; k < 9; k++) { // 20 m/s to the north: 2.4 km counted after the first fixes
            fix(55.720 + k * 0.0054, 37.600, 20);
            advance(30);
        }
        // a stop in traffic: under the tariff's 5 km/h for 60 s the waiting starts by itself, and ends on the move
        click(act.findViewById(R.id.waitBtn));
        assertTrue(dialogText(), dialogText().contains("недоступна"));
        dialog().dismiss();
        double lat = 55.720 + 8 * 0.0054;
        fix(lat, 37.600, 0);
        advance(5);
        String countdown = ((TextView) act.findViewById(R.id.waitBtn)).getText().toString();
        assertTrue(countdown, countdown.matches("Ожидание 5\\d"));
        for (int k = 0; k < 15 && !act.findViewById(R.id.continueBtn).isShown(); k++) {
            fix(lat, 37.600, 0);
            advance(5);
        }
        assertNotNull(host.received(server, "waiting " + id + " 1 0 0", 1_000));
        fix(lat + 0.0054, 37.600, 20);
        advance(5);
        fix(lat + 0.0108, 37.600, 20);
        assertNotNull(host.received(server, "waiting " + id + " 0 0 ", 5_000));
        click(act.findViewById(R.id.arrivedBtn));
        yes();
        String finish = host.received(server, "finish_order " + id, 5_000);
        assertNotNull(finish);
        assertEquals(driverOrderId, finish.split(" ")[8]);
        Order o = service().getFinishedOrder();
        String total = o.calculateTotal(o.finish_time, service().getSpecialZones()).total.toString();
        assertEquals(total, finish.split(" ")[6]);
    }
}
