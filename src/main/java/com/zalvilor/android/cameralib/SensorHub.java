/*
 * Keeps one accelerometer listener for the whole app and reduces each reading to the nearest
 * quarter turn. The result goes into a volatile field that getOrientation reads from any thread.
 * register must come before readings and unregister stops them; before any reading the value is 0.
 */
package com.zalvilor.android.cameralib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Singleton that follows the device orientation from the accelerometer while registered. The
 * camera reads it when a picture is taken, to know how to turn the picture upright.
 */
public class SensorHub implements SensorEventListener {

    private static SensorHub instance;

    private SensorManager sensorManager;
    /**
     * Device orientation in degrees, 0/90/180/270, with OrientationEventListener's meaning: 0 is
     * the natural position, 90 has the left side up. It keeps its last value while the device
     * lies flat.
     */
    private volatile int orientation = 0;

    private SensorHub() {
    }

    public static synchronized SensorHub getInstance() {
        if (instance == null) {
            instance = new SensorHub();
        }
        return instance;
    }

    public void register(Activity activity) {
        // Dropping an earlier registration first means repeated register calls never leave the
        // listener attached twice.
        unregister();
        sensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // Without an accelerometer nothing is registered, and orientation stays at its last
            // value.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregister() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = -event.values[0];
        float y = -event.values[1];
        float z = -event.values[2];
        // The angle in the screen plane is unreliable when gravity is mostly along z.
        if ((x * x + y * y) * 4 >= z * z) {
            // Example: with the left side up, x is about 9.8 and y is 0 after negation, so atan2
            // is 0 and degrees is 90; upright portrait gives 0.
            int degrees = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
            degrees = ((degrees % 360) + 360) % 360;
            // Rounds to the nearest quarter turn: 44 becomes 0, 45 becomes 90, and 330 becomes
            // 360, which wraps to 0.
            orientation = (degrees + 45) / 90 * 90 % 360;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
