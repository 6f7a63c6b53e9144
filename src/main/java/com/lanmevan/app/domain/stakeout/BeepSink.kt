package com.lanmevan.app.domain.stakeout

/**
 * Output seam for the proximity beeper.
 */
fun interface BeepSink {
    /** Emit one beep. */
    fun beep()
}
