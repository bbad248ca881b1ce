/*
 * Keeps the latest azimuth from the orientation sensor, so callers can poll getAzimuth instead of
 * handling sensor events.
 */
package app.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Orientation sensor listener: the azimuth in degrees.
 */
public class AzimuthSensor implements SensorEventListener {
	public SensorManager sensorManager;
	public Sensor sensor;
	public float azimuth;

	public AzimuthSensor(AppContext context) {
		sensorManager = (SensorManager)context.app.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on a device that has no orientation sensor.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	public float getAzimuth() {
		return azimuth;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For this sensor type the first value is the azimuth, in degrees from 0 to 360 measured
		// from magnetic north.
		azimuth = event.values[0];
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
