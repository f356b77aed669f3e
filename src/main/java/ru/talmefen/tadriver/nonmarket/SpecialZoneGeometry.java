/*
 * Holds one special zone's id, update timestamp, title and geometry. The constructor parses the
 * geometry string into a TAGeometry, and @Expose marks all four fields for Gson.
 */
package ru.talmefen.tadriver.nonmarket;

import com.google.gson.annotations.Expose;

@SuppressWarnings("unused")
public class SpecialZoneGeometry {
    @Expose
    int id;
    @Expose
    long timestamp;
    @Expose
    String title;
    @Expose
    TAGeometry zone_geometry;

    SpecialZoneGeometry(int id, long timestamp, String title, String zone_geometry) {
        this.id = id;
        this.timestamp = timestamp;
        this.title = title;
        this.zone_geometry = new TAGeometry(zone_geometry);
    }
}
