/*
 * Turns each accelerometer reading into two tilt angles and keeps them in public fields for
 * polling.
 */
package app.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener: roll (about the long axis) and pitch, in radians, from gravity.
 */
public class OrientationSensor implements SensorEventListener {
	public SensorManager sensorManager;
	public Sensor sensor;
	public float roll, pitch;

	public OrientationSensor(AppContext context) {
		sensorManager = (SensorManager)context.app.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// atan2 of the gravity components gives values from −π to π. Lying face up (0, 0, 9.81)
		// gives 0, lying on its side with x 9.81 and z 0 gives π/2, and face down gives π.
		roll = (float)Math.atan2(x, z);
		pitch = (float)Math.atan2(y, z);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
