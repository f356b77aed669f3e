package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPS fixes of a driving car reach the server in the heartbeat, filtered. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends SignedIn {
    static final double LAT = 55.75, LON = 37.6;

    /** A fix the given metres north and east of (LAT, LON). */
    static Location at(double north, double east) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + north / 111_320.0);
        l.setLongitude(LON + east / (111_320.0 * Math.cos(Math.toRadians(LAT))));
        l.setAccuracy(5);
        l.setSpeed(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void heartbeatCarriesThePositionOfADrivingCar() throws Exception {
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 6; i++) { // 10 m/s to the north, one fix a second
            shadowOf(lm).simulateLocation(at(10 * i, 0));
            await(() -> false, 1_100);
        }
        assertTrue(await(() -> server.driver("driver1").lat > LAT - 1, 6_000)); // the next heartbeat
        double lat = server.driver("driver1").lat;
        double north = (lat - LAT) * 111_320.0;
        assertTrue("north " + north, north > -1 && north < 51);
        assertEquals(LON, server.driver("driver1").lon, 1e-6);
    }
}
