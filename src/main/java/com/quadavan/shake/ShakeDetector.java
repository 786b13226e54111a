/*
 * Detects device shakes from accelerometer readings and, on each detected shake, asks the QuadaVan
 * instance for an activity of any type with the tag "Upshot_DeviceShake". The constructor
 * registers the listener straight away. Each reading updates the current and previous magnitudes
 * and a decaying score, and crossing the threshold resets the score and sends the request.
 * unregister releases the sensor.
 */
package com.quadavan.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.quadavan.QuadaVan;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.utils.BKUtilLogger;

public class ShakeDetector implements SensorEventListener {
    private final Context context;
    private SensorManager sensorManager;
    private Sensor sensor;
    private float shakeScore;
    private float currentMagnitude;
    private float previousMagnitude;

    public ShakeDetector(Context context) {
        this.context = context;
        register();
    }

    public void register() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A Handler made with no arguments binds to the looper of the thread calling register, so
        // onSensorChanged runs on that thread, and that thread must have a Looper or the Handler
        // constructor throws.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, new Handler());

    }

    public void unregister() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensor);
            // Setting the manager to null turns a second unregister call into a no-op.
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        // The first reading compares against a previous magnitude of 0, so its delta is the whole
        // magnitude. At rest that is about 9.8, which stays below the threshold of 11.
        previousMagnitude = currentMagnitude;
        currentMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
        float deltaMagnitude = currentMagnitude - previousMagnitude;
        // Each reading adds the change in magnitude and keeps 90% of the old score. Example: at
        // rest the score stays at 0, then a jump from 9.8 to 22 adds 12.2, which fires.
        shakeScore = shakeScore * 0.9f + deltaMagnitude; // low-pass filter

        {
            // The score starts again from 0 after a shake, so one shake makes one request.
            if (shakeScore > 11) {
                shakeScore = 0;

                // Handle shake event
                BKUtilLogger.showDebugLog("bk_test", "registerShakeService calling act");
                QuadaVan.getBKInstance().getActivity(context, BKActivityTypes.ACTIVITY_ANY, "Upshot_DeviceShake");
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
