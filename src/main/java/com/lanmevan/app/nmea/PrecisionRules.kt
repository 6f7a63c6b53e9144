/*
 * Decides whether a GST sample still describes the current GGA fix: it must be under five seconds
 * old, the fix quality must be usable, and both UTC times must parse and match.
 */
package com.lanmevan.app.nmea

internal object PrecisionRules {
    const val MAX_AGE_MS = 5_000L

    fun currentGst(sample: GstSample?, fix: GgaFix?, now: Long): GstInfo? = sample?.takeIf {
        fix != null &&
            fresh(it.at, now) &&
            fix.fixQuality !in setOf(FixQuality.INVALID, FixQuality.UNKNOWN) &&
            utcEpoch(fix.timeUtc) != null &&
            utcEpoch(it.info.timeUtc) == utcEpoch(fix.timeUtc)
    }?.info

    // hhmmss(.s) as seconds since midnight
    private fun utcEpoch(value: String): Double? {
        if (!Regex("""\d{6}(\.\d+)?""").matches(value)) return null
        val h = value.take(2).toInt()
        val m = value.substring(2, 4).toInt()
        val s = value.substring(4).toDoubleOrNull() ?: return null
        // For example, "123045.5" gives 12*3600 + 30*60 + 45.5 = 45045.5.
        return if (h in 0..23 && m in 0..59 && s >= 0.0 && s < 61.0) h * 3600.0 + m * 60 + s else null
    }

    /**
     * A timestamp later than now gives a negative age and counts as stale.
     */
    fun fresh(at: Long, now: Long): Boolean = now - at in 0 until MAX_AGE_MS
}
