/*
 * Robolectric tests that register shadow sensors with SensorManager, feed synthetic events to
 * CompassSensor and check the heading, status and calibrate flag in its reading state. They cover
 * the rotation-vector path, the accelerometer-plus-magnetometer path and the case with no heading
 * sensors. Each test adds its sensors before constructing CompassSensor and calls start() before
 * sending events.
 */
package com.lanmevan.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import com.lanmevan.app.domain.stakeout.CompassStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CompassSensorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Registering the shadow sensor with the shadow manager makes it visible through SensorManager
     * to code under test.
     */
    private fun addSensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { shadowOf(manager).addSensor(it) }

    /**
     * Events go only to listeners registered with the manager, so send has an effect only after
     * start().
     */
    private fun send(sensor: Sensor, vararg values: Float) =
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())

    @Test
    fun rotationVectorGivesHeadingAndLowMagnetometerAccuracyAsksForCalibration() {
        val rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR)
        val magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val compass = CompassSensor(context)
        // Before start() and before any event, no heading is reported.
        assertNull(compass.reading.value.magneticHeadingDeg)
        compass.start()

        // Device flat, turned 90° clockwise about the vertical: its top points east.
        val half = Math.toRadians(-90.0) / 2
        // half is −π/4, so the quaternion is roughly (0, 0, −0.7071, 0.7071), a −90° turn about Z,
        // which the test expects to read as a heading of 90°. The fifth value, the rotation
        // vector's heading accuracy, is 5° in radians (about 0.087), and the test expects that to
        // count as GOOD.
        send(rotation, 0f, 0f, sin(half).toFloat(), cos(half).toFloat(), Math.toRadians(5.0).toFloat())
        assertEquals(90.0, compass.reading.value.magneticHeadingDeg!!, 0.5)
        assertEquals(CompassStatus.GOOD, compass.reading.value.status)
        assertFalse(compass.reading.value.calibrate)

        // The test calls onAccuracyChanged directly with an unreliable magnetometer and expects
        // the calibrate flag to turn on.
        compass.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE)
        assertTrue(compass.reading.value.calibrate)

        compass.stop()
        // After stop(), the compass itself must no longer be a registered listener.
        assertFalse(shadowOf(manager).hasListener(compass))
    }

    @Test
    fun withoutRotationVectorAccelerometerAndMagnetometerGiveHeading() {
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val compass = CompassSensor(context)
        compass.start()

        // Lying flat, facing magnetic north: gravity up the Z axis, the field along +Y and down.
        send(accelerometer, 0f, 0f, 9.81f)
        // The field (0, 20, −40) µT has its horizontal part along +Y and a downward part along −Z.
        // With gravity on +Z, the test expects a heading of 0° within 0.5°.
        send(magnetometer, 0f, 20f, -40f)
        assertEquals(0.0, compass.reading.value.magneticHeadingDeg!!, 0.5)
        compass.stop()
    }

    @Test
    fun noHeadingSensorsMeansUnavailable() {
        val compass = CompassSensor(context)
        // No sensors are added here, so neither heading path can start and the status must be
        // UNAVAILABLE.
        compass.start()
        assertEquals(CompassStatus.UNAVAILABLE, compass.reading.value.status)
    }
}
