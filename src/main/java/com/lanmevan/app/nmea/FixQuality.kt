/*
 * Resolves integer fix-quality codes to named levels, with a catch-all for unmatched codes.
 */
package com.lanmevan.app.nmea

/** NMEA GGA field 6 fix-quality indicator. */
enum class FixQuality(val code: Int) {
    INVALID(0), GPS_FIX(1), DGPS_FIX(2), PPS_FIX(3), RTK_FIXED(4), RTK_FLOAT(5),
    ESTIMATED(6), MANUAL(7), SIMULATION(8), UNKNOWN(-1);

    companion object {
        /**
         * A null or unlisted code, such as 9, gives UNKNOWN.
         */
        fun fromCode(code: Int?) = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
