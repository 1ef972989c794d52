package com.cylara.acsdk.core;

import android.hardware.SensorEvent;
import android.location.Location;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Input samples handed to the engine, and the view geometry touches are taken against.
 */
public class AcsInput {
    /** The view size touches are scaled against; -1 leaves them in view pixels. */
    public static int viewWidth = -1;
    public static int viewHeight = -1;
    /** The input orientation packed as the play view gives it: mode (1 portrait, 2 landscape) and type. */
    public static int orientationMode;
    public static int orientationType;

    /** Registers the input sample classes with the engine (nativeClassInit). */
    public static native void StreamSdkW();

    /**
     * A zero or negative size turns scaling off in normalizeTouch.
     */
    public static void setInputSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public static void setOrientation(int mode, int type) {
        orientationMode = mode;
        orientationType = type;
    }

    /**
     * Readies a touch for the engine: positions become fractions of the view size when the size is
     * known, and the sample carries the current orientation.
     */
    public static TouchSample normalizeTouch(TouchSample sample) {
        // Both sizes must be positive, else positions stay in view pixels. Example: a 1080x1920
        // view turns (540, 960) into (0.5, 0.5).
        if (viewWidth > 0 && viewHeight > 0) {
            // Only the first count entries are touched. Entries beyond them keep older values.
            for (int i = 0; i < sample.count; i++) {
                // Divides in place, so normalizing one sample twice divides twice. Call it once
                // after each set.
                sample.x[i] /= viewWidth;
                sample.y[i] /= viewHeight;
            }
        }
        // Mode sits in the low byte and type from bit 8: mode 2 with type 1 gives 0x102 = 258. A
        // mode above 255 would run into type.
        sample.orientation = orientationMode | (orientationType << 8);
        return sample;
    }

    public static class KeySample {
        public int action;
        public int keyCode;
        public int repeat;
        public int metaState;
        public int scanCode;
        public long time;

        public void set(KeyEvent event) {
            action = event.getAction();
            keyCode = event.getKeyCode();
            repeat = event.getRepeatCount();
            metaState = event.getMetaState();
            scanCode = event.getScanCode();
            time = event.getEventTime();
        }
    }

    public static class TouchSample {
        public static final int MAX_POINTERS = 10;
        public int action;
        public int actionIndex;
        public int count;
        public int orientation;
        public long time;
        public final int[] ids = new int[MAX_POINTERS];
        public final float[] x = new float[MAX_POINTERS];
        public final float[] y = new float[MAX_POINTERS];

        public void set(MotionEvent event) {
            // getActionMasked drops the pointer index, which actionIndex keeps.
            action = event.getActionMasked();
            actionIndex = event.getActionIndex();
            // Pointers past 10 are dropped, so count never exceeds the array length.
            count = Math.min(event.getPointerCount(), MAX_POINTERS);
            // Time bases differ by source: uptime milliseconds here, nanoseconds from SensorEvent,
            // UTC milliseconds from Location and currentTimeMillis.
            time = event.getEventTime();
            for (int i = 0; i < count; i++) {
                // Pointer ids stay stable through a gesture, while indexes can shift.
                ids[i] = event.getPointerId(i);
                x[i] = event.getX(i);
                y[i] = event.getY(i);
            }
        }
    }

    public static class SensorSample {
        public int type;
        public long time;
        public final float[] values = new float[8];

        public void set(int type, SensorEvent event) {
            this.type = type;
            time = event.timestamp;
            put(event.values);
        }

        /** Location as latitude, longitude, altitude, speed, bearing, accuracy. */
        public void set(int type, Location location) {
            this.type = type;
            time = location.getTime();
            // Narrowing to float keeps about 7 significant digits, so latitude and longitude are
            // rounded to roughly a metre.
            put(new float[]{(float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(),
                    location.getSpeed(), location.getBearing(), location.getAccuracy()});
        }

        public void set(int type, float[] values) {
            this.type = type;
            time = System.currentTimeMillis();
            put(values);
        }

        private void put(float[] v) {
            // Zeroing first keeps values from a longer earlier sample from lingering. Anything
            // past 8 values is cut.
            java.util.Arrays.fill(values, 0);
            System.arraycopy(v, 0, values, 0, Math.min(v.length, values.length));
        }
    }

    public static class MouseSample {
        public int x;
        public int y;
        public int buttons;
    }
}
