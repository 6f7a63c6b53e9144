package com.lanmevan.app.domain.stakeout

/**
 * Output seam for the proximity beeper.
 */
interface BeepSink {
    /** Emit one beep. */
    fun beep()
}
