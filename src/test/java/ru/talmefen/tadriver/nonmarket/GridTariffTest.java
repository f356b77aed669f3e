/*
 * Checks that a zonal grid's prices are fetched once and then reused. Two orders that name the
 * same zonal_tariff_id and zonal_tariff_timestamp are offered, and the server's log of received
 * commands must hold exactly one get_zonal_tariff request for them.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** An order on a zonal grid gets the grid's prices from the server once, then from the cache. */
@RunWith(RobolectricTestRunner.class)
public class GridTariffTest extends SignedIn {
    /**
     * Every order offered here carries the same unit, tariff and grid ids and the same grid
     * timestamp, so all of them point at one grid; only the address differs. Returns the id the
     * server gave the order.
     */
    long offer(String address) {
        return server.offerOrder(Map.of("unit_id", 1L, "tarif_id", 1L, "zonal_tariff_id", 1L,
                "zonal_tariff_timestamp", 1700000000L, "addresses", List.of(Map.of("address", address, "lat", 55.77, "lon", 37.65))));
    }

    /**
     * The lock on the received list keeps the server's threads from adding to it while it is
     * streamed.
     */
    long requests() {
        synchronized (server.received) {
            return server.received.stream().filter(r -> r.equals("driver1> get_zonal_tariff 1 1700000000")).count();
        }
    }

    @Test
    public void gridPricesComeFromTheServerOnceThenFromTheCache() throws Exception {
        long a = offer("Казанский вокзал");
        assertTrue(await(() -> service().getOrderById(a, -1, -1) != null && service().getOrderById(a, -1, -1).gridTariff != null, 5_000));
        GridTariff grid = service().getOrderById(a, -1, -1).gridTariff;
        assertEquals(300, grid.getPrice(1, 2, 1), 0); // the seed's "1,2,300;2,1,350"
        // The expected 700 is twice the 350 that the same pair gives with 1 as the third argument.
        assertEquals(700, grid.getPrice(2, 1, 2), 0);
        assertEquals(1, requests());

        long b = offer("Ленинградский вокзал");
        assertTrue(await(() -> service().getOrderById(b, -1, -1) != null && service().getOrderById(b, -1, -1).gridTariff != null, 5_000));
        assertEquals(350, service().getOrderById(b, -1, -1).gridTariff.getPrice(2, 1, 1), 0);
        // The pause gives a late second request time to reach the server, so a count still at one
        // means the second order used the cached grid.
        Thread.sleep(300);
        assertEquals(1, requests());
    }
}
