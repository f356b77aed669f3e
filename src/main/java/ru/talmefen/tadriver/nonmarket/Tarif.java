/*
 * Holds one tariff's parameters. These are TDecimal prices for landing, waiting, distance and time
 * with their suburban and increased-distance variants, float allowances for free waiting, distance
 * and time, schedule bounds, rounding and idle settings, and zonal-grid data. The no-argument
 * constructor fills zeros plus a few non-zero defaults, and the copy constructor duplicates
 * another tariff field by field. timeToStr formats a count of seconds for display.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.Locale;

public class Tarif {
    enum FreeTimeType {
        TotalTime,
        TripAndWaiting;

        /**
         * Only "total_time" maps to TotalTime; "split_time" and any other text fall back to
         * TripAndWaiting. A null argument throws NullPointerException from equals.
         */
        static FreeTimeType fromString(String type_string) {
            if (type_string.equals("total_time"))
                return TotalTime;
            if (type_string.equals("split_time"))
                return TripAndWaiting;
            return TripAndWaiting;
        }
    }

    public long id;
    int display_title;

    public TDecimal tarif_landing;
    public TDecimal tarif_waiting;
    public TDecimal tarif_distance;
    public float free_waiting;
    float free_waiting_after_start;
    float free_distance;
    float free_trip_time;

    TDecimal tarif_time;
    TDecimal tarif_time_suburb;
    public TDecimal tarif_distance_suburb;


    int tarif_minimal_is_final;
    int suburban;

    int tarif_schedule_from_minutes;
    int tarif_schedule_to_minutes;

    float increase_distance_threshold;
    TDecimal increase_distance_tarif;
    public float rounding_price;

    float idle_speed;
    int idle_start_after_seconds;

    float free_total_time;
    FreeTimeType freeTimeType;

    long time_step;

    int type; // there can be "dispatcher" tariffid = 0 and "border" type = 1
    public String title;
    public long unit_id;

    int specialZonesId;

    long zonal_grid_id;
    long zonal_tariff_timestamp;

    TDecimal grid_deduct_from_second_trip;
    float tarif_ratio;

    /**
     * Each TDecimal field except grid_deduct_from_second_trip gets a new instance from the
     * TDecimal copy constructor. That field and title end up referring to the same objects as in
     * rhs.
     */
    Tarif(Tarif rhs) {
        id = rhs.id;
        display_title = rhs.display_title;
        tarif_landing = new TDecimal(rhs.tarif_landing);
        tarif_waiting = new TDecimal(rhs.tarif_waiting);
        tarif_distance = new TDecimal(rhs.tarif_distance);
        tarif_distance_suburb = new TDecimal(rhs.tarif_distance_suburb);
        free_waiting = rhs.free_waiting;
        free_waiting_after_start = rhs.free_waiting_after_start;
        free_distance = rhs.free_distance;
        free_trip_time = rhs.free_trip_time;
        tarif_time = new TDecimal(rhs.tarif_time );
        tarif_time_suburb = new TDecimal(rhs.tarif_time_suburb);
        tarif_minimal_is_final = rhs.tarif_minimal_is_final;
        suburban = rhs.suburban;
        tarif_schedule_from_minutes = rhs.tarif_schedule_from_minutes;
        tarif_schedule_to_minutes = rhs.tarif_schedule_to_minutes;
        increase_distance_threshold = rhs.increase_distance_threshold;
        increase_distance_tarif = new TDecimal(rhs.increase_distance_tarif);
        rounding_price = rhs.rounding_price;
        idle_speed = rhs.idle_speed;
        idle_start_after_seconds = rhs.idle_start_after_seconds;
        free_total_time = rhs.free_total_time;
        freeTimeType = rhs.freeTimeType;
        time_step = rhs.time_step;
        type = rhs.type;
        title = rhs.title;
        unit_id = rhs.unit_id;
        specialZonesId = rhs.specialZonesId;
        zonal_grid_id = rhs.zonal_grid_id;
        zonal_tariff_timestamp = rhs.zonal_tariff_timestamp;
        grid_deduct_from_second_trip = rhs.grid_deduct_from_second_trip;
        tarif_ratio = rhs.tarif_ratio;
    }

    /**
     * Every price starts at zero. rounding_price 2 makes TDecimal.roundPrice cut prices to two
     * decimals, and time_step 1 and tarif_ratio 1.0 are the other non-zero defaults. title,
     * unit_id and specialZonesId keep Java defaults, null and 0.
     */
    public Tarif() {
        id = 0;
        display_title = 0;
        tarif_landing = new TDecimal(0, 0);
        tarif_waiting = new TDecimal(0, 0);
        tarif_distance = new TDecimal(0, 0);
        tarif_distance_suburb =  new TDecimal(0, 0);
        free_waiting = 0.0f;
        free_waiting_after_start = 0.0f;
        free_distance = 0.0f;
        free_trip_time = 0.0f;
        tarif_time = new TDecimal(0, 0);
        tarif_time_suburb = new TDecimal(0, 0);
        tarif_minimal_is_final = 0;
        suburban = 0;
        tarif_schedule_from_minutes = 0;
        tarif_schedule_to_minutes = 0;
        increase_distance_threshold = 0.0f;
        increase_distance_tarif = new TDecimal(0, 0);
        rounding_price = 2;
        idle_speed = 0.0f;
        idle_start_after_seconds = 0;
        free_total_time = 0.0f;
        freeTimeType = FreeTimeType.TripAndWaiting;
        time_step = 1;
        type = 0;
        zonal_grid_id = 0;
        zonal_tariff_timestamp = 0;
        grid_deduct_from_second_trip = new TDecimal(0, 0);
        tarif_ratio = 1.0f;
    }

    /**
     * Values for the type field.
     */
    static final int TARIF_TYPE_DISPATCHER = 0;
    static final int TARIF_TYPE_BORDUR = 1;


    /**
     * Formats signed seconds as H:MM:SS, or as M:SS with unpadded minutes when under an hour: 3725
     * gives 1:02:05, 125 gives 2:05 and -65 gives -1:05. The sign is stripped first, so the hours,
     * minutes and seconds come from the absolute value.
     */
    static String timeToStr(long value) {
        String sign = "";
        if (value < 0) {
            sign = "-";
            value = -value;
        }

        long hours = value / 3600;
        long minutes = (value % 3600) / 60;
        long seconds = value % 60;

        String result;
        // The device's default locale decides the digits that String.format writes.
        if (hours != 0)
            result = String.format(Locale.getDefault(), "%s%d:%02d:%02d", sign, hours, minutes, Math.abs(seconds));
        else
            result = String.format(Locale.getDefault(), "%s%d:%02d", sign, minutes, Math.abs(seconds));

        return result;
    }
}
