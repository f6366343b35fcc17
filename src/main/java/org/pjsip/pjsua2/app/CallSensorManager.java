package org.pjsip.pjsua2.app;

import app.utils.Logger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor during a call and tells the director when something comes near
 * (the phone at the ear) or goes away. Tracking runs only while the director wants it.
 */
public class CallSensorManager implements SensorEventListener {

    private static final String TAG = "CallSensorManager";

    // Readings below this distance, in cm, count as near.
    private static final float NEAR_THRESHOLD = 5.0f;

    /**
     * The screen that reacts to the sensor.
     */
    public interface ProximityDirector {
        boolean shouldActivateProximity();

        void onProximityTrackingChanged(boolean is_near);
    }

    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final ProximityDirector director;
    private boolean tracking;
    private Boolean lastNear;

    public CallSensorManager(Context context, ProximityDirector director) {
        this.director = director;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * Starts listening when the director wants the sensor; no-op without a proximity sensor.
     */
    public synchronized void startTracking() {
        if (tracking || proximitySensor == null || !director.shouldActivateProximity()) {
            return;
        }
        tracking = sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        Logger.d(TAG, "start tracking:" + tracking);
    }

    public synchronized void stopTracking() {
        if (!tracking) {
            return;
        }
        sensorManager.unregisterListener(this);
        tracking = false;
        Logger.d(TAG, "stop tracking");
    }

    /**
     * Stops tracking and forgets the last reading, so the next tracking reports afresh.
     */
    public synchronized void release(int flags) {
        stopTracking();
        lastNear = null;
    }

    /**
     * Tracks or stops as the director now wants.
     */
    public void updateProximitySensorMode() {
        if (director.shouldActivateProximity()) {
            startTracking();
        } else {
            stopTracking();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values == null || event.values.length == 0) {
            return;
        }
        float distance = event.values[0];
        boolean near = distance < NEAR_THRESHOLD && distance < proximitySensor.getMaximumRange();
        synchronized (this) {
            if (!tracking || (lastNear != null && lastNear == near)) {
                return;
            }
            lastNear = near;
        }
        director.onProximityTrackingChanged(near);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
