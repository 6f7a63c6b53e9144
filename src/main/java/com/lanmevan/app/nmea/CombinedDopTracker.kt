package com.lanmevan.app.nmea

class CombinedDopTracker {
    data class Sample(val info: GsaInfo, val at: Long)
    private var combined: Sample? = null

    /** Correlate only receiver-reported GN (GNSS Combined) GSA. */
    fun observe(info: GsaInfo, at: Long): Sample? {
        // Per-system GSA sentences are ignored, so only combined GN sentences without a system ID
        // update the sample.
        if (info.talker == "GN" && info.systemId == null) {
            // Only 2D and 3D fixes are kept; any other fix type clears the sample.
            combined = if (info.fixType in 2..3) Sample(info, at) else null
        }; return current(at)
    }
    fun current(now: Long) = combined?.takeIf { PrecisionRules.fresh(it.at, now) }
    fun clear() { combined = null }
}
