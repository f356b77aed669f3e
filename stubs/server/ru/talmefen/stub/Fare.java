// Stand-in dispatch server (see DispatchServer.java): money amounts and the cashless part of a booked order.
package ru.talmefen.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * Part of the stand-in for the dispatch server (see DispatchServer): the amounts it reads and writes and the
 * cashless part of a finished order, whose total the server books as the app sends it. Money is fixed point:
 * value x 10000 in a long, truncated like the app's TDecimal.
 */
final class Fare {
    static final long ONE = 10000;

    static long dec(Object v) {
        if (v == null || v.toString().isEmpty() || v.toString().equals("-")) {
            return 0;
        }
        return new BigDecimal(v.toString()).movePointRight(4).setScale(0, RoundingMode.DOWN).longValue();
    }

    static String str(long raw) {
        long a = Math.abs(raw), frac = a % ONE / 100;
        return (raw < 0 ? "-" : "") + a / ONE + (frac == 0 ? "" : "." + (frac < 10 ? "0" : "") + frac);
    }

    /**
     * The part of a finished order that the card (max_cashless) or the client's debt (allow_debt, max_debt) paid, from
     * the cash total that the app sent and Order.calculateTotal split off: a fare over the limit leaves the card its
     * maximum (or, with no card, the debt); a fare within it is paid whole, and only the order's fixed or estimated
     * price tells how much that was.
     */
    static long cashless(Map<String, Object> o, long cash) {
        long card = dec(o.get("max_cashless")), debt = dec(o.get("max_debt"));
        long limit = Json.lng(o.get("allow_debt")) == 1 ? card + debt : card;
        if (limit <= 0) {
            return 0;
        }
        if (cash > 0) {
            return card > 0 ? card : debt;
        }
        long fix = dec(o.get("fix_price"));
        return Math.min(limit, fix != 0 ? fix : dec(o.get("pre_price")));
    }
}
