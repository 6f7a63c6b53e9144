package com.lanmevan.app.voice

/**
 * Short audible "point reached" cue for the stakeout loop.
 *
 * [ToneBeeper] is the production implementation; keeping this an interface lets
 * callers swap in a fake so the logic around it can be tested without audio.
 */
interface PointBeeper {
    /** Sound one short beep. */
    fun beep()

    /** Free any audio resources. */
    fun release()
}
