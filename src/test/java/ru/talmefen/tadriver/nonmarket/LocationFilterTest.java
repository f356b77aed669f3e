package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static ru.talmefen.tadriver.nonmarket.LocationTest.LAT;
import static ru.talmefen.tadriver.nonmarket.LocationTest.at;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LocationFilter's rules, which the location job rests on: start, acceleration, reset, zigzag, jitter. */
@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {
    /** Feeds one fix at second t (the filter counts in milliseconds). */
    static Location fix(LocationFilter f, double north, int t) {
        f.addPoint(at(north, 0), t * 1000L);
        return f.getGoodLocation();
    }

    @Test
    public void filterStartsOnConsistentFixesAndRejectsJumps() {
        LocationFilter f = new LocationFilter();
        assertNull(fix(f, 0, 0));
        assertNull(fix(f, 10, 1));
        assertNull(fix(f, 20, 1)); // same second: ignored
        assertEquals(LocationFilter.E_SAME_TIMESTAMP, f.getLastError());
        assertNull(fix(f, 20, 2));
        Location good = fix(f, 30, 3); // four fixes in a line at 10 m/s: tracking starts at the oldest
        assertEquals(LocationFilter.MODE.GO, f.getCurrentMode());
        assertEquals(0, (good.getLatitude() - LAT) * 111_320.0, 0.1);

        assertNull(fix(f, 1000, 4)); // 970 m in a second
        assertEquals(LocationFilter.E_ACCELERATION, f.getLastError());
        good = fix(f, 50, 5); // the track goes on where it was
        assertEquals(10, (good.getLatitude() - LAT) * 111_320.0, 0.1);
        assertEquals(10, good.getSpeed(), 0.1);

        for (int t = 6; t < 12; t++) {
            assertNull(fix(f, 2000 + t, t));
        }
        assertEquals(LocationFilter.E_RESET, f.getLastError()); // six rejections in a row: start over
        assertEquals(LocationFilter.MODE.START, f.getCurrentMode());
    }

    @Test
    public void filterStartsOnACarGoingNorthWithBearingsEitherSideOfZero() {
        LocationFilter f = new LocationFilter();
        for (int t = 0; t < 4; t++) {
            f.addPoint(at(10 * t, t % 2), t * 1000L); // bearings about 6 and 354 degrees
        }
        assertEquals(LocationFilter.MODE.GO, f.getCurrentMode());
    }

    @Test
    public void filterDropsZigzagsAndStandingJitter() {
        LocationFilter f = new LocationFilter();
        for (int t = 0; t < 4; t++) {
            fix(f, 10 * t, t);
        }
        assertNotNull(fix(f, 18, 4)); // a step back
        assertNull(fix(f, 30, 5)); // and forward again: the back step is a zigzag
        assertEquals(LocationFilter.E_ZIGZAG, f.getLastError());

        f = new LocationFilter();
        for (int t = 0; t < 4; t++) {
            fix(f, 10 * t, t);
        }
        // the car stops at 30 m; fixes jitter by a few metres around it
        double[] jitter = {33, 27, 34, 26, 32, 28, 33, 27};
        Location previous = null;
        double travelled = 0;
        for (int i = 0; i < jitter.length; i++) {
            Location good = fix(f, jitter[i], 4 + i);
            assertEquals(LocationFilter.E_LESS_THAN_MIN_DISTANCE, f.getLastError());
            if (previous != null) {
                travelled += previous.distanceTo(good);
            }
            previous = good;
        }
        assertEquals(30, (previous.getLatitude() - LAT) * 111_320.0, 0.1);
        assertEquals(20, travelled, 0.5); // from the 10 m point to the stop, no jitter added
    }
}
