/*
 * Forwards readings from the device's default ambient light sensor to a LightListener.
 * startListening registers for TYPE_LIGHT at normal delay and stopListening unregisters the same
 * listener, so calls are expected in pairs. Each event's first value, the illuminance in lux, is
 * passed straight on.
 */
package com.ev.vision.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

/**
 * 使用光感函数，监听环境光强转。
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public final class OrientationSensor implements SensorEventListener {

    private final SensorManager sensorManager;
    private final LightListener listener;

    public OrientationSensor(Context context, LightListener listener) {
        // getSystemService may return null, so both start and stop check sensorManager before use.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    final void startListening() {
        if (sensorManager != null) {
            Sensor lightSensor = sensorManager.getDefaultSensor(
                    Sensor.TYPE_LIGHT);
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    final void stopListening() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // For a light sensor, values[0] is the ambient illuminance in lux; with no listener the
        // reading is dropped.
        float value = event.values[0];
        if (listener != null) {
            listener.onLightChanged(value);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface LightListener {
        /**
         * 光照变化回调接口。
         *
         * @param lux the intensity of light in lux.
         */
        void onLightChanged(float lux);
    }

}
