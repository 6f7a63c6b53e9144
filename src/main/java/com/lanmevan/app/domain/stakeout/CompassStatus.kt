package com.lanmevan.app.domain.stakeout

/**
 * Compass health. [assess] folds the available signals into one status; a sustained
 * abnormal field reports [INTERFERENCE] once it has held for [INTERFERENCE_HOLD_MS].
 */
enum class CompassStatus(val label: String) {
    UNAVAILABLE("Compass unavailable"),
    LOW("Compass accuracy low"),
    INTERFERENCE("Magnetic interference"),
    FAIR("Fair"),
    GOOD("Good");

    val usable: Boolean
        get() = this != UNAVAILABLE

    companion object {
        /** |B| outside 10–150 µT is treated as impossible. */
        const val FIELD_IMPOSSIBLE_LOW_UT = 10.0
        const val FIELD_IMPOSSIBLE_HIGH_UT = 150.0
        /** Sustained abnormal field at least this long → interference. */
        const val INTERFERENCE_HOLD_MS = 3_000L

        /**
         * A null field reading is never treated as impossible.
         */
        fun impossibleField(fieldUt: Double?): Boolean =
            fieldUt != null && (fieldUt < FIELD_IMPOSSIBLE_LOW_UT || fieldUt > FIELD_IMPOSSIBLE_HIGH_UT)

        /**
         * [headingAccuracyDeg] is a heading-accuracy estimate in degrees (null when
         * unknown), [sensorAccuracy] the sensor accuracy level (0 … 3 HIGH).
         */
        fun assess(
            available: Boolean,
            headingAccuracyDeg: Double?,
            sensorAccuracy: Int?,
            abnormalFieldMs: Long,
        ): CompassStatus {
            if (!available) return UNAVAILABLE
            // Sustained interference is checked before accuracy, so it overrides even a GOOD
            // accuracy estimate.
            if (abnormalFieldMs >= INTERFERENCE_HOLD_MS) return INTERFERENCE
            // A negative estimate is treated like an unknown one and falls through to the sensor
            // level.
            if (headingAccuracyDeg != null && headingAccuracyDeg >= 0.0) {
                return when {
                    headingAccuracyDeg <= GOOD_DEG -> GOOD
                    headingAccuracyDeg <= FAIR_DEG -> FAIR
                    else -> LOW
                }
            }
            // No numeric estimate: fall back to the sensor accuracy level.
            return when (sensorAccuracy) {
                3 -> GOOD
                // An unknown sensor level is reported as FAIR, not LOW.
                2, null -> FAIR
                else -> LOW
            }
        }

        /**
         * The boundaries are inclusive: 10° is GOOD and 30° is FAIR.
         */
        const val GOOD_DEG = 10.0
        const val FAIR_DEG = 30.0

        /** True when calibration should be advised (magnetometer accuracy 1 or lower). */
        fun calibrationAdvised(magnetometerAccuracy: Int?): Boolean =
            magnetometerAccuracy != null && magnetometerAccuracy <= 1
    }
}
