/*
 * Registers one static SensorEventListener with the accelerometer and relays each reading to a
 * single static listener. It also fires a shake event when the change in the summed axes since the
 * previous reading exceeds the threshold and at least INTERVAL ms have passed since the last
 * shake. All state is static, so only one listener is active at a time. startListening replaces
 * that listener and re-registers the sensor listener; stopListening unregisters it and clears the
 * listener.
 */
package com.dorvarel.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and reports shakes: a reading whose change from the last one
 * exceeds THRESHOLD, at most once per INTERVAL ms.
 */
public class AccelerometerManager {

    public interface AccelerometerListener {
        void onAccelerationChanged(float x, float y, float z);

        void onShake(float force);
    }

    private static final float THRESHOLD = 15.0f;
    private static final long INTERVAL = 200;

    private static SensorManager sensorManager;
    private static AccelerometerListener listener;
    private static boolean running;

    private static final SensorEventListener sensorListener = new SensorEventListener() {
        private long lastUpdate, lastShake;
        private float lastX, lastY, lastZ;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // A shake may stop listening (listener set to null) before this reading is handed on.
            AccelerometerListener l = listener;
            if (l == null) return;
            // Sensor timestamps are in nanoseconds, and dividing by 1,000,000 gives milliseconds,
            // the unit of INTERVAL.
            long now = event.timestamp / 1000000;
            float x = event.values[0], y = event.values[1], z = event.values[2];
            // The first reading only sets the timing baseline, so no shake can come from comparing
            // it against the initial zero coordinates.
            if (lastUpdate == 0) {
                lastUpdate = lastShake = now;
            } else if (now - lastUpdate > 0) {
                lastUpdate = now;
                // Force is the change in the sum of the axes: going from (0, 9.8, 0) to (12, 9.8,
                // 8) gives |29.8 - 9.8| = 20, which is above 15, so a shake fires if 200 ms have
                // passed since the last one.
                float force = Math.abs(x + y + z - lastX - lastY - lastZ);
                if (force > THRESHOLD && now - lastShake >= INTERVAL) {
                    lastShake = now;
                    l.onShake(force);
                }
            }
            lastX = x;
            lastY = y;
            lastZ = z;
            l.onAccelerationChanged(x, y, z);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static boolean isListening() {
        return running;
    }

    public static boolean isSupported(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return manager != null && !manager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty();
    }

    public static void startListening(Context context, AccelerometerListener accelerometerListener) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // On a device without an accelerometer nothing is registered, and both the listener and
        // the running flag keep their previous values.
        if (sensor == null) return;
        // Unregistering first keeps a repeated startListening from leaving the same sensor
        // listener registered twice.
        if (running) sensorManager.unregisterListener(sensorListener);
        listener = accelerometerListener;
        running = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public static void stopListening() {
        running = false;
        if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
        listener = null;
    }
}
