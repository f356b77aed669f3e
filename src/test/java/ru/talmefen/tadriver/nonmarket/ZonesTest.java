/*
 * Tests of SpecialZonesGeometryManager's geometry cache kept in the TADRIVER preferences, and of
 * TAGeometry's point-in-outline check. The callbacks record what the manager does:
 * onZonesCheckUpdates adds the regions and the id:timestamp list it would ask the server about,
 * onZonesInfo adds the cached count and whether every asked zone is cached, and onZonesUpdated
 * copies geometries into known. A new manager on the same preferences acts as an app restart, so
 * whatever one manager saves must be read back by the next.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Special zones: the geometry cache that reports id:ts to the server, and point-in-zone. */
@RunWith(RobolectricTestRunner.class)
public class ZonesTest {
    final List<String> asked = new ArrayList<>();
    final SparseArray<SpecialZoneGeometry> known = new SparseArray<>();

    final SpecialZonesGeometryManager.Callbacks callbacks = new SpecialZonesGeometryManager.Callbacks() {
        @Override
        public void onZonesCheckUpdates(String regions, String geometriesExistStr) {
            // Recorded as regions, a space, then the id:timestamp list, e.g. "opts 5:-1;7:-1".
            asked.add(regions + " " + geometriesExistStr);
        }

        @Override
        public void onZonesInfo(String regions, SparseArray<SpecialZoneGeometry> geometries, boolean allExists) {
            asked.add("cached " + geometries.size() + " " + allExists);
            // Cached zones are merged into known the same way as zones sent by the server.
            onZonesUpdated(regions, geometries);
        }

        @Override
        public void onZonesUpdated(String regions, SparseArray<SpecialZoneGeometry> geometries) {
            for (int i = 0; i < geometries.size(); i++) {
                known.put(geometries.keyAt(i), geometries.valueAt(i));
            }
        }
    };

    @Test
    public void zonesFromTheServerAreCachedAcrossRestartsUntilDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("TADRIVER", 0);
        // Nothing is cached yet, so every asked id is reported with -1.
        new SpecialZonesGeometryManager(prefs, callbacks, app).getZoneGeometries("opts", new ArrayList<>(List.of(5, 7)));
        assertEquals(List.of("opts 5:-1;7:-1"), asked);
        // the server's answer, as the stand-in gives it: zone 5, and 7 that it doesn't know
        new SpecialZonesGeometryManager(prefs, callbacks, app).zoneGeometriesReceived("opts", new JSONArray(
                "[{\"id\":5,\"title\":\"Аэропорт\",\"geometry\":\"37.39,55.96;37.44,55.96;37.44,55.98;37.39,55.98\","
                        + "\"last_update\":1700000000},{\"id\":\"7\",\"status\":\"deleted\"}]"));
        known.clear();
        // known is cleared first, so the restarted manager must rebuild it from the cache alone.
        SpecialZonesGeometryManager restarted = new SpecialZonesGeometryManager(prefs, callbacks, app);
        restarted.getZoneGeometries("opts", new ArrayList<>(List.of(5)));
        // Trace: zone 5 is cached with last_update 1700000000 and is reported with that timestamp;
        // onZonesInfo then reports one cached geometry and that every asked zone is present.
        assertEquals(List.of("opts 5:-1;7:-1", "opts 5:1700000000", "cached 1 true"), asked);
        assertEquals("Аэропорт", known.get(5).title);
        // The outline is the rectangle 37.39 to 37.44 by 55.96 to 55.98: 37.41 lies inside it, and
        // 37.45 lies east of it.
        assertTrue(known.get(5).zone_geometry.inContour(new TAMapPoint(37.41, 55.97)));
        assertFalse(known.get(5).zone_geometry.inContour(new TAMapPoint(37.45, 55.97)));

        // A deleted status removes zone 5 from the cache, with the id given as a string as before
        // for 7.
        restarted.zoneGeometriesReceived("opts", new JSONArray("[{\"id\":\"5\",\"status\":\"deleted\"}]"));
        new SpecialZonesGeometryManager(prefs, callbacks, app).getZoneGeometries("opts", new ArrayList<>(List.of(5)));
        // After the deletion, the next request reports 5 as uncached again with -1.
        assertEquals("opts 5:-1", asked.get(asked.size() - 1));
    }

    @Test
    public void pointInZoneFollowsTheOutlineNotTheBoundingBox() {
        TAGeometry l = new TAGeometry("0,0;2,0;2,1;1,1;1,2;0,2"); // an L
        assertTrue(l.inContour(new TAMapPoint(0.5, 1.5)));
        assertTrue(l.inContour(new TAMapPoint(1.5, 0.5)));
        assertFalse(l.inContour(new TAMapPoint(1.5, 1.5))); // in the box, outside the L
        assertFalse(l.inContour(new TAMapPoint(2.5, 0.5)));
        // An empty outline contains no point.
        assertFalse(new TAGeometry("").inContour(new TAMapPoint(0, 0)));
    }
}
