/*
 * Checks the count of finished orders over the last 24 hours that the service keeps in the
 * "TADRIVER" preferences under "ordersTimes", a bracketed, comma-separated list of epoch seconds.
 * Entries older than a day drop out, and setFinishedOrder appends one time per distinct order.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The orders-per-24-hours counter the leave-feedback prompt reads. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTimesTest {
    @Test
    public void eachFinishedOrderCountsOnceForADay() {
        TalmefenService service = Robolectric.buildService(TalmefenService.class).create().get();
        SharedPreferences prefs = service.getSharedPreferences("TADRIVER", 0);
        long now = System.currentTimeMillis() / 1000;
        // 90 000 s is past a day (86 400 s) and 3 600 s is within it, so one entry counts. commit
        // writes at once, before the service reads.
        prefs.edit().putString("ordersTimes", "[" + (now - 90_000) + "," + (now - 3_600) + "]").commit();
        assertEquals(1, service.getFinishedOrdersCount()); // yesterday's is past

        Order order = new Order();
        service.setFinishedOrder(order);
        // Setting the same order twice and then null adds a single time.
        service.setFinishedOrder(order); // the same order again
        service.setFinishedOrder(null);
        assertEquals(2, service.getFinishedOrdersCount());
        // The list holds exactly the recent old entry and the new one, so the stale entry is
        // removed, not only skipped.
        String[] times = prefs.getString("ordersTimes", "").replaceAll("[\\[\\] ]", "").split(",");
        assertEquals(2, times.length);
        assertEquals(String.valueOf(now - 3_600), times[0]);
        assertEquals(now, Long.parseLong(times[1]), 2); // the clock may tick on meanwhile
        service.onDestroy();
    }
}
