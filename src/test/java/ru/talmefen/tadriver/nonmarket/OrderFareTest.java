/*
 * Builds one finished ride with a known tariff and checks the fare that calculateTotal derives
 * from it. Each test then changes one tariff or order field to reach a single branch: the shared
 * free-time allowance, a fractional free trip time, a fixed price, options and percents, the card
 * increase, the final minimum, and rounding with a discount. finishedRide is the fixture every
 * fare test starts from, and total() evaluates it at its own finish time with no special zones.
 * The last test checks TDecimal.roundPrice directly against a table of codes and prices.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The taximeter's fare (Order.calculateTotal) on a finished ride, its tariff's branches, and TDecimal.roundPrice. */
@RunWith(RobolectricTestRunner.class)
public class OrderFareTest {
    /**
     * Every test gets a fresh Order from here, so a field changed in one test never reaches
     * another. The timeline is arrival at 1_000_000, boarding 600 s later, a ride ending 1500 s
     * after boarding, and 60 s of waiting after boarding.
     */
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
        // Only the city zone has distance (10), so every distance term below is 10 × 20 = 200.
        order.setZoneDistances(d);
        return order;
    }

    @Test
    public void splitTimeFareAddsLandingPaidWaitingDistanceAndRide() {
        // 1_002_100 equals finish_time (1_000_600 + 1_500), so the whole ride counts.
        Order.CalculationResult r = finishedRide().calculateTotal(1_002_100, new SparseArray<>());
        // waiting: (600 - 3*60) + 60 - 2*60 = 360 s -> 18; ride: 1500 - 60 = 1440 s -> 120; distance 10 km -> 200
        assertEquals(360, r.waitingTime);
        assertEquals(1440, r.rideTime);
        // 100 landing + 18 waiting (6 min × 3) + 120 ride (24 min × 5) + 200 distance = 438.
        assertEquals("438", r.total.toString());
    }

    /**
     * Evaluates at the order's own finish_time with an empty special-zones array and returns the
     * total's string form.
     */
    static String total(Order order) {
        return order.calculateTotal(order.finish_time, new SparseArray<>()).total.toString();
    }

    @Test
    public void totalTimeModeSpendsOneFreeAllowanceOnWaitingAndRide() {
        Order order = finishedRide();
        order.tarif.freeTimeType = Tarif.FreeTimeType.TotalTime;
        // Sum: 100 + 3 + 105 + 200 = 408.
        order.tarif.free_total_time = 10;
        // paid waiting at the pickup 420 s stays within the 600 s allowance; its rest (180 s) is taken off the ride:
        // ride 1440 - 180 = 1260 s -> 105; waiting after boarding 60 s -> 3; distance 200
        assertEquals("408", total(order));
    }

    @Test
    public void aFractionalFreeTripTimeIsFreeInFull() {
        Order order = finishedRide();
        order.finish_time += 30; // ride 1470 s
        // 24 min would free only 1440 s and leave 30 s paid, so the test needs the 0.75 min
        // counted. 438 − 120 ride = 318.
        order.tarif.free_trip_time = 24.75f; // 1485 s free: no ride time is paid
        assertEquals("318", total(order));
    }

    @Test
    public void aFixedPriceTakesOnlyPaidWaitingAndTheRushIncrease() {
        Order order = finishedRide();
        order.fix_price = TDecimal.fromString("450");
        order.increase_rush_order = TDecimal.fromString("50");
        // The 100 option with no percent must not be added under a fixed price. 450 + 18 + 50 =
        // 518.
        order.carOptions.put(1L, new CarOption(1, "Кресло", TDecimal.fromString("100"), TDecimal.fromString("0")));
        // waiting (420 + 60 - 120) s -> 18; no distance, ride time nor options
        assertEquals("518", total(order));
    }

    @Test
    public void optionsDeferralAndCardIncreaseGoOnTheTariffPrice() {
        Order order = finishedRide();
        // Option 1 adds 50 plus 10 % (43.8 of 438), and option 2 adds 5 % (21.9).
        order.carOptions.put(1L, new CarOption(1, "Кресло", TDecimal.fromString("50"), TDecimal.fromString("10")));
        order.carOptions.put(2L, new CarOption(2, "Багаж", TDecimal.fromString("0"), TDecimal.fromString("5")));
        order.increase_defer = TDecimal.fromString("20");
        // percents of 438 each, not compounded: 438 + 50 + 43.8 + 21.9 + 20 = 573.7
        assertEquals("573.70", total(order));
        order.bank_card_increase2Client = TDecimal.fromString("0.03");
        Order.CalculationResult r = order.calculateTotal(order.finish_time, new SparseArray<>());
        // 573.70 × 1.03 = 590.911, kept as 590.91. The total before the card percent stays at
        // 573.70.
        assertEquals("590.91", r.total.toString()); // x 1.03, cut to kopecks
        assertEquals("573.70", r.totalWithoutCardPercent.toString());
        // the taximeter's row of the 10 % option shows the price its percent is taken of
        TaximeterRowData row = new TaximeterRowData("Кресло", "% ₽", TaximeterRowData.Type.price, "10", new TDecimal(0, 0), null);
        HashMap<TaximeterAdapter.UpdatableIndex, Integer> updatable = new HashMap<>();
        updatable.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.option, 1), 0);
        // Index 1 is the option's id and maps to row 0. updateInfo fills that row from the result,
        // so it shows 438, the tariff price before options.
        new TaximeterAdapter(new ArrayList<>(List.of(row)), updatable, 0).updateInfo(r);
        assertEquals("438", row.getValueString());
    }

    @Test
    public void aFinalMinimumChargesLandingAndWaitingOnly() {
        Order order = finishedRide();
        order.tarif.tarif_minimal_is_final = 1;
        // The final minimum keeps only landing 100 + waiting 18 = 118, with no distance or ride
        // time.
        assertEquals("118", total(order));
    }

    @Test
    public void theDiscountComesAfterRoundingAndTheTotalStaysAtLeastZero() {
        Order order = finishedRide();
        // Code −1 rounds to tens half up (14.99 → 10, 15 → 20 in the table below), so 440 − 15 =
        // 425. A 1000 discount floors the total at 0.
        order.tarif.rounding_price = -1; // 438 -> 440
        order.max_discount = TDecimal.fromString("15");
        assertEquals("425", total(order));
        order.max_discount = TDecimal.fromString("1000");
        assertEquals("0", total(order));
    }

    @Test
    public void roundPriceCodesPickTheStepAndTheDirection() {
        // Some codes round by halves (−1.5: 124.99 → 100, 125 → 150) and some round any excess up
        // (−1.6: 100.01 → 150). Code 2 gives 10.45 for 10.459, dropping the third decimal.
        String[][] cases = { // code, price, rounded
                {"-2", "149.99", "100"}, {"-2", "150", "200"}, {"-1.6", "100.01", "150"}, {"-1.6", "100", "100"},
                {"-1.5", "124.99", "100"}, {"-1.5", "125", "150"}, {"-1", "14.99", "10"}, {"-1", "15", "20"},
                {"-0.6", "10.01", "15"}, {"-0.5", "12.49", "10"}, {"-0.5", "12.5", "15"}, {"0", "10.49", "10"},
                {"0", "10.5", "11"}, {"1", "10.449", "10.40"}, {"1", "10.45", "10.50"}, {"2", "10.459", "10.45"}};
        for (String[] c : cases) {
            // The message carries the code and the price, so a failure names its row. The code is
            // parsed to float because roundPrice takes one.
            assertEquals(c[0] + " " + c[1], c[2],
                    TDecimal.roundPrice(TDecimal.fromString(c[1]), Float.parseFloat(c[0])).toString());
        }
    }
}
