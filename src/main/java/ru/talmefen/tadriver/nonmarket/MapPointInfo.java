/*
 * Map overlay item that marks either the driver's own position or an order location, and collects
 * the orders placed at that point. The car marker is centred on the point. The coin marker is
 * anchored at its bottom centre, so its tip sits on the location.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

class MapPointInfo extends OverlayItem {
    final static int TYPE_ME = 0;
    final static int TYPE_ORDER = 1;

    /**
     * getOrders returns this list itself, so a caller's changes to it affect this item.
     */
    private final ArrayList<Order> orders = new ArrayList<>();
    private final int pointType;

    MapPointInfo(Context context, String title, String description, GeoPoint location, int type) {
        super(title, description, location);
        pointType = type;
        // A type other than TYPE_ME or TYPE_ORDER keeps the overlay's default marker.
        if (pointType == TYPE_ME) {
            setMarker(ContextCompat.getDrawable(context, R.drawable.ic_car_map_icon));
            setMarkerHotspot(HotspotPlace.CENTER);
        } else if (pointType == TYPE_ORDER) {
            setMarker(ContextCompat.getDrawable(context, R.drawable.ic_coin_map_icon));
            setMarkerHotspot(HotspotPlace.BOTTOM_CENTER);
        }
    }

    void addOrder(Order order) {
        orders.add(order);
    }

    ArrayList<Order> getOrders() {
        return orders;
    }

    int getType() {
        return pointType;
    }
}
