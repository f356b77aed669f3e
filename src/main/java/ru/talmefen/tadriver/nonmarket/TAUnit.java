/*
 * Holds the settings of one unit, among them its tariffs, city contours, currency, order limits
 * and the checks to run, each with a default. The constructor sets only id and title, so every
 * other field keeps its initializer until code in the package assigns it. toString returns the
 * title.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;

public class TAUnit {
    public long id;
    public String title;
    public ArrayList<Tarif> tarifs = new ArrayList<>();
    public float free_waiting = 0;
    float driver_fine = 0;
    int rating_driver_fine = 0;
    float autotake_bonus = 0;
    int autotake_rating_bonus = 0;
    int autotake_rating_distance = 0;
    int autotake_bonus_distance = 0;
    public int secs_close_order_dialog = 0;
    int bordur_tarif_editable = 0;
    int driver2client_callback = 0;
    public String boarding_time_variants = "";
    String default_city = "";
    int say_summ = 1;
    int driver_confirmations = 1;
    /**
     * Contours as TAGeometry, each of which can test a point with inContour; the list is empty by
     * default.
     */
    ArrayList<TAGeometry> city_geometry = new ArrayList<>();
    public int busy_btn = 0;
    CarOptionsList car_options = new CarOptionsList();
    public String currency = "RUR";
    int tz_offset = 0;
    public int max_current_orders_per_driver = 1;
    public int max_deferred_orders_per_driver = 1;
    public float queue_radius1 = 0;
    public float queue_radius2 = 0;
    int deny_arriving_without_location = 0;
    int deny_arriving_without_location_radius=0;
    int min_trip_duration = 0;
    boolean bordur_accounting = false;
    long queues_stops_list_id = 0;

    /**
     * All check_ flags start false, while driver cancellation starts allowed.
     */
    boolean check_contract = false;
    boolean check_self_employed_status = false;
    boolean check_entrepreneur_status = false;
    boolean check_taxi_license = false;
    boolean check_carrier_license = false;
    boolean check_ru_citizenship = false;
    boolean check_ru_criminal_records = false;

    boolean check_ru_entrepreneur_okved_taxi = false;
    boolean check_ru_entrepreneur_okved_courier = false;
    boolean check_ru_entrepreneur_okved_cargo = false;

    boolean allow_driver_cancel_order = true;

    int new_client_orders_count = 0;
    String new_client_label = "";

    public TAUnit(long id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
