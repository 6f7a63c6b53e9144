package com.lanmevan.app.domain.baserover

/**
 * Pure safety/validation rules for the broadcast base's coordinate.
 * The base coordinate's quality determines rover absolute accuracy.
 */
object BaseCoordinateSafety {
    /** Warning for the current-position source; must be acknowledged. */
    const val CURRENT_POSITION_WARNING =
        "Using the current GNSS position as the base coordinate can introduce absolute position error."
    const val QUALITY_NOTE =
        "The base coordinate's quality determines the rover's absolute accuracy."
    const val MIN_AVERAGE_SAMPLES = 10

    /** Human-readable reasons the coordinate is not usable; empty = valid. */
    fun errors(c: BaseCoordinate?, currentAcknowledged: Boolean): List<String> {
        val out = mutableListOf<String>()
        // A null coordinate yields only this reason, since the checks below need its fields.
        if (c == null) {
            out += "No base coordinate chosen."
            return out
        }
        // NaN latitude or longitude also fails here, because NaN lies in no range.
        if (c.latitude !in -90.0..90.0 || c.longitude !in -180.0..180.0 || !c.ellipsoidalHeightM.isFinite()) {
            out += "The base coordinate is not valid."
        }
        // 0,0 passes the range check above, so it is reported separately.
        if (c.latitude == 0.0 && c.longitude == 0.0) {
            out += "The base coordinate is 0,0."
        }
        when (c.source) {
            BasePositionSource.KNOWN_POINT -> {
                if (c.pointName.isNullOrBlank()) out += "Choose a known point."
            }
            BasePositionSource.CURRENT_POSITION -> {
                if (!currentAcknowledged) out += "Accept the current-position warning first."
            }
            BasePositionSource.AVERAGE -> {
                // Example: 9 samples gives "(have 9)"; 10 or more passes.
                if (c.samples < MIN_AVERAGE_SAMPLES) {
                    out += "Average at least $MIN_AVERAGE_SAMPLES positions (have ${c.samples})."
                }
            }
        }
        return out
    }
}
