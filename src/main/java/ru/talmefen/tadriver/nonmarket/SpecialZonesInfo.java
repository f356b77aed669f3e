/*
 * Plain data for one special zone: its id, its title and a map of tariffs. Each Tariff pairs a
 * geometry id with entry, distance, pickup and drop-off prices held as TDecimal. The map is stored
 * as given.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class SpecialZonesInfo {
    int id;
    String title;
    HashMap<Integer, Tariff> tariffs;

    SpecialZonesInfo(int id, String title, HashMap<Integer, Tariff> tariffs) {
        this.id = id;
        this.title = title;
        this.tariffs = tariffs;
    }

    static class Tariff{
        int geometry_id;
        TDecimal enter_price;
        TDecimal distance_price;
        TDecimal pickup_price;
        TDecimal dropoff_price;

        Tariff(int geometry_id, TDecimal enter_price, TDecimal distance_price, TDecimal pickup_price, TDecimal dropoff_price) {
            this.geometry_id = geometry_id;
            this.enter_price = enter_price;
            this.distance_price = distance_price;
            this.pickup_price = pickup_price;
            this.dropoff_price = dropoff_price;
        }
    }
}
