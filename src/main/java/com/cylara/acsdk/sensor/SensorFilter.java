/*
 * Passes only accelerometer, gyroscope, magnetic field, gravity and rotation vector events, and
 * throttles each type on its own by the event timestamp in nanoseconds. State is shared by all
 * callers in one static map under a class lock.
 */
package com.cylara.acsdk.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.SparseLongArray;

/**
 * Sensor filter: motion sensors the remote side uses pass, at most one event per type every 20 ms.
 */
public final class SensorFilter {
    public static final long MIN_INTERVAL_NS = 20_000_000L;
    /**
     * Last accepted timestamp per sensor type; rejected events do not update it.
     */
    private static final SparseLongArray LAST = new SparseLongArray();

    private SensorFilter() { }

    public static synchronized boolean accept(SensorEvent event) {
        int type = event.sensor.getType();
        if (type != Sensor.TYPE_ACCELEROMETER && type != Sensor.TYPE_GYROSCOPE && type != Sensor.TYPE_MAGNETIC_FIELD
                && type != Sensor.TYPE_GRAVITY && type != Sensor.TYPE_ROTATION_VECTOR) {
            return false;
        }
        // Long.MIN_VALUE marks a type with no accepted event yet, so its first event always
        // passes.
        long last = LAST.get(type, Long.MIN_VALUE);
        // Example: with an event accepted at t ns, one at t+10 ms is dropped and one at t+20 ms
        // passes and becomes the new reference.
        if (last != Long.MIN_VALUE && event.timestamp - last < MIN_INTERVAL_NS) {
            return false;
        }
        LAST.put(type, event.timestamp);
        return true;
    }
}
