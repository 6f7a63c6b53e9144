/*
 * Turns Android sensor events into a smoothed magnetic heading, published as a Reading on a
 * StateFlow. After start registers the listeners, onSensorChanged routes each event by sensor
 * type: rotation-vector samples, or else paired accelerometer and magnetometer samples, become a
 * rotation matrix that publish turns into a heading through CompassMath, adjusted for screen
 * rotation, and smooths through HeadingFilter. Magnetometer and accuracy events also refresh the
 * status and calibration advice, which read the shared accuracy fields and the abnormal-field
 * timer. stop clears the buffered vectors, and the next start resets the filter.
 */
package com.lanmevan.app

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.WindowManager
import com.lanmevan.app.domain.stakeout.CompassMath
import com.lanmevan.app.domain.stakeout.CompassStatus
import com.lanmevan.app.domain.stakeout.HeadingFilter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.sqrt

/**
 * The device's magnetic heading for the stakeout compass. Uses the rotation-vector sensor when
 * the device has one, else accelerometer + magnetometer; the magnetometer also feeds the field
 * strength (interference) and calibration advice. Declination/convergence are applied by the
 * caller, see [declinationDeg] and [CompassMath].
 */
class CompassSensor(context: Context) : SensorEventListener {

    /** [magneticHeadingDeg] is null until the first usable sensor reading after [start]. */
    data class Reading(
        val magneticHeadingDeg: Double? = null,
        val status: CompassStatus = CompassStatus.UNAVAILABLE,
        val calibrate: Boolean = false,
    )

    private val appContext: Context = context.applicationContext
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val rotationVector: Sensor? = manager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelerometer: Sensor? = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer: Sensor? = manager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    /** A heading needs the rotation vector, or both accelerometer and magnetometer. */
    private val available = rotationVector != null || (accelerometer != null && magnetometer != null)

    /**
     * The first status is computed before the accuracy fields and timer below are initialised;
     * they read as null here, which matches their starting values.
     */
    private val _reading = MutableStateFlow(Reading(status = status()))
    val reading: StateFlow<Reading> = _reading.asStateFlow()

    private val filter = HeadingFilter()
    private var running = false
    /**
     * Latest accelerometer vector, combined with geomagnetic only when the device has no
     * rotation-vector sensor.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    private var headingAccuracyDeg: Double? = null
    private var rotationAccuracy: Int? = null
    private var magnetometerAccuracy: Int? = null
    /**
     * elapsedRealtime of the first impossible field strength in the current run, and null while
     * the field is plausible.
     */
    private var abnormalFieldSince: Long? = null

    fun start() {
        // A second start while running, or a device with no usable sensors, registers nothing and
        // leaves reading at its initial status.
        if (running || manager == null || !available) return
        running = true
        filter.reset()
        rotationVector?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        // The magnetometer is always watched: it gives field strength and calibration accuracy.
        magnetometer?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        // The accelerometer only feeds the fallback path, so it stays unregistered when the
        // rotation vector gives the heading.
        if (rotationVector == null) {
            accelerometer?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        }
    }

    fun stop() {
        if (!running) return
        running = false
        manager?.unregisterListener(this)
        // Dropping the buffered vectors keeps a later start from pairing a new sample with one
        // from the previous run; the accuracy values are kept.
        gravity = null
        geomagnetic = null
        abnormalFieldSince = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor?.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                val matrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(matrix, event.values)
                // values[4] is the estimated heading accuracy in radians, -1 when unknown.
                headingAccuracyDeg = event.values.getOrNull(4)
                    ?.takeIf { it >= 0f }
                    ?.let { Math.toDegrees(it.toDouble()) }
                publish(matrix)
            }
            Sensor.TYPE_ACCELEROMETER -> {
                gravity = event.values.copyOf(3)
                if (rotationVector == null) fromAccelerometerAndMagnetometer()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                val m = event.values.copyOf(3)
                geomagnetic = m
                // Field magnitude in microtesla; for example (30, 0, 40) gives 50.
                val fieldUt = sqrt((m[0] * m[0] + m[1] * m[1] + m[2] * m[2]).toDouble())
                val now = SystemClock.elapsedRealtime()
                // The earliest timestamp is kept while the field stays impossible, so status
                // measures how long it has lasted: readings at 1000 and 1500 ms keep 1000. A
                // single plausible reading resets it to null.
                abnormalFieldSince = if (CompassStatus.impossibleField(fieldUt)) abnormalFieldSince ?: now else null
                // With a rotation vector the magnetometer gives no heading, so only status and
                // calibration change and the last heading stays.
                if (rotationVector == null) fromAccelerometerAndMagnetometer()
                else _reading.value = _reading.value.copy(status = status(), calibrate = calibrate())
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        when (sensor?.type) {
            Sensor.TYPE_MAGNETIC_FIELD -> magnetometerAccuracy = accuracy
            Sensor.TYPE_ROTATION_VECTOR -> rotationAccuracy = accuracy
            else -> return
        }
        _reading.value = _reading.value.copy(status = status(), calibrate = calibrate())
    }

    private fun fromAccelerometerAndMagnetometer() {
        val g = gravity ?: return
        val m = geomagnetic ?: return
        val matrix = FloatArray(9)
        // getRotationMatrix returns false when no matrix can be formed; that sample is dropped and
        // the previous reading stays.
        if (SensorManager.getRotationMatrix(matrix, null, g, m)) publish(matrix)
    }

    private fun publish(matrix: FloatArray) {
        // A null from CompassMath also drops the sample rather than publishing an empty heading.
        val raw = CompassMath.headingFromRotationMatrix(matrix, screenRotationDeg()) ?: return
        _reading.value = Reading(filter.update(raw), status(), calibrate())
    }

    private fun status(): CompassStatus = CompassStatus.assess(
        available = available,
        headingAccuracyDeg = headingAccuracyDeg,
        sensorAccuracy = rotationAccuracy ?: magnetometerAccuracy,
        abnormalFieldMs = abnormalFieldSince?.let { SystemClock.elapsedRealtime() - it } ?: 0L,
    )

    private fun calibrate(): Boolean = CompassStatus.calibrationAdvised(magnetometerAccuracy)

    @Suppress("DEPRECATION")
    private fun screenRotationDeg(): Int {
        val windows = appContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        // Display rotation constants 0 to 3 map to 0, 90, 180 and 270 degrees; with no window
        // service the rotation counts as 0.
        return (windows?.defaultDisplay?.rotation ?: 0) * 90
    }

    companion object {
        /** Magnetic declination (degrees, east positive) at a position and time (epoch ms). */
        fun declinationDeg(latDeg: Double, lonDeg: Double, altitudeM: Double, timeMs: Long): Double =
            GeomagneticField(latDeg.toFloat(), lonDeg.toFloat(), altitudeM.toFloat(), timeMs).declination.toDouble()
    }
}
