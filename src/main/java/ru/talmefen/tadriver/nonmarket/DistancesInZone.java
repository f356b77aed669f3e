/*
 * Holds a zone's distance, entrance count and free distance, and writes them as
 * "count:distance:free_distance".
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.Locale;

class DistancesInZone {
    float distance;
    int entrance_count;
    float free_distance;
    DistancesInZone(float distance, int count, float free_distance) {
        this.distance=distance;
        this.entrance_count=count;
        this.free_distance=free_distance;
    }
    @Override
    public String toString() {
        // Locale.US keeps the count in ASCII digits on any device locale; each distance goes
        // through Order.round2 with 2 and then TDecimal before the parts are joined with colons.
        return String.format(Locale.US,"%d:%s:%s",entrance_count,
                TDecimal.fromFloat(Order.round2(distance,2)).toString(),
                TDecimal.fromFloat(Order.round2(free_distance,2)).toString());
    }
}
