package com.lanmevan.app.voice

/**
 * StakeoutAnnouncer speaks these strings verbatim, so editing them changes what users hear.
 */
object StakeoutPhrases {
    const val STARTING = "Starting stakeout."
    const val APPROACHING = "Approaching target."
    const val REACHED = "Point reached."

    /** RTK solution dropped out of FIXED after it had previously been stable. */
    const val FIX_LOST = "RTK fix lost."
}
