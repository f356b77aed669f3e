// Stand-in dispatch server (see DispatchServer.java): the server-side fare check.
package ru.talmefen.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * Part of the stand-in for the dispatch server (see DispatchServer): the server's own fare check. It
 * follows the app's Order.calculateTotal for a finished order in the cases the stub serves: the
 * "split_time" free-time mode or a fixed price, city/suburb distances, no car options, grid or zone
 * prices. Money is fixed point: value x 10000 in a long, truncated like the app's TDecimal.
 */
final class Fare {
    static final long ONE = 10000;

    /** Result: what the client pays (after the cashless part) and the cashless part. */
    final long total, cashless;

    private Fare(long total, long cashless) { this.total = total; this.cashless = cashless; }

    static long dec(Object v) {
        if (v == null || v.toString().isEmpty() || v.toString().equals("-")) return 0;
        return new BigDecimal(v.toString()).movePointRight(4).setScale(0, RoundingMode.DOWN).longValue();
    }

    static String str(long raw) {
        long a = Math.abs(raw), frac = a % ONE / 100;
        return (raw < 0 ? "-" : "") + a / ONE + (frac == 0 ? "" : "." + (frac < 10 ? "0" : "") + frac);
    }

    private static long fromFloat(float v) { return Math.round(v * 100f) * 100L; }

    private static long mul(long a, long b) { return a * b / ONE; }

    private static long step(long s, long ts) {
        if (ts <= 1) ts = 1;
        return (s / ts + (s % ts > 0 ? 1 : 0)) * ts;
    }

    private static float f(Map<String, Object> m, String k) { return (float) Json.num(m.get(k)); }

    /**
     * @param o        the order (order_time, fix_price, max_discount, increase_defer, increase_rush_order,
     *                 max_cashless, allow_debt, max_debt)
     * @param unitFreeWaiting unit.free_waiting in minutes
     * @param bt2      arrival, bt3 boarding, finish end of the ride (server unix seconds)
     * @param waiting  waiting after boarding (s), suburb suburb riding time (s)
     * @param distances the finish_order distances token "zone:entrances:km:free_km[:b:d];…"
     */
    static Fare compute(Map<String, Object> o, Map<String, Object> t, float unitFreeWaiting, long bt2, long bt3,
                        long finish, long waiting, long suburb, String distances) {
        long fix = dec(o.get("fix_price")), orderTime = Json.lng(o.get("order_time"));
        long timeStep = Json.lng(t.get("time_step"));
        long from = orderTime > 0 ? Math.max(orderTime, bt2) : bt2;
        long payedBefore = Math.max(0, bt3 - from - (long) (unitFreeWaiting * 60));
        long ride = fix == 0 ? finish - bt3 - waiting : 0, suburbTime = fix == 0 ? suburb : 0;
        long waitingPrice = 0, ridePrice = 0;
        // split_time: waiting before and after boarding share free_waiting_after_start
        long freeWaiting = payedBefore + waiting;
        float fwas = f(t, "free_waiting_after_start");
        if ((float) freeWaiting > fwas * 60) {
            long paid = step(freeWaiting - Math.round(fwas * 60), timeStep);
            waitingPrice = mul(fromFloat((float) paid / 60), dec(t.get("tarif_waiting")));
        }
        if (ride > (long) f(t, "free_trip_time") * 60) {
            long paid = step(ride - (long) (f(t, "free_trip_time") * 60) - suburbTime, timeStep);
            ridePrice = mul(fromFloat((float) paid / 60), dec(t.get("tarif_time")));
        }
        long suburbPrice = mul(fromFloat((float) step(suburbTime, timeStep) / 60), dec(t.get("tarif_time_suburb")));
        long distancePrice = 0, totalDistance = 0;
        for (String zone : distances.split(";")) {
            String[] z = zone.split(":");
            if (z.length < 4) continue;
            long km = dec(z[2]), billed = Math.max(0, km - dec(z[3]));
            totalDistance += km;
            if (z[0].equals("0")) distancePrice += mul(billed, dec(t.get("tarif_distance")));
            else if (z[0].equals("-1")) distancePrice += mul(billed, dec(t.get("tarif_distance_suburb")));
        }
        long increase = dec(t.get("increase_distance_tarif")), threshold = fromFloat(f(t, "increase_distance_threshold"));
        if (increase != 0 && totalDistance > threshold) distancePrice += mul(totalDistance - threshold, increase);
        long price;
        if (fix != 0) price = fix + waitingPrice + dec(o.get("increase_rush_order"));
        else {
            price = dec(t.get("tarif_landing")) + waitingPrice;
            if (Json.lng(t.get("tarif_minimal_is_final")) == 0) price += distancePrice + ridePrice + suburbPrice;
            price += dec(o.get("increase_defer")) + dec(o.get("increase_rush_order"));
        }
        long fin = Math.max(0, round(price, t.get("rounding_price") == null ? 2f : f(t, "rounding_price"))
                - dec(o.get("max_discount")));
        long cashless = dec(o.get("max_cashless")), debt = dec(o.get("max_debt"));
        long limit = Json.lng(o.get("allow_debt")) == 1 ? cashless + debt : cashless, paid = 0;
        if (limit > 0) {
            if (fin <= limit) paid = fin;
            else paid = cashless > 0 ? cashless : debt;
        }
        return new Fare(fin - paid, paid);
    }

    /** TDecimal.roundPrice. */
    static long round(long t, float r) {
        long unit, add = 0;
        if (r == -2.0f) unit = 100 * ONE;
        else if (r == -1.6f || r == -1.5f) unit = 50 * ONE;
        else if (r == -1.0f) unit = 10 * ONE;
        else if (r == -0.6f || r == -0.5f) unit = 5 * ONE;
        else if (r == 0.0f) unit = ONE;
        else if (r == 1.0f) unit = 1000;
        else if (r == 2.0f) return t / 100 * 100;
        else return t;
        if (r == -1.6f || r == -0.6f) add = t % unit == 0 ? 0 : unit;
        else if (t % unit >= unit / 2) add = unit;
        return t / unit * unit + add;
    }
}
