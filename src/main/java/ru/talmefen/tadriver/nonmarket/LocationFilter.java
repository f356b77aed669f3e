/*
 * Filters a stream of GPS fixes through a four-point RingLocationBuffer. In START mode it waits
 * until four points are buffered and look consistent, then switches to GO. In GO, each new point
 * is checked for excess acceleration and then for a back-and-forth zigzag; rejected points are
 * removed and counted. Whenever the buffer is still full afterwards, the point at index 0 is
 * published with a mean speed. Callers call addPoint and then read getGoodLocation and
 * getLastError, both of which are reset at the start of each call. Too many wrong points switch
 * the filter back to START with an empty buffer.
 */
package ru.talmefen.tadriver.nonmarket;

import android.location.Location;
import android.util.Log;

public class LocationFilter {
    /**
     * At most one code is kept per addPoint call, and a later step overwrites an earlier one. For
     * example, a zigzag removal followed by a reset reports E_RESET.
     */
    public static final int E_NONE = 0,
            E_ACCELERATION = 1,
            E_ZIGZAG = 2,
            E_RESET = 3,
            E_LESS_THAN_MIN_DISTANCE = 4,
            E_SAME_TIMESTAMP = 5;

    /**
     * A reset happens once the count exceeds this value, that is, at the sixth wrong point since
     * the last publication.
     */
    private static final int WRONG_POINTS_TO_RESTART = 5;

    public enum MODE {START, GO}

    private static final int POINTS_COUNT = 4;
    private static final double MAX_ACCELERATION = 10;
    private static final double MAX_BEARING_DELTA = 45;
    private static final float MAX_MEAN_SPEED = 60;
    /**
     * Measured in metres, since it is compared with Location.distanceBetween. MIN_POINTS_DISTANCE
     * is likewise compared with distanceTo, which returns metres.
     */
    private static final float MAX_DISPERSION_DISTANCE = 20;

    private static final float MIN_POINTS_DISTANCE = 10;

    private RingLocationBuffer mLocationBuffer;
    private MODE mCurrentMode;
    private Location mGoodLocation;
    private int mWrongPointsCount;
    private int mLastError;

    public LocationFilter() {
        mLocationBuffer = new RingLocationBuffer(POINTS_COUNT);
        mCurrentMode = MODE.START;
        mGoodLocation = null;
        mWrongPointsCount = 0;
        mLastError = 0;
    }

    /**
     * Needs at least two buffered points; with fewer it throws IllegalStateException.
     */
    public float getDistance() {
        if (mLocationBuffer.count() < 2)
            throw new IllegalStateException("Buffer does not have enough points to calculate distance");
        return (float) mLocationBuffer.getDistance(0);
    }

    public MODE getCurrentMode() {
        return mCurrentMode;
    }

    public Location getGoodLocation() {
        return mGoodLocation;
    }

    public int getLastError() {
        return mLastError;
    }

    public void addPoint(Location location, long timestamp) {
        mLastError = E_NONE;

        // Cleared first, so the good location is non-null only after a call that publishes one.
        mGoodLocation = null;

        // A fix with the same timestamp as the newest buffered point is dropped without being
        // buffered.
        if (mLocationBuffer.count() > 0 && mLocationBuffer.getTime(mLocationBuffer.count() - 1) == timestamp) {
            mLastError = E_SAME_TIMESTAMP;
            return;
        }

        // In GO with a full buffer, a fix within 10 m of the newest point is replaced by that
        // point and its timestamp. The newest point is therefore added again, which keeps small
        // GPS jitter out of the track.
        if (mLocationBuffer.count() == POINTS_COUNT && mCurrentMode == MODE.GO) {
            Location lastLocation = mLocationBuffer.get(mLocationBuffer.count() - 1);
            boolean lessThanMin = lastLocation.distanceTo(location) < MIN_POINTS_DISTANCE;
            if (lessThanMin) {
                mLastError = E_LESS_THAN_MIN_DISTANCE;
                location = lastLocation;
                timestamp = mLocationBuffer.getTime(mLocationBuffer.count() - 1);
            }
        }

        mLocationBuffer.add(location, timestamp);

        if (mLocationBuffer.count() == POINTS_COUNT) {
            if (mCurrentMode == MODE.START) {
                // The four points are accepted if their bounding-box diagonal is under 20 m, or if
                // their bearings spread less than 45 degrees and every speed is below 60.
                if (getDispersion() < MAX_DISPERSION_DISTANCE
                        || (getDirectonsDelta() < MAX_BEARING_DELTA && getMaxSpeed() < MAX_MEAN_SPEED)) {
                    mGoodLocation = mLocationBuffer.get(0);
                    mCurrentMode = MODE.GO;
                }
            } else if (mCurrentMode == MODE.GO) {
                // The zigzag check runs only if the acceleration check passed. A failed
                // acceleration check has already removed the newest point.
                if (checkForAcceleration()) {

                    checkForZigZag();
                }

                // Checked again because either check may have removed points. In that case nothing
                // is published and the wrong-point count is not reset.
                if (mLocationBuffer.count() == POINTS_COUNT) {
                    mGoodLocation = mLocationBuffer.get(0);
                    // setTime changes the buffered Location object itself, not a copy.
                    mGoodLocation.setTime(mLocationBuffer.getTime(0));

                    // Zero speeds are left out of the divisor. For example, speeds 10, 0 and 20
                    // give 30 / 2 = 15. If all three are zero, the division is skipped and the
                    // mean stays 0.
                    float meanSpeed = 0;
                    int notNullBearings = POINTS_COUNT - 1;
                    for ( int i=0; i<POINTS_COUNT - 1; ++i) {
                        meanSpeed += mLocationBuffer.getSpeed(i);
                        if (mLocationBuffer.getSpeed(i) == 0)
                            --notNullBearings;
                    }

                    if (notNullBearings > 0) {
                        meanSpeed /= notNullBearings;
                    }
                    mGoodLocation.setSpeed(meanSpeed);

                    mWrongPointsCount = 0;
                }

                // This can only be true after a check removed points, because a publication just
                // above resets the count to 0.
                if (mWrongPointsCount > WRONG_POINTS_TO_RESTART) {
                    mLocationBuffer = new RingLocationBuffer(POINTS_COUNT);
                    mCurrentMode = MODE.START;
                    mLastError = E_RESET;
                }
            }
        }
    }

    /**
     * Looks at the acceleration the buffer reports at index count-2. If its absolute value is
     * above 10, the newest point is dropped.
     */
    private boolean checkForAcceleration() {
        if (Math.abs(mLocationBuffer.getAcceleration(mLocationBuffer.count() - 2)) > MAX_ACCELERATION) {
            Log.d("TADRIVER", "Max acceleration exceeded: " + Math.abs(mLocationBuffer.getAcceleration(mLocationBuffer.count() - 2)));
            mLocationBuffer.remove(mLocationBuffer.count() - 1);
            ++mWrongPointsCount;
            mLastError = E_ACCELERATION;
            return false;
        }
        return true;
    }

    /**
     * A zigzag is when bearing 0 is opposite bearing 1 but not opposite bearing 2, as judged by
     * isOppositeBearing. Point 2 is then removed, and one more point at index 2 is removed if the
     * new distance at index 1 is under 10 m.
     */
    private void checkForZigZag() {
        double curBearing, nextBearing, afterNextBearing;
        curBearing = mLocationBuffer.getBearing(0);
        nextBearing = mLocationBuffer.getBearing(1);
        afterNextBearing = mLocationBuffer.getBearing(2);
        if (!RingLocationBuffer.isOppositeBearing(curBearing, afterNextBearing)
                && RingLocationBuffer.isOppositeBearing(curBearing, nextBearing)) {
            mLocationBuffer.remove(2);

            if (mLocationBuffer.getDistance(1) < MIN_POINTS_DISTANCE * 1) {
                mLocationBuffer.remove(2);
            }

            ++mWrongPointsCount;

            mLastError = E_ZIGZAG;
        }
    }

    /**
     * Reads speeds at indices 0 to size-2. Because the maximum starts at 0, the result is never
     * negative.
     */
    private float getMaxSpeed() {
        int size = mLocationBuffer.count();
        float maxSpeed = 0;
        for (int i = 0; i < size - 1; ++i) {
            if (mLocationBuffer.getSpeed(i) > maxSpeed)
                maxSpeed = (float) mLocationBuffer.getSpeed(i);
        }
        return maxSpeed;
    }

    /**
     * Returns the diagonal, in metres, of the latitude/longitude bounding box around all buffered
     * points.
     */
    private float getDispersion() {
        int size = mLocationBuffer.count();
        double maxLat = -90,
                minLat = 90,
                maxLng = -180,
                minLng = 180;
        for (int i = 0; i < size; ++i) {
            Location location = mLocationBuffer.get(i);
            double lat = location.getLatitude(),
                    lng = location.getLongitude();
            if (lat < minLat) minLat = lat;
            if (lat > maxLat) maxLat = lat;
            if (lng < minLng) minLng = lng;
            if (lng > maxLng) maxLng = lng;
        }

        float[] results = new float[1];
        Location.distanceBetween(minLat, minLng, maxLat, maxLng, results);
        return results[0];
    }

    private double getDirectonsDelta() {
        int size = mLocationBuffer.count();
        // Takes the smaller of the plain difference between the highest and lowest bearing and
        // the same difference with bearings turned by 180 degrees, so 350 and 10 give 20.
        double maxBearing = 0,
                minBearing = 360,
                maxShifted = 0,
                minShifted = 360;
        // Reads size-1 bearings, at indices 0 to size-2, the same range getMaxSpeed uses for
        // speeds.
        for (int i = 0; i < size - 1; ++i) {
            double bearing = mLocationBuffer.getBearing(i);
            if (bearing > maxBearing)
                maxBearing = bearing;
            if (bearing < minBearing)
                minBearing = bearing;
            double shifted = (bearing + 180) % 360;
            if (shifted > maxShifted)
                maxShifted = shifted;
            if (shifted < minShifted)
                minShifted = shifted;
        }
        // For bearings 90 and 270, both differences are 180, so the result is 180.
        return Math.min(maxBearing - minBearing, maxShifted - minShifted);
    }
}
