/*
 * Holds one ride order's state on the driver side and computes its running fare from that state.
 * Other code stamps boarding, waiting, suburb and finish times and per-zone distances into the
 * fields. The time getters turn those stamps into waiting, ride and suburb seconds for a given
 * timestamp, and calculateTotal combines them with the tariff, zone prices, grid transfer legs,
 * options and card or debt limits. Zone distances and transfer legs are written to and read back
 * from compact strings so the taximeter state can be restored. A route line is fetched in the
 * background, and the suburb timer can re-check itself on an Android Handler until the free ride
 * time runs out.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Handler;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class Order {

    /**
     * Together with member_id and exchange_provider this forms the identity used by equals and
     * hashCode.
     */
    public long id;

    String driver_order_id = "";

    public int status;//2 wait, 3 started, 4 finished
    public long receive_time;
    public long driver_receive_time;

    int extern;

    public long order_time = 0;
    public int driver_time;
    int default_btn = 0;
    public int boarding_time;
    /**
     * Start of the pre-boarding wait; getPayedWaitingBeforeBoarding counts from here, or from
     * order_time when that is later and set.
     */
    long boarding_time2;
    /**
     * Boarding moment: it ends the pre-boarding wait once the order is past waiting for the
     * client, and getRideTime counts ride seconds from it.
     */
    long boarding_time3;
    long start_waiting; //начало текущего ожидания
    long waiting; //результат ожидания в сек.
    long start_suburb_time; //начало движения за пределами города
    long suburb_time; //результат движения за пределами города в сек.
    /**
     * End of the ride that getRideTime and getSuburbTime use once status is STATUS_COMPLETE.
     */
    long finish_time;
    public String call_from_phone;
    String dispatcher_phone;
    public String contact_phone;
    String comment = "";
    /**
     * Route stops in visiting order; a stop at exactly lon 0, lat 0 is treated as unset by
     * updateTripPath.
     */
    public ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Supplies free_waiting, tz_offset and city_geometry; getPayedWaitingBeforeBoarding and
     * hasCityBorders dereference it without a null check, so it must be set before they run.
     */
    public TAUnit unit;
    public TAUnit initial_unit;
    /**
     * The transient fields here and below are skipped by Java serialization and hold values that
     * are only meaningful while the app runs.
     */
    public transient float distance_to_get;
    public transient float pickup_distance;
    public transient long pickup_distance_update_time;
    public transient int pickup_duration;
    float distance_without_boarding;
    transient long first_idle_time;
    transient long first_ride_time;
    int distance_without_boarding_flag1;
    int distance_without_boarding_flag2;

    /**
     * Subtracted from the rounded price in calculateTotal, with the result clamped at zero.
     */
    TDecimal max_discount = new TDecimal(0, 0);
    /**
     * Part of the fare the card can cover; with allow_debt == 1 it is added to max_debt to form
     * the coverage limit.
     */
    TDecimal max_cashless = new TDecimal(0, 0);
    int exchange_provider;
    long member_id;
    /**
     * Tariff rates and free allowances; calculateTotal reads rates per minute and per distance,
     * and applyTimeStep may overwrite time_step.
     */
    public Tarif tarif = new Tarif();
    /**
     * Finished grid tariff legs; getCurrentTransfers copies them before adding the open leg, so
     * its list never aliases this one.
     */
    ArrayList<TransferRaceInfo> completedTransferRaces = new ArrayList<>();
    int reserved = 0;
    /**
     * Added to non-fixed prices after options; increase_rush_order is added in both the fixed and
     * non-fixed branches.
     */
    TDecimal increase_defer = new TDecimal(0, 0);
    public TDecimal increase_rush_order = new TDecimal(0, 0);
    TDecimal adaptive_landing_increase = new TDecimal(0, 0);
    /**
     * A non-zero fix_price replaces all distance, time and zone pricing; bank_card_increase2Client
     * is a fraction, so 0.03 turns 1000 into 1030.
     */
    public TDecimal pre_price = new TDecimal(0, 0), fix_price = new TDecimal(0, 0), delta_price = new TDecimal(0, 0), bank_card_increase2Client = new TDecimal(0, 0);
    int counter = 0;
    int play_sound = 1;
    String tariff_description = "";
    boolean offeredByOperator;
    boolean setByOperator;
    /**
     * CITY_ZONE and SUBURB_ZONE are the keys of the two built-in entries in distance_in_zones;
     * other keys are special zone ids.
     */
    final static int WAITING_START = 1;
    final static int WAITING_STOP = 0;
    final static int WAITING_TOGGLE_DRIVER = 0;
    final static int WAITING_TOGGLE_AUTO = 1;
    final static int SUBURB_ZONE = -1;
    final static int CITY_ZONE = 0;
    /**
     * Each option adds its fixed price plus its percent of the price before options.
     */
    HashMap<Long, CarOption> carOptions = new HashMap<>();
    TDecimal give_fine = new TDecimal(0, 0);
    long zonal_tariff_id = 0;
    long zonal_tariff_timestamp = 0;
    /**
     * Taken off every grid leg after the first, never pushing a leg below zero.
     */
    TDecimal grid_deduct_from_second_trip = new TDecimal(0, 0);
    /**
     * Null means no grid pricing: getCurrentTransfers then returns an empty list and the normal
     * tariff applies.
     */
    GridTariff gridTariff;
    long create_stop_zone_id = 0;
    boolean isBordur;
    GeoPoint clientPosition;
    /**
     * One leg of a grid tariff trip between two zones with its price. The copy constructor shares
     * the same price object rather than creating a new one.
     */
    static class TransferRaceInfo {
        int startZoneId = 0, endZoneId = 0;
        TDecimal price = new TDecimal(0, 0);

        TransferRaceInfo() {}
        TransferRaceInfo(TransferRaceInfo r) {
            startZoneId = r.startZoneId;
            endZoneId = r.endZoneId;
            price = r.price;
        }
    }
    /**
     * boardingZoneId and dropOffZoneId pick which special zone adds pickup and drop-off prices;
     * both start at 0, which is the city zone.
     */
    int boardingZoneId, dropOffZoneId, currentZoneId;
    /**
     * Zone where the open grid leg began; fixTransfer moves it to currentZoneId.
     */
    int transferStartZoneId; //транзит грид тарифа

    /**
     * calculateTotal reports tarif.free_distance minus this value as the free distance already
     * used.
     */
    float freeDistanceLeft = 0; //остаток бесплатного расстояния

    String skey;
    public int allow_debt;
    public TDecimal max_debt;
    /**
     * Guards toggleSuburbTime so that timer start and stop don't interleave across threads.
     */
    private final transient Object suburbTimeSync = new Object();
    /**
     * in_city is read by toggleSuburbTime to decide whether the suburb timer should run.
     */
    boolean isFirstCoordinates = true;
    int client_finished_orders_count;
    boolean in_city = true;
    /**
     * Distance, entrance count and free distance per zone id; zones_order keeps the order in which
     * zones were added for the string form.
     */
    private HashMap<Integer, DistancesInZone> distance_in_zones = new HashMap<>();
    private ArrayList<Integer> zones_order = new ArrayList<>();
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the Order; that thread must have a Looper.
     */
    private final transient Handler handler = new Handler();
    /**
     * Pending suburb timer re-check; kept so a new retry can cancel the previous one.
     */
    private transient Runnable toggleSuburbTimeRunnable = null;

    int allow_clientsapp_share;
    boolean isClientsAppShareShown;
    int clientsapp_share_allow_qrcode;
    int clientsapp_share_allow_messages;
    String clientsapp_share_text = "";
    String clientsapp_share_link = "";
    float clientsapp_auto_share_minutes;
    String clientsapp_auto_share_sound = "standard";
    int clientsapp_auto_share_close_seconds;
    boolean isAutotake;

    /**
     * Seeds city and suburb entries with zero distances so lookups for those two zones find an
     * entry before any distances arrive.
     */
    public Order() {
        this.distance_in_zones.put(CITY_ZONE, new DistancesInZone(0, 0, 0));
        this.distance_in_zones.put(SUBURB_ZONE, new DistancesInZone(0, 0, 0));
        this.zones_order.add(CITY_ZONE);
        this.zones_order.add(SUBURB_ZONE);
        this.allow_debt = 0;
        this.max_debt = new TDecimal(0, 0);
    }

    /**
     * Lets toggleSuburbTime read a fresh timestamp each time it runs, including on delayed
     * retries.
     */
    interface GetTimeCallback {
      long getTimestamp();
    }

    /**
     * Result of calculateTotal: total is what is left to pay after card and debt, alreadyPaid is
     * the covered part, and optionsBasePrice is the price before car options. distances is the
     * order's own map, not a copy.
     */
    static class CalculationResult {
        TDecimal total, totalWithoutCardPercent, alreadyPaid, optionsBasePrice, distanceIncreasePayedDistance;
        long waitingTime,
             rideTime;
        HashMap<Integer, DistancesInZone> distances;
        TDecimal freeDistance;
        long freeRidingTime, freeWaitingTime, payedWaitingTime, payedRidingTime, rideTimeSuburb, payedRidingTimeSuburb;
        ArrayList<TransferRaceInfo> gridTransfers;

        CalculationResult(TDecimal total, TDecimal totalWithoutCardPercent, TDecimal alreadyPaid, TDecimal optionsBasePrice, long waitingTime,
                                 long rideTime, HashMap<Integer, DistancesInZone> distances, TDecimal distanceIncreasePayedDistance,
                                 TDecimal freeDistance, long freeRidingTime, long freeWaitingTime, long payedWaitingTime, long payedRidingTime, long rideTimeSuburb,
                                 long payedRidingTimeSuburb, ArrayList<TransferRaceInfo> gridTransfers) {
            this.total = total;
            this.totalWithoutCardPercent = totalWithoutCardPercent;
            this.alreadyPaid = alreadyPaid;
            this.optionsBasePrice = optionsBasePrice;
            this.distanceIncreasePayedDistance = distanceIncreasePayedDistance;
            this.waitingTime = waitingTime;
            this.rideTime = rideTime;
            this.distances = distances;
            this.freeDistance = freeDistance;
            this.freeRidingTime = freeRidingTime;
            this.freeWaitingTime = freeWaitingTime;
            this.payedWaitingTime = payedWaitingTime;
            this.payedRidingTime = payedRidingTime;
            this.rideTimeSuburb = rideTimeSuburb;
            this.payedRidingTimeSuburb = payedRidingTimeSuburb;
            this.gridTransfers = gridTransfers;
        }
    }

    /**
     * Called with this order once the route attempt finishes, whether it succeeded, failed or was
     * skipped.
     */
    interface TripPathUpdatedCallback {
        void onUpdate(Order o);
    }

    /**
     * Decoded route line from the last successful request; routeHash holds the coordinate string
     * it was fetched for.
     */
    ArrayList<GeoPoint> routePoints = new ArrayList<>();
    String routeHash = "";
    transient boolean distance_changed = false;
    transient boolean isRouteUpdating = false;
    transient TripPathUpdatedCallback routeCallback;

    /**
     * While a request is in flight no other is sent, and its answer goes to the last caller (the
     * screen that asked first may have been replaced meanwhile). Coordinates are sent as lon,lat
     * pairs joined by ';'. Any address at exactly 0,0 counts as unset and clears the route.
     */
    void updateTripPath(TripPathUpdatedCallback callback) {
        routeCallback = callback;
        if (isRouteUpdating) {
            return;
        }
        StringBuilder coords_str = new StringBuilder();
        boolean isAllSet = true;
        for (int i = 0; i < this.addresses.size(); i++) {
            // One unset stop is enough to drop the route, but the loop still builds the full
            // string.
            if (this.addresses.get(i).lon == 0 && this.addresses.get(i).lat == 0) {
                isAllSet = false;
            }
            coords_str.append(this.addresses.get(i).lon).append(',').append(this.addresses.get(i).lat);
            if (i < this.addresses.size() - 1) {
                coords_str.append(';');
            }
        }
        if (!isAllSet) {
            this.routePoints.clear();
            callback.onUpdate(this);
            return;
        }

        // Skips the request when the stops match the last fetched route, since routeHash only
        // changes after a successful parse.
        if (!coords_str.toString().equals(this.routeHash)) {
            this.isRouteUpdating = true;
            // Picks one of two hosts at random for each request.
            Random rnd = new Random();
            String url = "https://osrm" + (rnd.nextBoolean() ? "2" : "") + ".routes.example" + "/route/v1/driving/" + coords_str + "?overview=full&geometries=geojson";
            new HttpRequest(url, "GET", null, HttpRequest.RequestType.json, new HttpRequest.Callbacks() {

                @Override
                public void onStringResult(String result) {

                }

                @Override
                public void onJSONResult(JSONObject result) {
                    // A null answer just ends the update, keeping the old routePoints and
                    // routeHash.
                    if (result == null) {
                        Order.this.isRouteUpdating = false;
                        routeCallback.onUpdate(Order.this);
                        return;
                    }
                    try {
                        // The response carries GeoJSON geometry; only the first route is used.
                        JSONArray routes = new JSONArray(result.get("routes").toString());
                        if (routes.length() > 0) {
                            JSONObject route1 = routes.getJSONObject(0);
                            if (route1.has("geometry") && ((JSONObject) route1.get("geometry")).has("coordinates")) {
                                JSONArray coords = new JSONArray(((JSONObject) route1.get("geometry")).get("coordinates").toString());
                                Order.this.routePoints.clear();
                                // routeHash is set only when geometry is present, so a response
                                // without geometry makes the next call request again.
                                Order.this.routeHash = coords_str.toString();
                                for (int j = 0; j < coords.length(); j++) {
                                    JSONArray  p = coords.getJSONArray(j);
                                    if (p.length() > 1) {
                                        // GeoJSON points are lon,lat pairs while GeoPoint takes
                                        // latitude first, hence index 1 before index 0.
                                        GeoPoint point = new GeoPoint(Double.parseDouble(p.get(1).toString()), Double.parseDouble(p.get(0).toString()));
                                        Order.this.routePoints.add(point);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Order.this.isRouteUpdating = false;
                    routeCallback.onUpdate(Order.this);
                }

                @Override
                public void onCheck(boolean success) {
                }

                @Override
                public void onError(String error) {
                    // Errors clear the in-flight flag so the next call can try again; routePoints
                    // keep their last value.
                    Order.this.isRouteUpdating = false;
                    routeCallback.onUpdate(Order.this);
                }
            }).start();
        } else {
            callback.onUpdate(this);
        }
    }

    /**
     * Returns null for a zone id never added.
     */
    DistancesInZone getDistanceInZone(int zoneId) {
        return this.distance_in_zones.get(zoneId);
    }

    /**
     * Returns the live map, so callers' changes affect pricing directly.
     */
    HashMap<Integer, DistancesInZone> getZoneDistances() {
        return this.distance_in_zones;
    }

    void setZoneDistances(HashMap<Integer, DistancesInZone> distances) {
        this.distance_in_zones = distances;
    }

    ArrayList<Integer> getZonesOrder() {
        return this.zones_order;
    }

    void setZonesOrder(ArrayList<Integer> order) {
        this.zones_order = order;
    }

    @Override
    public String toString() {
        // Produces a query-like string, for example status=3 and id 42 give "status=3&id=42".
        return "status=" + status + "&id=" + id;
    }

    int getTimeZoneOffset() {
        // Falls back to 0 when no unit is set.
        return unit != null ? unit.tz_offset : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Order) {
            Order src = (Order) obj;
            // Two orders match only when id, member_id and exchange_provider all agree; other
            // fields are ignored.
            return src.id == this.id && src.member_id == this.member_id && src.exchange_provider == this.exchange_provider;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int the same way Long.hashCode does and mixes the three identity
        // fields with a factor of 31, matching equals.
        int h = (int) (this.id ^ (this.id >>> 32));
        h = 31 * h + (int) (this.member_id ^ (this.member_id >>> 32));
        h = 31 * h + this.exchange_provider;
        return h;
    }

    /**
     * Sums every zone, special zones included, without subtracting free distance.
     */
    float getTotalDistanceInZones() {
        float total = 0;
        for (Map.Entry<Integer, DistancesInZone> dist : this.distance_in_zones.entrySet()) {
            DistancesInZone distanceInZone = dist.getValue();
            total += distanceInZone.distance;
        }
        return total;
    }

    /**
     * Writes zones in zones_order, each as id, ':' and the entry's own text, joined by ';'. With
     * transfers it appends boarding and drop-off flags: zones_order [0, -1] with boarding 0 and
     * drop-off -1 gives "0:…:1:0;-1:…:0:1". Ids missing from the map are skipped.
     */
    String getDistancesString(boolean includeTransfers) {
        StringBuilder distancesStr = new StringBuilder();
        for (int zone : this.zones_order) {
            DistancesInZone distInZone = this.distance_in_zones.get(zone);
            if (null != distInZone) {
                if (distancesStr.length() > 0) {
                    distancesStr.append(";");
                }
                distancesStr.append(zone);
                distancesStr.append(":").append(distInZone);
                if (includeTransfers) {
                    if (zone == this.boardingZoneId && zone == this.dropOffZoneId) {
                        distancesStr.append(":1:1");
                    } else if (zone == this.boardingZoneId) {
                        distancesStr.append(":1:0");
                    } else if (zone == this.dropOffZoneId) {
                        distancesStr.append(":0:1");
                    } else {
                        distancesStr.append(":0:0");
                    }
                }
            }
        }
        return distancesStr.toString();
    }

    /**
     * Reads entries of the form id:entranceCount:distance:freeDistance with optional boarding and
     * drop-off flags. Entries with fewer than four fields or bad numbers are skipped. An empty or
     * fully invalid string leaves the current state unchanged. A repeated id keeps the last
     * distances but is listed twice in the order.
     */
    void distancesFromString(String distances_str) {
        String[] zonesData = distances_str.split(";");
        if (zonesData.length > 0) {
            HashMap<Integer, DistancesInZone> new_distances_in_zones = new HashMap<>();
            ArrayList<Integer> new_zones_order = new ArrayList<>();
            for (String zoneData : zonesData) {
                String[] info = zoneData.split(":");
                if (info.length >= 4) {
                    try {
                        int zoneId = Integer.parseInt(info[0]),
                            entranceCount = Integer.parseInt(info[1]);
                        float distance = Float.parseFloat(info[2]),
                            freeDistance = Float.parseFloat(info[3]);
                        new_distances_in_zones.put(zoneId, new DistancesInZone(distance, entranceCount, freeDistance));
                        new_zones_order.add(zoneId);
                        if (info.length >= 6) {
                            if (info[4].equals("1")) {
                                // With several entries flagged 1, the last flagged zone wins.
                                boardingZoneId = zoneId;
                            }
                            if (info[5].equals("1")) {
                                dropOffZoneId = zoneId;
                            }
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
            }
            if (!new_distances_in_zones.isEmpty()) {
                // City and suburb are always restored, appended after the parsed zones, so pricing
                // and getCityDistance find both keys.
                if (!new_distances_in_zones.containsKey(0)) {
                    new_distances_in_zones.put(0, new DistancesInZone(0, 0, 0));
                    new_zones_order.add(0);
                }
                if (!new_distances_in_zones.containsKey(-1)) {
                    new_distances_in_zones.put(-1, new DistancesInZone(0, 0, 0));
                    new_zones_order.add(-1);
                }

                this.distance_in_zones = new_distances_in_zones;
                this.zones_order = new_zones_order;
            }
        }
    }

    /**
     * Runs only while the order is in progress. A running suburb timer is stopped and its seconds
     * added once the car is back in the city or waiting has started. If the car is outside the
     * city with no timer and no waiting, the timer starts only when the free ride time is used up.
     * Otherwise it checks again after 500 ms.
     */
    void toggleSuburbTime(GetTimeCallback getTime) {
        synchronized (this.suburbTimeSync) {
            if (this.status != CommonFunctions.STATUS_IN_PROGRESS) {
                return;
            }
            long timestamp = getTime.getTimestamp();
            if (this.in_city || this.start_suburb_time != 0 || this.start_waiting != 0) {
                // Example: in_city false, timer running, not waiting keeps the timer running;
                // in_city true, timer started at 1000 and timestamp 1300 adds 300 seconds and
                // stops it.
                if ((!this.in_city && this.start_waiting == 0) || this.start_suburb_time == 0) {
                    return;
                }

                this.suburb_time += timestamp - this.start_suburb_time;
                this.start_suburb_time = 0;
            } else if (!hasFreeRideTimeLeft(timestamp)) {
                this.start_suburb_time = timestamp;
            } else {
                // Cancels any earlier retry so only one re-check is pending at a time.
                if (this.toggleSuburbTimeRunnable != null) {
                    this.handler.removeCallbacks(this.toggleSuburbTimeRunnable);
                    this.toggleSuburbTimeRunnable = null;
                }
                this.toggleSuburbTimeRunnable = () -> toggleSuburbTime(getTime);
                // The retry calls the method again with the same time source, so status and
                // position are re-checked then.
                this.handler.postDelayed(this.toggleSuburbTimeRunnable, 500);
            }
        }
    }

    boolean hasCityBorders() {
        // Needs at least one geometry with more than two points, the least that can enclose an
        // area.
        return !this.unit.city_geometry.isEmpty() && this.unit.city_geometry.get(0).geometry.size() > 2;
    }

    /**
     * With TotalTime, fixed price and a non-negative pre-boarding wait, only waiting counts
     * against free_total_time. Otherwise ride, pre-boarding wait and waiting together must stay
     * below it. Example without fixed price: 120 + 60 + 0 = 180 seconds against 5 minutes (300)
     * leaves free time. With TripAndWaiting only ride time is compared with free_trip_time. Any
     * other type reports no free time.
     */
    private boolean hasFreeRideTimeLeft(long timestamp) {
        long payedTimeBeforeBoarding = getPayedWaitingBeforeBoarding(timestamp),
             waitTime = getWaitingTimeAfterBoarding(timestamp),
             rideTime = getRideTime(timestamp);
        if (this.tarif.freeTimeType == Tarif.FreeTimeType.TotalTime) {
            long totalTime = rideTime + payedTimeBeforeBoarding + waitTime;
            if (payedTimeBeforeBoarding >= 0 && !this.fix_price.isZero()) {
                return this.tarif.free_total_time > 0 && payedTimeBeforeBoarding + waitTime <= Math.round(this.tarif.free_total_time * 60);
            } else if (totalTime >= (long) (this.tarif.free_total_time * 60)) {
                return false;
            } else if (this.fix_price.isZero()) {
                return totalTime != 0 || this.tarif.free_total_time != 0;
            }
        } else if (this.tarif.freeTimeType == Tarif.FreeTimeType.TripAndWaiting) {
            return rideTime < (long) (this.tarif.free_trip_time * 60);
        }
        return false;
    }

    /**
     * Time from the later of order_time and boarding_time2 up to now (while waiting for the
     * client) or to boarding, minus the free waiting minutes. Example: from 1000, boarding 1500,
     * free_waiting 5 gives 1500 - 1000 - 300 = 200 seconds. A negative result means free waiting
     * remains; it is clamped to 0 only from STATUS_IN_PROGRESS on.
     */
    long getPayedWaitingBeforeBoarding(long timestamp) {
        long from = this.order_time > 0 ? Math.max(this.order_time, this.boarding_time2) : this.boarding_time2;
        long payedWT = ((this.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT) ? (timestamp) : this.boarding_time3) - from - (long) (this.unit.free_waiting * 60);
        if (this.status >= CommonFunctions.STATUS_IN_PROGRESS && payedWT < 0) {
            payedWT = 0;
        }
        return payedWT;
    }

    /**
     * Finished waiting plus the waiting period still open at timestamp; 0 before the ride starts.
     */
    long getWaitingTimeAfterBoarding(long timestamp) {
        if (this.status < CommonFunctions.STATUS_IN_PROGRESS) {
            return 0;
        }
        long waitTime = this.waiting;
        if (this.start_waiting > 0) {
            waitTime += timestamp - this.start_waiting;
        }
        return waitTime;
    }

    /**
     * Ride seconds from boarding up to now or the finish time, minus all waiting. Example:
     * boarding 1000, now 2000, waiting 120, current waiting since 1900 gives 2000 - 1000 - 120 -
     * 100 = 780. A status above in progress other than complete uses 0 as the end.
     */
    long getRideTime(long timestamp) {
        if (this.status < CommonFunctions.STATUS_IN_PROGRESS) {
            return 0;
        }
        long rideTime = ((this.status == CommonFunctions.STATUS_IN_PROGRESS) ? timestamp : (this.status == CommonFunctions.STATUS_COMPLETE ? this.finish_time : 0)) - this.boarding_time3 - this.waiting;
        if (this.start_waiting > 0) {
            rideTime -= timestamp - this.start_waiting;
        }
        return rideTime;
    }

    /**
     * Finished suburb seconds plus the open suburb period, which ends at finish_time once the
     * order is complete.
     */
    long getSuburbTime(long timestamp) {
        long suburbtimeSeconds = this.suburb_time;
        if (this.start_suburb_time > 0) {
            suburbtimeSeconds += ((this.status == CommonFunctions.STATUS_COMPLETE ? this.finish_time : timestamp) - this.start_suburb_time);
        }
        return suburbtimeSeconds;
    }

    /**
     * Both sides are rounded to two decimals first, so the increase starts only when the distance
     * is strictly above the threshold and the increase rate is non-zero.
     */
    boolean isDistanceIncreaseActive() {
        float totalDistance = 0;
        for (DistancesInZone distInZone : this.distance_in_zones.values()) {
            totalDistance += distInZone.distance;
        }
        return !this.tarif.increase_distance_tarif.isZero() &&
               (round2(totalDistance, 2) - round2(this.tarif.increase_distance_threshold, 2) > 0);
    }

    TDecimal getCityDistance() {
        DistancesInZone cityZone = this.distance_in_zones.get(CITY_ZONE);
        if (null == cityZone) {
            return new TDecimal(0, 0);
        }
        // Distance minus free distance, both rounded to two decimals and clamped at zero; for
        // example 12.35 with 3 free gives 9.35.
        TDecimal cityDistance = TDecimal.sub(TDecimal.fromFloat(round2(cityZone.distance, 2)), TDecimal.fromFloat(round2(cityZone.free_distance, 2)));
        if (!cityDistance.isPositive()) {
            cityDistance = new TDecimal(0, 0);
        }
        return cityDistance;
    }

    TDecimal getSuburbDistance() {
        DistancesInZone suburbZone = this.distance_in_zones.get(SUBURB_ZONE);
        if (null == suburbZone) {
            return new TDecimal(0, 0);
        }
        TDecimal suburbDistance = TDecimal.sub(TDecimal.fromFloat(round2(suburbZone.distance, 2)), TDecimal.fromFloat(round2(suburbZone.free_distance, 2)));
        if (!suburbDistance.isPositive()) {
            suburbDistance = new TDecimal(0, 0);
        }
        return suburbDistance;
    }

    /**
     * Formats seconds as h:mm:ss when hours are non-zero, otherwise m:ss, with a leading '-' for
     * negatives. Example: 3725 gives "1:02:05" and -75 gives "-1:15".
     */
    static String timeToStr(long time) {
        String strTime = "";
        if (time < 0) {
            strTime = "-";
            time =- time;
        }
        long hours = time / 3600,
             minutes = time % 3600 / 60,
             seconds = time % 60;
        if (hours != 0) {
            strTime += String.format(Locale.getDefault(), "%d:%02d:%02d",
                                     hours,
                                     minutes,
                                     Math.abs(seconds));
        } else {
            strTime += String.format(Locale.getDefault(), "%d:%02d",
                                     minutes,
                                     Math.abs(seconds));
        }
        return strTime;
    }

    private long applyTimeStep(long seconds)
    {
        // A step of 0 or below is stored back as 1 in the tariff, so later checks of time_step see
        // 1.
        if (this.tarif.time_step <= 1) {
            this.tarif.time_step = 1;
        }

        // Rounds up to a whole step: 125 seconds with a 60-second step is 2 full steps plus a
        // remainder, so 3 × 60 = 180.
        return (seconds / this.tarif.time_step + (((seconds % this.tarif.time_step) > 0) ? 1 : 0)) * this.tarif.time_step;
    }

    /**
     * Builds the fare in stages. Time charges depend on tarif.freeTimeType, and with a fixed price
     * only waiting is charged on top. Distance and entrance charges come from the zone map. The
     * base is the fixed price, the grid transfer sum, or landing plus components. Then come
     * options, increases, card percent, rounding and discount. Finally the total is split into the
     * card and debt covered part and the remainder.
     */
    CalculationResult calculateTotal(long timestamp, SparseArray<SpecialZonesInfo> zonesInfo){
        long payedWaitingBeforeBoarding = getPayedWaitingBeforeBoarding(timestamp),
             waitTime = getWaitingTimeAfterBoarding(timestamp),
             rideTime = this.fix_price.isZero() ? getRideTime(timestamp) : 0,
             suburbTime = this.fix_price.isZero() ? getSuburbTime(timestamp) : 0,
             freeRidingTime = 0;
        long payedRidingTime = 0, payedWaitingTime = 0, freeWaitingTime = 0;
        TDecimal price,
                 rideTimePrice = new TDecimal(0, 0), waitingPrice = new TDecimal(0, 0);

        if (this.tarif.freeTimeType == Tarif.FreeTimeType.TotalTime) {
            // freeRidingTime starts as ride plus pre-boarding wait, before waiting after boarding
            // is added to totalTime.
            long totalTime = rideTime + payedWaitingBeforeBoarding;
            freeRidingTime = totalTime;
            totalTime += waitTime;
            // бесплатное время, учтенное при фиксированной цене
            long freeFixedTime = 0;
            if (payedWaitingBeforeBoarding >= 0) {
                if (this.fix_price.isZero()) {
                    // Without a fixed price, pre-boarding wait beyond free_total_time becomes paid
                    // waiting. Example: free 3 minutes (180) and 240 seconds before boarding add
                    // 60 seconds.
                    if (payedWaitingBeforeBoarding > (long) (this.tarif.free_total_time * 60)) {
                        waitTime += (long) (payedWaitingBeforeBoarding - this.tarif.free_total_time * 60);
                    }
                    payedWaitingTime = applyTimeStep(waitTime);
                    waitingPrice = TDecimal.mul(TDecimal.fromFloat((float)(payedWaitingTime)/60), this.tarif.tarif_waiting);
                } else {
                    // With a fixed price, free_total_time first absorbs all waiting before and
                    // after boarding. Example: free 5 minutes (300), 200 + 150 = 350 seconds gives
                    // 50 paid seconds, rounded by a 60-second step to one paid minute.
                    freeFixedTime = waitTime + payedWaitingBeforeBoarding;
                    waitTime = freeFixedTime - Math.round(this.tarif.free_total_time * 60);
                    if (waitTime >= 0) {
                        freeFixedTime = (long) (this.tarif.free_total_time * 60);
                        payedWaitingTime = applyTimeStep(waitTime);
                        waitingPrice = TDecimal.mul(TDecimal.fromFloat((float)(payedWaitingTime)/60), this.tarif.tarif_waiting);
                    } else {
                        waitTime = 0;
                        waitingPrice = new TDecimal(0, 0);
                    }
                }
            } else {
                // A negative pre-boarding value, with free waiting still left, is returned as the
                // waiting time and no waiting is charged.
                waitTime = payedWaitingBeforeBoarding;
                waitingPrice = new TDecimal(0, 0);
            }
            // Within free_total_time the ride is free: the result reports rideTime 0 while
            // payedRidingTime carries the raw ride seconds.
            if (totalTime < (long) (this.tarif.free_total_time * 60)) {
                if (this.fix_price.isZero()) {
                    if (payedWaitingBeforeBoarding <= 0) {
                        freeRidingTime = rideTime;
                    }
                } else {
                    freeRidingTime = freeFixedTime;
                }
                payedRidingTime = rideTime;
                rideTime = 0;
                rideTimePrice = new TDecimal(0, 0);
            } else {
                freeRidingTime = (long)(this.tarif.free_total_time * 60);
                if ((payedWaitingBeforeBoarding >= 0) && (payedWaitingBeforeBoarding < (long)(this.tarif.free_total_time * 60))) {
                    // Any free time not used up by pre-boarding wait is taken off the ride.
                    // Example: free 300, pre-boarding 100 and ride 900 leave 700 paid seconds.
                    rideTime += payedWaitingBeforeBoarding - freeRidingTime;
                }
                if (rideTime < 0) {
                    rideTime = 0;
                }
                // Suburb seconds are taken out here because they are charged separately at the
                // suburb rate.
                rideTime -= suburbTime;

                payedRidingTime =  applyTimeStep(rideTime);

                rideTimePrice = TDecimal.mul(TDecimal.fromFloat((float)(payedRidingTime)/60), this.tarif.tarif_time);
            }
        } else if (this.tarif.freeTimeType == Tarif.FreeTimeType.TripAndWaiting) {
            // Waiting before and after boarding is pooled against free_waiting_after_start.
            // Example: 2 free minutes (120) and 100 + 80 seconds leave 60 paid seconds before step
            // rounding.
            if (payedWaitingBeforeBoarding < 0) {
                waitingPrice = new TDecimal(0, 0);
            } else {
                freeWaitingTime = payedWaitingBeforeBoarding + waitTime;
                if ((float)freeWaitingTime > this.tarif.free_waiting_after_start * 60) {
                    payedWaitingBeforeBoarding = freeWaitingTime - Math.round(this.tarif.free_waiting_after_start * 60);
                    payedWaitingTime = applyTimeStep(payedWaitingBeforeBoarding);
                    waitingPrice = TDecimal.mul(TDecimal.fromFloat((float)(payedWaitingTime)/60), this.tarif.tarif_waiting);
                    freeWaitingTime = (long)(this.tarif.free_waiting_after_start * 60);
                } else {
                    payedWaitingBeforeBoarding = 0;
                    waitingPrice = new TDecimal(0, 0);
                    payedWaitingTime = 0;
                }
            }
            // The reported waiting time is the paid seconds before step rounding, or the negative
            // pre-boarding value.
            waitTime = payedWaitingBeforeBoarding;
            // Ride time above free_trip_time is paid, minus the suburb seconds charged separately.
            if (rideTime > (long)(this.tarif.free_trip_time * 60)) {
                freeRidingTime = (long)(this.tarif.free_trip_time * 60);
                rideTime = rideTime - freeRidingTime - suburbTime;
                payedRidingTime = applyTimeStep(rideTime);
                rideTimePrice = TDecimal.mul(TDecimal.fromFloat((float)(payedRidingTime)/60), this.tarif.tarif_time);
            } else {
                freeRidingTime = rideTime;
                rideTime = 0;
                rideTimePrice = new TDecimal(0, 0);
            }
        } else {
            // Other free-time types charge no waiting or city ride time; only suburb time is
            // priced.
            waitTime = 0;
            payedRidingTime = rideTime;
        }
        // Under a fixed price suburbTime is 0, so this charge is 0 as well.
        long rideTimeSuburb = suburbTime,
             payedRidingTimeSuburb = applyTimeStep(rideTimeSuburb);
        TDecimal rideTimeSuburbPrice = TDecimal.mul(
            TDecimal.fromFloat((float)(payedRidingTimeSuburb)/60),
            this.tarif.tarif_time_suburb
        );

        TDecimal distancePrice = new TDecimal(0, 0),
                 entrancePrice = new TDecimal(0, 0),
                 totalDistance = new TDecimal(0, 0);
        // True whenever the zone map has entries; the constructor and distancesFromString always
        // leave at least city and suburb.
        boolean hasGridTariff = !this.distance_in_zones.isEmpty();
        if (hasGridTariff) {
            // SparseArray.get gives null for an unknown id, and special zones are then left
            // unpriced.
            SpecialZonesInfo spz_info = zonesInfo.get(this.tarif.specialZonesId);
            for (Map.Entry<Integer, DistancesInZone> dist : this.distance_in_zones.entrySet()) {
                int zoneId = dist.getKey();
                DistancesInZone distanceInZone = dist.getValue();
                // Every zone, special ones included, counts toward the distance increase
                // threshold.
                totalDistance = TDecimal.add(totalDistance, TDecimal.fromFloat(round2(distanceInZone.distance, 2)));
                if (zoneId == CITY_ZONE || zoneId == SUBURB_ZONE) {
                    TDecimal distanceInZoneTariffed = TDecimal.sub(
                        TDecimal.fromFloat(round2(distanceInZone.distance, 2)),
                        TDecimal.fromFloat(round2(distanceInZone.free_distance, 2))
                    );
                    if (!distanceInZoneTariffed.isPositive()) {
                        distanceInZoneTariffed = new TDecimal(0, 0);
                    }
                    if (zoneId == CITY_ZONE) {
                        distancePrice = TDecimal.add(
                            distancePrice,
                            TDecimal.mul(distanceInZoneTariffed, this.tarif.tarif_distance)
                        );
                    } else {
                        distancePrice = TDecimal.add(
                            distancePrice,
                            TDecimal.mul(distanceInZoneTariffed, this.tarif.tarif_distance_suburb)
                        );
                    }
                } else if (spz_info != null) {
                    // A special zone adds its enter price times the entrance count, pickup and
                    // drop-off prices when it is the boarding or drop-off zone, and a distance
                    // charge when it has a distance price.
                    SpecialZonesInfo.Tariff tariff = spz_info.tariffs.get(zoneId);
                    if (tariff != null) {
                        // общая цена за въезд считается путем умножения цены за 1 въезд на кол-во въездов и сложением результатов.
                        entrancePrice = TDecimal.add(
                            entrancePrice,
                            TDecimal.mulInt(tariff.enter_price, distanceInZone.entrance_count)
                        );
                        if (this.boardingZoneId == zoneId) {
                            // цена за подачу в этой зоне
                            entrancePrice = TDecimal.add(entrancePrice, tariff.pickup_price);
                        }
                        if (this.dropOffZoneId == zoneId) {
                            // цена за высадку в этой зоне
                            entrancePrice = TDecimal.add(entrancePrice, tariff.dropoff_price);
                        }
                        if (!tariff.distance_price.isZero()) {
                            TDecimal distanceInZoneTariffed = TDecimal.sub(
                                    TDecimal.fromFloat(round2(distanceInZone.distance, 2)),
                                    TDecimal.fromFloat(round2(distanceInZone.free_distance, 2))
                            );
                            if (!distanceInZoneTariffed.isPositive()) {
                                distanceInZoneTariffed = new TDecimal(0, 0);
                            }
                            distancePrice = TDecimal.add(
                                    distancePrice,
                                    TDecimal.mul(distanceInZoneTariffed, tariff.distance_price)
                            );
                        }
                    }
                }
            }
        }
        TDecimal totalWithoutCardPercent = new TDecimal(),
                 afterTariffPrice = new TDecimal(),
                 distanceIncreasePayedDistance = new TDecimal();
        // Includes the open leg priced up to currentZoneId, so the running fare tracks the current
        // zone.
        ArrayList<TransferRaceInfo> gridTransfers = getCurrentTransfers(false);
        // Fixed price: only paid waiting and the rush increase are added. Options, defer increase,
        // entrance fees and card percent are skipped, and totalWithoutCardPercent and
        // afterTariffPrice keep their default-constructed values.
        if (!this.fix_price.isZero()) {
            price = TDecimal.add(new TDecimal(this.fix_price), waitingPrice);
            if (!this.increase_rush_order.isZero()) {
                price = TDecimal.add(price, this.increase_rush_order);
            }
        } else {
            TDecimal gridTransferSum = new TDecimal(0, 0);
            if (null != this.gridTariff) {
                for (TransferRaceInfo info : gridTransfers) {
                    gridTransferSum = TDecimal.add(gridTransferSum, info.price);
                }
            }
            // A non-zero grid sum replaces landing, distance and time pricing; paid waiting is
            // still added.
            if (!gridTransferSum.isZero()) {
                price = TDecimal.add(new TDecimal(gridTransferSum), waitingPrice);
            } else {
                TDecimal distanceIncreaseAdditionalPrice = new TDecimal();
                if (!this.tarif.increase_distance_tarif.isZero()) {
                    TDecimal threshold = TDecimal.fromFloat(round2(this.tarif.increase_distance_threshold, 2));
                    // Example: threshold 20 and 25.5 in total charge 5.5 at the increase rate,
                    // added to the distance price.
                    if (totalDistance.isGreaterThan(threshold)) {
                        distanceIncreasePayedDistance = TDecimal.sub(totalDistance, threshold);
                        distanceIncreaseAdditionalPrice = TDecimal.mul(
                            distanceIncreasePayedDistance,
                            this.tarif.increase_distance_tarif
                        );
                        distancePrice = TDecimal.add(distancePrice, distanceIncreaseAdditionalPrice);
                    }
                }
                price = this.tarif.tarif_landing;
                price = TDecimal.add(price, waitingPrice);
                // When tarif_minimal_is_final is not 0, landing plus waiting is the fare before
                // extras and distance and time charges are dropped.
                if (this.tarif.tarif_minimal_is_final == 0) {
                    price = TDecimal.add(price, distancePrice);
                    price = TDecimal.add(price, rideTimePrice);
                    price = TDecimal.add(price, rideTimeSuburbPrice);
                }
            }
            // Snapshot before options so each percent option applies to the same base. With a base
            // of 200, options of 10% and 5% add 20 and 10, without compounding.
            afterTariffPrice = new TDecimal(price);
            if (this.fix_price.isZero()) {
                for (Map.Entry<Long, CarOption> option : this.carOptions.entrySet()) {
                    price = TDecimal.add(price, option.getValue().price_fix);
                    price = TDecimal.add(
                        price,
                        TDecimal.div(
                            TDecimal.mul(
                                    afterTariffPrice,
                                    option.getValue().price_percent
                            ),
                            TDecimal.fromFloat(100)
                    ));
                }
            }
            if (!this.increase_defer.isZero()) {
                price = TDecimal.add(price, this.increase_defer);
            }
            if (!this.increase_rush_order.isZero()) {
                price = TDecimal.add(price, this.increase_rush_order);
            }
            // Entrance and zone fees apply only when no grid transfer price is used.
            if (gridTransferSum.isZero()) {
                price = TDecimal.add(price, entrancePrice);
            }
            // totalWithoutCardPercent keeps the price before the card increase; for example 1000
            // at 0.03 keeps 1000 while the price becomes 1030.
            if (!this.bank_card_increase2Client.isZero()) {
                TDecimal total = TDecimal.mul(price, TDecimal.add(new TDecimal(1, 0), this.bank_card_increase2Client));
                totalWithoutCardPercent = price;
                price = total;
            }
        }
        // Rounds with the tariff's rounding setting before the discount is subtracted, then clamps
        // at zero.
        TDecimal finalPrice = TDecimal.sub(
            TDecimal.roundPrice(price, this.tarif.rounding_price),
            this.max_discount
        );
        if (!finalPrice.isPositive()) {
            finalPrice = new TDecimal(0, 0);
        }

        // часть суммы, покрываемая картой и долгом, остаток к оплате
        TDecimal alreadyPayed;
        // Example with allow_debt 1, cashless 300 and debt 100: the limit is 400. A fare of 350 is
        // fully covered, leaving 0 to pay. A fare of 500 exceeds the limit, so the cashless 300 is
        // marked paid and 200 remains.
        TDecimal maxCardLimit = this.allow_debt == 1 ? TDecimal.add(this.max_cashless, this.max_debt) : this.max_cashless;
        if (maxCardLimit.isPositive()) {
            if (TDecimal.compare(finalPrice, maxCardLimit) != 1) {
                alreadyPayed = finalPrice;
                finalPrice = new TDecimal(0, 0);
            } else if (this.max_cashless.isPositive()) {
                if (TDecimal.compare(finalPrice, this.max_cashless) == 1) {
                    alreadyPayed = this.max_cashless;
                    finalPrice = TDecimal.sub(finalPrice, this.max_cashless);
                } else {
                    alreadyPayed = finalPrice;
                    finalPrice = new TDecimal(0, 0);
                }
            } else if (TDecimal.compare(finalPrice, this.max_debt) != 1) {
                alreadyPayed = this.max_debt;
                finalPrice = new TDecimal(0, 0);
            } else {
                alreadyPayed = this.max_debt;
                finalPrice = TDecimal.sub(finalPrice, this.max_debt);
            }
        } else {
            alreadyPayed = new TDecimal(0, 0);
        }

        // Free distance used is the tariff allowance minus what is left, capped at the allowance
        // when freeDistanceLeft is negative. Example: 2 free with 0.5 left gives 1.5.
        TDecimal maxFreeDist = TDecimal.fromFloat(this.tarif.free_distance),
                 freeDistanceTemp = TDecimal.sub(maxFreeDist, TDecimal.fromFloat(this.freeDistanceLeft));
        if (TDecimal.compare(freeDistanceTemp, maxFreeDist) > 0) {
            freeDistanceTemp = maxFreeDist;
        }
        TDecimal freeDistance = freeDistanceTemp;

        // applyTimeStep has already run, so any step of 1 or below is stored as 1 here, and paid
        // times are then reported as 0.
        if (this.tarif.time_step == 1) {
            payedRidingTime = 0;
            payedWaitingTime = 0;
            payedRidingTimeSuburb = 0;
        }
        return new CalculationResult(
                finalPrice,
                totalWithoutCardPercent,
                alreadyPayed,
                afterTariffPrice,
                waitTime,
                rideTime,
                this.distance_in_zones,
                distanceIncreasePayedDistance,
                freeDistance,
                freeRidingTime,
                freeWaitingTime,
                payedWaitingTime,
                payedRidingTime,
                rideTimeSuburb,
                payedRidingTimeSuburb,
                gridTransfers
        );
    }

    /**
     * With alreadyCompleted, returns finished legs plus the open leg with end zone 0 and price 0,
     * if one has started. Otherwise it prices the open leg from transferStartZoneId to
     * currentZoneId and deducts the second-trip amount when earlier legs exist. An
     * IllegalArgumentException from the grid price gives an empty list, finished legs included.
     */
    ArrayList<TransferRaceInfo> getCurrentTransfers(boolean alreadyCompleted) {
        if (null != this.gridTariff) {
            ArrayList<TransferRaceInfo> transfers = new ArrayList<>(this.completedTransferRaces);
            if (alreadyCompleted) {
                if (this.transferStartZoneId != 0) {
                    TransferRaceInfo comp_info = new TransferRaceInfo();
                    comp_info.startZoneId = this.transferStartZoneId;
                    comp_info.endZoneId = 0;
                    comp_info.price = new TDecimal(0, 0);
                    transfers.add(comp_info);
                }
                return transfers;
            }
            try {
                TransferRaceInfo info = new TransferRaceInfo();
                info.startZoneId = this.transferStartZoneId;
                info.endZoneId = this.currentZoneId;
                info.price = TDecimal.fromFloat(
                        this.gridTariff.getPrice(
                                this.transferStartZoneId,
                                this.currentZoneId,
                                this.tarif.tarif_ratio
                        )
                );
                if (!transfers.isEmpty()) {
                    info.price = TDecimal.sub(info.price, this.grid_deduct_from_second_trip);
                    // Only negative prices are raised to zero; a zero price stays as it is.
                    if (!info.price.isPositive() && !info.price.isZero()) {
                        info.price = new TDecimal(0, 0);
                    }
                }
                transfers.add(info);
                return transfers;
            } catch (IllegalArgumentException e) {
                return new ArrayList<>();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Each leg is written as start,end,price followed by ';', trailing separator included.
     */
    String getTransfersInfo(boolean alreadyCompleted) {
        StringBuilder transfersInfo = new StringBuilder();
        for (TransferRaceInfo t : getCurrentTransfers(alreadyCompleted)) {
            transfersInfo.append(t.startZoneId).append(",").append(t.endZoneId).append(",").append(t.price.toString()).append(";");
        }
        return transfersInfo.toString();
    }

    /**
     * Known ids are ignored, so accumulated distances and the zone order are kept.
     */
    void addNewZone(int zoneId, DistancesInZone zoneInfo) {
        if (this.distance_in_zones.containsKey(zoneId)) {
            return;
        }
        this.distance_in_zones.put(zoneId, zoneInfo);
        this.zones_order.add(zoneId);
    }

    String getTaximeterInfo(long timestamp) {
        // Sends the per-zone distances with flags, the finished and open legs, and the current
        // waiting seconds.
        return "taximeter mode=full&order_id=" + this.id + "&distances=" + getDistancesString(true) + "&transfers=" + getTransfersInfo(true) + "&waiting=" + getWaitingTimeAfterBoarding(timestamp);
    }

    /**
     * Reverses getTransfersInfo: entries need exactly three comma-separated fields. The last valid
     * entry is read as the open leg, keeping only its start zone, and earlier entries become
     * finished legs. With no valid entry nothing changes.
     */
    void parseTransfersString(String info) {
        String[] transfers = info.split(";");
        ArrayList<TransferRaceInfo> t = new ArrayList<>();
        for (String transfer : transfers) {
            String[] transfer_info = transfer.split(",");
            if (transfer_info.length == 3) {
                try {
                    TransferRaceInfo r = new TransferRaceInfo();
                    r.startZoneId = Integer.parseInt(transfer_info[0]);
                    r.endZoneId = Integer.parseInt(transfer_info[1]);
                    r.price = TDecimal.fromString(transfer_info[2]);
                    t.add(r);
                } catch (NumberFormatException ignored) {}
            }
        }
        if (!t.isEmpty()) {
            // Only the open leg's start zone is kept; its end and price are recomputed later from
            // currentZoneId.
            this.transferStartZoneId = t.get(t.size() - 1).startZoneId;
            this.completedTransferRaces.clear();
            for (int i = 0; i < t.size() - 1; ++i) {
                this.completedTransferRaces.add(new TransferRaceInfo(t.get(i)));
            }
        }
    }
    /**
     * Closes the open leg at currentZoneId, pricing it the same way as getCurrentTransfers, and
     * starts the next leg there. An IllegalArgumentException from the grid price leaves the legs
     * and start zone unchanged.
     */
    void fixTransfer() {
        try {
            TransferRaceInfo r = new TransferRaceInfo();
            r.startZoneId = this.transferStartZoneId;
            r.endZoneId = this.currentZoneId;
            r.price = TDecimal.fromFloat(
                    this.gridTariff.getPrice(
                            this.transferStartZoneId,
                            this.currentZoneId,
                            this.tarif.tarif_ratio
                    )
            );
            if (!this.grid_deduct_from_second_trip.isZero() && !this.completedTransferRaces.isEmpty()) {
                r.price = TDecimal.sub(r.price, this.grid_deduct_from_second_trip);
                if (!r.price.isPositive() && !r.price.isZero()) {
                    r.price = new TDecimal(0, 0);
                }
            }
            this.completedTransferRaces.add(r);
            this.transferStartZoneId = this.currentZoneId;
        } catch(IllegalArgumentException ignored) {

        }

    }

    /**
     * Scales by 10^p, with any p of 1 or less using 10, and rounds halves up. Example: 2.346 with
     * p 2 becomes 234.6, rounds to 235 and returns 2.35.
     */
    static float round2(float n, int p) {
        int i = 10;
        for (int j = 1; j < p; j++) {
            i *= 10;
        }
        float r = n * (float)i;

        int r1 = (int)r;

        r1 = (int)(r - r1 >= 0.5 ? r + 1 : r);

        return (float)(r1)/i;
    }

    int long_land_points, late_order_points;
    int call1_status = 0, call2_status = 0, sms1_status = 0, sms2_status = 0, push1_status = 0, push2_status = 0;
}
