package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import ru.talmefen.stub.DispatchServer;

/** The route of the current order (Order.updateTripPath) fetched from the routing host and drawn on the order's map. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest extends OrderScreens {
    @Override
    DispatchServer startServer() throws Exception {
        return Host.httpsServer();
    }

    @Test
    public void theRouteBetweenTheAddressesIsDrawnOnTheOrdersMap() throws Exception {
        viewMode(0);
        take("Новая ул., 1", server.offerOrder(Map.of("unit_id", 1L, "tarif_id", 1L, "default_btn", 10L, "addresses", List.of(
                Map.of("address", "Новая ул., 1", "lat", 55.74, "lon", 37.62),
                Map.of("address", "Тверская ул., 7", "lat", 55.76, "lon", 37.61)))));
        MapView map = act.findViewById(R.id.mvOrder);
        assertTrue(await(() -> route(map).size() > 2, 10_000)); // the stand-in's straight line, a point each 100 m
        List<GeoPoint> line = route(map);
        assertEquals(new GeoPoint(55.74, 37.62), line.get(0));
        assertEquals(new GeoPoint(55.76, 37.61), line.get(line.size() - 1));
    }

    /** The points of the route line on the map. */
    static List<GeoPoint> route(MapView map) {
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Polyline) {
                return ((Polyline) o).getActualPoints();
            }
        }
        return List.of();
    }
}
