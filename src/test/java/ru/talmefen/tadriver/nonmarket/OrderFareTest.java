package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The taximeter's fare (Order.calculateTotal) on a finished ride of a split-time tariff. */
@RunWith(RobolectricTestRunner.class)
public class OrderFareTest {
    static Order finishedRide() {
        Order order = new Order();
        order.unit = new TAUnit(1, "Город");
        order.unit.free_waiting = 3;                       // min free at the pickup
        order.tarif.tarif_landing = TDecimal.fromString("100");
        order.tarif.tarif_waiting = TDecimal.fromString("3");  // per min
        order.tarif.tarif_distance = TDecimal.fromString("20"); // per km
        order.tarif.tarif_time = TDecimal.fromString("5");      // per min
        order.tarif.free_waiting_after_start = 2;
        order.status = 4;
        order.boarding_time2 = 1_000_000;                  // arrived
        order.boarding_time3 = 1_000_600;                  // boarded 10 min later
        order.waiting = 60;
        order.finish_time = 1_000_600 + 1_500;
        HashMap<Integer, DistancesInZone> d = new HashMap<>();
        d.put(Order.CITY_ZONE, new DistancesInZone(10, 0, 0));
        d.put(Order.SUBURB_ZONE, new DistancesInZone(0, 0, 0));
        order.setZoneDistances(d);
        return order;
    }

    @Test
    public void splitTimeFareAddsLandingPaidWaitingDistanceAndRide() {
        Order.CalculationResult r = finishedRide().calculateTotal(1_002_100, new SparseArray<>());
        // waiting: (600 - 3*60) + 60 - 2*60 = 360 s -> 18; ride: 1500 - 60 = 1440 s -> 120; distance 10 km -> 200
        assertEquals(360, r.waitingTime);
        assertEquals(1440, r.rideTime);
        assertEquals("438", r.total.toString());
    }
}
