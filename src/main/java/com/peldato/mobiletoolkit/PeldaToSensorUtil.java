/*
 * Turns accelerometer and proximity readings into two listener events: entering call mode and
 * being shaken. The constructor records which of the two sensors the device has, start stores the
 * listener and registers this object for both sensors, and stop unregisters it. Each accelerometer
 * event updates a low-pass gravity estimate and subtracts it to get motion, then checks call mode
 * and shaking. Each proximity event stores the distance and rechecks call mode using the last
 * motion values.
 */
package com.peldato.mobiletoolkit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

public class PeldaToSensorUtil implements SensorEventListener {

	private SensorManager mSensorManager;

	private float mProximity = 0f;
	/**
	 * Half of the proximity sensor's maximum range, set in start; a reading below it counts as
	 * near.
	 */
	private float mProximityRange;

	private float orientationX;
	private float orientationY;
	private float orientationZ;

	/**
	 * Gravity-removed acceleration from the latest accelerometer event, which proximity events
	 * reuse.
	 */
	float[] accel = new float[3];

	private PeldaToSensorListener mListener;
	
	private boolean mAccelerometerSensor = false;
	private boolean mProximitySensor = false;
	
	// Number of strong shakes counted; the listener is notified on the third
	private int mShakeCount;

	public PeldaToSensorUtil(Context context) {
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		for (int i = 0; i < sensorList.size(); i++) {
			Sensor sensor = sensorList.get(i);
			int sensorType = sensor.getType();
			switch (sensorType) {
			case Sensor.TYPE_ACCELEROMETER:
				mAccelerometerSensor = true;
				break;
				
			case Sensor.TYPE_PROXIMITY:
				mProximitySensor = true;
				break;
			}
		}
		
	}

	public void start(PeldaToSensorListener listener) {
		mListener = listener;

		List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		for (int i = 0; i < sensorList.size(); i++) {
			Sensor sensor = sensorList.get(i);
			int sensorType = sensor.getType();
			switch (sensorType) {
			case Sensor.TYPE_ACCELEROMETER:
				mSensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_UI);
				break;
			case Sensor.TYPE_PROXIMITY:
				mSensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_UI);
				// For example, a maximum range of 5 gives a near threshold of 2.5.
				mProximityRange = sensor.getMaximumRange() / 2;
				break;
			}
		}
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Both sensor flags are set only by the constructor's scan.
	 */
	public boolean isAvailableCallMode() {
		if (mAccelerometerSensor == true && mProximitySensor == true) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing.
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			onAccelerometerChanged(event.values);

		} else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			onProximityChanged(event.values);
		}
	}

	private void onAccelerometerChanged(float[] sensorEvent) {

		// Each reading moves the gravity estimate 10% toward it; a steady y of 9.8 from zero gives
		// 0.98, then 1.862.
		final float alpha = 0.9f;
		final float beta = 0.1f;

		orientationX = alpha * orientationX + beta * sensorEvent[0];
		orientationY = alpha * orientationY + beta * sensorEvent[1];
		orientationZ = alpha * orientationZ + beta * sensorEvent[2];

		accel[0] = sensorEvent[0] - orientationX;
		accel[1] = sensorEvent[1] - orientationY;
		accel[2] = sensorEvent[2] - orientationZ;

		isCallMode(accel);
		isShaked(accel);
	}

	void onProximityChanged(float[] sensorEvent) {
		mProximity = sensorEvent[0];
		isCallMode(accel);
	}

	boolean isCallMode(float[] accel) {
		float addAccel = 0;
		for (int i = 0; i < 3; i++) {
			addAccel += Math.abs(accel[i]);
		}

		// Requires summed absolute motion over 6, the device upright (gravity y above 4, x and z
		// within ±7), and an object near the proximity sensor.
		if (addAccel > 6f) {
			Log.d("PeldaToSensorUtil", "isCallMode x[" + orientationX
					+ "] y[" + orientationY + "] z[" + orientationZ + "]");

			if (((orientationX > -7f && orientationX < 7f)
					&& orientationY > 4f
					&& (orientationZ > -7f && orientationZ < 7f))
					&& mProximity < mProximityRange) {
				if (mListener != null) {
					mListener.onEnterCallMode();
				}
				return true;
			}
		}
		return false;
	}

	boolean isShaked(float[] accel) {
		float addAccel = 0;
		for (int i = 0; i < 3; i++) {
			addAccel += Math.abs(accel[i]);
		}

		// Each event whose summed motion exceeds 20 counts as a shake; the third fires the
		// listener and resets the count, which is never reset otherwise.
		if (addAccel > 20f) {
			mShakeCount++;
			if (mShakeCount > 2) {
				if (mListener != null) {
					mListener.onShaked();
				}
				mShakeCount = 0;
			}
			return true;
		}
		return false;
	}
}
