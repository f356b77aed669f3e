/*
 * Holds a polygon parsed from "lon,lat;lon,lat" text and tests whether a map point lies inside it.
 * The constructor, also reached through the Gson deserializer, parses the text into GeoPoints and
 * a bounding box. inContour rejects points outside that box, then runs a ray-casting test over the
 * vertex arrays.
 */
package ru.talmefen.tadriver.nonmarket;

import android.graphics.RectF;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

class TAGeometry {
    transient ArrayList<GeoPoint> geometry;
    private transient RectF boundingBox;
    private final String geometry_str;

    /**
     * Reads only "geometry_str" and rebuilds the points and box through the constructor, because
     * Gson skips transient fields.
     */
    static JsonDeserializer<TAGeometry> deserializer =
            (json, typeOfT, context) -> {
                JsonObject jo = json.getAsJsonObject();
                return new TAGeometry(jo.get("geometry_str").getAsString());
            };

    TAGeometry(String geometry_str) {
        this.geometry_str = geometry_str;
        createFromString();
    }

    private void createFromString() {
        geometry = new ArrayList<>();
        // The box starts inverted, so the first point sets every edge, and top ends as the largest
        // latitude. Example: "30,60;31,61" gives left 30, right 31, bottom 60, top 61. With no
        // points the box stays inverted, so inContour returns false.
        boundingBox = new RectF(180, -90, -180, 90);
        if (geometry_str == null || geometry_str.trim().equals("")) return;
        String[] s1 = geometry_str.split(";");
        try {
            for (String s : s1) {
                String[] s2 = s.split(",");
                float lon = Float.parseFloat(s2[0]);
                float lat = Float.parseFloat(s2[1]);
                geometry.add(new GeoPoint(lat, lon));
                if (lon < boundingBox.left) boundingBox.left = lon;
                if (lon > boundingBox.right) boundingBox.right = lon;
                if (lat < boundingBox.bottom) boundingBox.bottom = lat;
                if (lat > boundingBox.top) boundingBox.top = lat;
            }
        } catch (NumberFormatException e) {
        }
    }

    private double[] getX() {
        double[] res = new double[geometry.size()];
        for (int i = 0; i < geometry.size(); i++) {
            res[i] = geometry.get(i).getLongitude();
        }
        return res;
    }

    private double[] getY() {
        double[] res = new double[geometry.size()];
        for (int i = 0; i < geometry.size(); i++) {
            res[i] = geometry.get(i).getLatitude();
        }
        return res;
    }

    /**
     * x is compared as longitude and y as latitude. Each edge whose latitude span holds gp.y
     * toggles c when it crosses east of gp.x, so an odd crossing count means inside. The half-open
     * span check also skips flat edges, which would otherwise divide by zero.
     */
    boolean inContour(TAMapPoint gp) {
        if (
                gp.x < boundingBox.left || gp.x > boundingBox.right ||
                        gp.y < boundingBox.bottom || gp.y > boundingBox.top
        ) return false;

        // ray casting point-in-polygon test
        int i;
        int j;
        int nvert = geometry.size();
        double[] vertx = getX();
        double[] verty = getY();
        int c = 0;
        for (i = 0, j = nvert - 1; i < nvert; j = i++) {
            if (((verty[i] <= gp.y) && (gp.y < verty[j])) ||
                    ((verty[j] <= gp.y) && (gp.y < verty[i])))
                if (gp.x < (vertx[j] - vertx[i]) * (gp.y - verty[i]) / (verty[j] - verty[i]) + vertx[i])
                    c = (c == 0) ? 1 : 0;
        }
        return (c == 1);
    }

    @Override
    public String toString() {
        return geometry_str;
    }
}
