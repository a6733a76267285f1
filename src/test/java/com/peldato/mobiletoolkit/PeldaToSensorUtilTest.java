/*
 * Robolectric tests drive PeldaToSensorUtil with simulated accelerometer and proximity events,
 * using this test object as its listener and counting the callbacks it receives. setUp registers
 * only the accelerometer with the shadow sensor manager, so each test adds proximity itself, and
 * availability can be checked with and without it. The helpers push events through the shadow
 * manager to every registered listener. The counters then let each test assert how many call-mode
 * and shake reports arrived.
 */
package com.peldato.mobiletoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PeldaToSensorUtilTest implements PeldaToSensorListener {

	private Context mContext;
	private ShadowSensorManager mShadowManager;
	private Sensor mAccelerometer;
	private Sensor mProximity;
	/**
	 * These counters start at zero in each test because JUnit creates a fresh instance for every
	 * test method.
	 */
	private int mCallModes;
	private int mShakes;

	@Override
	public void onEnterCallMode() {
		mCallModes++;
	}

	@Override
	public void onShaked() {
		mShakes++;
	}

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mShadowManager = shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE));
		mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		mShadowManager.addSensor(mAccelerometer);
		mProximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// A maximum range of 5 lets raiseToEar(5f) stand for a far reading and raiseToEar(0f) for
		// a near one.
		shadowOf(mProximity).setMaximumRange(5f);
	}

	private void send(Sensor sensor, float... values) {
		mShadowManager.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, values).build());
	}

	private PeldaToSensorUtil startWithProximity() {
		mShadowManager.addSensor(mProximity);
		PeldaToSensorUtil util = new PeldaToSensorUtil(mContext);
		util.start(this);
		return util;
	}

	// Holds the phone upright until gravity settles on Y, then moves it suddenly.
	private void raiseToEar(float proximity) {
		send(mProximity, proximity);
		for (int i = 0; i < 30; i++) {
			send(mAccelerometer, 0f, 9.8f, 0f);
		}
		send(mAccelerometer, 0f, 9.8f, 8f);
	}

	private void shake(int times) {
		for (int i = 0; i < times; i++) {
			// Alternating +30 and -30 on X makes each event a strong reversal, and the test below
			// shows that three of them give one shake report.
			send(mAccelerometer, i % 2 == 0 ? 30f : -30f, 0f, 0f);
		}
	}

	@Test
	public void callModeNeedsAccelerometerAndProximity() {
		assertFalse(new PeldaToSensorUtil(mContext).isAvailableCallMode());
		mShadowManager.addSensor(mProximity);
		assertTrue(new PeldaToSensorUtil(mContext).isAvailableCallMode());
	}

	@Test
	public void raisingToEarReportsCallModeOnlyWhenNear() {
		startWithProximity();
		raiseToEar(5f);
		assertEquals(0, mCallModes);
		raiseToEar(0f);
		assertTrue(mCallModes > 0);
		assertEquals(0, mShakes);
	}

	@Test
	public void thirdStrongShakeReportsOnceThenCountRestarts() {
		startWithProximity();
		shake(2);
		assertEquals(0, mShakes);
		shake(1);
		assertEquals(1, mShakes);
		shake(2);
		// Two more shakes after a report give nothing, so the count starts again from zero and a
		// third shake is needed.
		assertEquals(1, mShakes);
		shake(1);
		assertEquals(2, mShakes);
	}

	@Test
	public void stopUnregistersAndSilencesEvents() {
		PeldaToSensorUtil util = startWithProximity();
		assertTrue(mShadowManager.hasListener(util));
		util.stop();
		assertFalse(mShadowManager.hasListener(util));
		shake(3);
		raiseToEar(0f);
		assertEquals(0, mShakes);
		assertEquals(0, mCallModes);
	}
}
