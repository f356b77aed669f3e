/*
 * Keeps a sliding window of the latest Location fixes and their times, plus bearing, distance,
 * speed and acceleration for each segment between neighbouring points. Segment i joins point i to
 * point i+1, so the segment arrays are one shorter than the point array. add computes only the
 * newest segment and shifts the window when it is full. remove reindexes the segments and rebuilds
 * every acceleration. The lastOk*Deleted fields remember the evicted point, so that the first
 * segment still has a previous speed to compare with.
 */
package ru.talmefen.tadriver.nonmarket;

import android.location.Location;

public class RingLocationBuffer {
	private final Location[] buffer;
	private final long[] times;
	private final double[] accelerations;
	private final double[] speeds;
	private final double[] vectors;
	private final double[] distances;
	/**
	 * Number of stored points. Segment entries are valid from 0 to _count - 2.
	 */
	private int _count;
	/**
	 * Speed of the segment dropped when the oldest point was evicted. It is the baseline for
	 * accelerations[0] and stays 0 until an eviction happens.
	 */
	private double lastOkSpeedDeleted;
	private Location lastOkPointDeleted;
	private long lastOkTimeDeleted;
	
	/**
	 * The capacity must be at least 2, so that at least one segment can exist.
	 */
	public RingLocationBuffer(int size) {
		if (size < 2)
			throw new IllegalArgumentException("Размер буфера должен быть больше 2");
		this.buffer = new Location[size];
		this.times = new long[size];
		this.vectors = new double[size - 1];
		this.speeds = new double[size - 1];
		this.distances = new double[size - 1];
		this.accelerations = new double[size - 1];
		this.lastOkSpeedDeleted = 0;
		this.lastOkTimeDeleted = 0;
		this.lastOkPointDeleted = null;
	}
	
	// Добавление точки в буфер
	public void add(Location l, long _time) {
		// When the buffer is full, the oldest point, its time and the first segment's speed are
		// saved before everything shifts one slot left. The new point then takes the last slot and
		// _count does not change.
		if (this._count >= this.buffer.length) {
			lastOkSpeedDeleted = this.speeds[0];
			lastOkPointDeleted = this.buffer[0];
			lastOkTimeDeleted = this.times[0];
			for (int i = 1; i < this._count; i++) {
				this.buffer[i - 1] = this.buffer[i];
				this.times[i - 1] = this.times[i];
			}
			// The segment arrays shift only up to _count - 2, because the last segment is
			// recomputed below.
			for (int i = 1; i < this._count - 1; i++) {
				this.vectors[i - 1] = this.vectors[i];
				this.distances[i - 1] = this.distances[i];
				this.speeds[i - 1] = this.speeds[i];
				this.accelerations[i - 1] = this.accelerations[i];
			}
			this.buffer[this._count - 1] = l;
			this.times[this._count - 1] = _time;
		} else {
			this._count++;
			this.buffer[this._count - 1] = l;
			this.times[this._count - 1] = _time;
			if (this._count <= 1)
				return;
		}
		// Направление, расстояние и скорость на последнем отрезке
		this.vectors[this._count - 2] = this._getBearing(this.buffer[this._count - 2], this.buffer[this._count - 1]);
		this.distances[this._count - 2] = this.buffer[this._count - 1].distanceTo(this.buffer[this._count - 2]);
		// Times are divided by 1000, so they are treated as milliseconds and dt is in seconds. For
		// example, 50 m over 5000 ms gives dt 5 and a speed of 10 m/s.
		double dt = (this.times[this._count - 1] - this.times[this._count - 2]) / 1000.0D;
		// Two fixes with the same time would divide by zero, so speed and acceleration are set to
		// 0 instead.
		if (dt == 0.0D) {
			this.speeds[this._count - 2] = 0.0D;
			this.accelerations[this._count - 2] = 0.0D;
			return;
		}
		this.speeds[this._count - 2] = this.distances[this._count - 2] / dt;
		// Определение ускорений
		if (2 == _count) {
			// With a single segment there is no earlier speed in the window, so the baseline is
			// the evicted segment's speed, or 0.
			accelerations[0] = (this.speeds[0] - lastOkSpeedDeleted) / dt;
			return;
		}
		// Change of speed over this segment's duration: 10 m/s followed by 12 m/s over 2 s gives
		// 1.
		this.accelerations[this._count - 2] = (this.speeds[this._count - 2] - this.speeds[this._count - 3]) / dt;
		
	}
	
	public Location get(int index) {
		if (index > this._count - 1 || index < 0)
			throw new IllegalArgumentException();
		return this.buffer[index];
	}
	
	public void remove(int index) {
		if (index > this._count - 1 || index < 0)
			throw new IllegalArgumentException();
		// The newest point belongs to no earlier segment, so removing it only lowers the count.
		if (index == this._count - 1) {
			this._count--;
			return;
		}
		System.arraycopy(this.times, index + 1, this.times, index, this._count - 1 - index);
		System.arraycopy(this.buffer, index + 1, this.buffer, index, this._count - 1 - index);
		if (index == 0) {
			// After the first point is removed, the baseline becomes the speed from the last
			// evicted point to the new first point. This speed is distance over milliseconds,
			// times 1000. The segment arrays then drop their first entry, and accelerations are
			// rebuilt after the branch.
			if (this._count > 1) {
				// Скорость от последней вытесненной точки до новой первой
				if (this.lastOkPointDeleted != null)
					this.lastOkSpeedDeleted = ((double) this.lastOkPointDeleted.distanceTo(this.buffer[0])) / (this.times[0] - this.lastOkTimeDeleted) * 1000.0D;
				System.arraycopy(this.vectors, 1, this.vectors, 0, this.vectors.length - 1);
				System.arraycopy(this.distances, 1, this.distances, 0, this.distances.length - 1);
				System.arraycopy(this.speeds, 1, this.speeds, 0, this.speeds.length - 1);
			}
		} else {
			// Removing an interior point merges its two segments into one, running from index - 1
			// to the point now at index. That merged segment is recomputed, with speed 0 if the
			// two times are equal.
			this.vectors[index - 1] = this._getBearing(this.buffer[index - 1], this.buffer[index]);
			this.distances[index - 1] = this.buffer[index].distanceTo(this.buffer[index - 1]);
			double dt = ((this.times[index] - this.times[index - 1])) / 1000.0D;
			this.speeds[index - 1] = dt == 0.0D ? 0.0D : this.distances[index - 1] / dt;
			
			// Segments after the merged one move one slot left.
			for (int i = index; i < this._count - 2; i++) {
				this.vectors[i] = this.vectors[i + 1];
				this.distances[i] = this.distances[i + 1];
				this.speeds[i] = this.speeds[i + 1];
			}
		}
		// Rebuilds the acceleration of every remaining segment, dividing by the segment's
		// milliseconds and multiplying by 1000. Equal times give 0 instead of a division by zero.
		this.accelerations[0] = this.times[1] == this.times[0] ? 0.0D : (((this.speeds[0] - lastOkSpeedDeleted) * 1000) / (this.times[1] - this.times[0]));
		for (int i = 1; i < this._count - 2; i++) {
			this.accelerations[i] = this.times[i + 1] == this.times[i] ? 0.0D : ((this.speeds[i] - this.speeds[i - 1]) * 1000) / (this.times[i + 1] - this.times[i]);
		}
		this._count--;
	}
	
	/**
	 * Segment getters accept 0 to _count - 2, while get and getTime accept 0 to _count - 1.
	 */
	public double getBearing(int index) {
		if (index > this._count - 2 || index < 0)
			throw new IllegalArgumentException();
		return this.vectors[index];
	}
	
	public double getSpeed(int index) {
		if (index > this._count - 2 || index < 0)
			throw new IllegalArgumentException();
		return this.speeds[index];
	}
	
	public long getTime(int index) {
		if (index > this._count - 1 || index < 0)
			throw new IllegalArgumentException();
		return this.times[index];
	}
	
	public double getDistance(int index) {
		if (index > this._count - 2 || index < 0)
			throw new IllegalArgumentException();
		return this.distances[index];
	}
	
	public double getAcceleration(int index) {
		if (index > this._count - 2 || index < 0)
			throw new IllegalArgumentException();
		return this.accelerations[index];
	}
	
	public int count() {
		return this._count;
	}
	
	/**
	 * True when checkBearing is more than 90 degrees away from myBearing, and exactly 90 degrees
	 * counts as false. For myBearing 0, left is 90 and right is 270, so 180 passes the AND test.
	 * For myBearing from 90 up to 270 the opposite half wraps past 0, so OR is used: myBearing 180
	 * gives left 270 and right 90, and 0 passes because 0 < 90.
	 */
	static boolean isOppositeBearing(double myBearing, double checkBearing) {
		
		double left = (myBearing + 90) % 360;// 0 -> 90, 180 -> 270
		double right = (myBearing - 90 + 360) % 360;// 0 -> 270, 180 -> 90
		if (myBearing >= 90 && myBearing < 270) {
			return checkBearing > left || checkBearing < right;
		} else {
			return checkBearing > left && checkBearing < right;
		}
		
	}
	
	/**
	 * Initial great-circle bearing from prevPoint to currentPoint, with 0 meaning north and 90
	 * meaning east. Coordinates are converted to radians, and atan2 returns -180 to 180 degrees.
	 * Adding 360 and taking the modulo maps the result into 0 up to 360.
	 */
	private double _getBearing(Location prevPoint, Location currentPoint) {
		double latitude = currentPoint.getLatitude();
		latitude = Math.PI * latitude / 180f;
		double slatitude = prevPoint.getLatitude();
		slatitude = Math.PI * slatitude / 180f;
		double longitude = currentPoint.getLongitude();
		longitude = Math.PI * longitude / 180f;
		double slongitude = prevPoint.getLongitude();
		slongitude = Math.PI * slongitude / 180f;
		double y = Math.sin(longitude - slongitude) * Math.cos(latitude);
		double x = Math.cos(slatitude) * Math.sin(latitude) - Math.sin(slatitude) * Math.cos(latitude) * Math.cos(longitude - slongitude);
		return (((Math.atan2(y, x)) * 180 / Math.PI) + 360) % 360;
	}
	
}
