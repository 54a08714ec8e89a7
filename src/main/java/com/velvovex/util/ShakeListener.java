package com.velvovex.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * 摇一摇: listens to the accelerometer and reports a shake, a sharp change of acceleration
 * between two readings, at most once a second.
 */
public class ShakeListener implements SensorEventListener {
	/** Change of acceleration between readings, in m/s², that counts as a shake. */
	private static final float SHAKE_THRESHOLD = 15f;
	private static final long SHAKE_INTERVAL = 1000;

	public interface OnShakeListener {
		void onShake();
	}

	private OnShakeListener onShakeListener;
	private float lastX, lastY, lastZ;
	private boolean hasLast = false;
	private long lastShakeTime = -SHAKE_INTERVAL;

	public ShakeListener(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
		boolean sharp = hasLast && Math.sqrt(dx * dx + dy * dy + dz * dz) > SHAKE_THRESHOLD;
		lastX = x;
		lastY = y;
		lastZ = z;
		hasLast = true;
		long now = SystemClock.uptimeMillis();
		if (sharp && now - lastShakeTime >= SHAKE_INTERVAL && onShakeListener != null) {
			lastShakeTime = now;
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
