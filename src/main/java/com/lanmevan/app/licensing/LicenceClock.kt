package com.lanmevan.app.licensing

import java.time.Duration

/**
 * The three clocks a record is judged against:
 *
 *  - [wall] is the handset's wall-clock time.
 *  - [elapsed] measures how long the phone actually ran, so that a wall clock
 *    which has gone backwards can be caught doing it.
 *  - [boot] is what makes [elapsed] mean anything: two readings of it are not
 *    comparable across a reboot.
 */
data class LicenceClock(val wall: Long, val elapsed: Long, val boot: Int) {

    /**
     * The saved floor, raised by how long the phone has been up since it was
     * saved. Within the same boot `elapsed` only goes forwards; when the boot
     * has changed (or is unknown) the saved floor is used as it is.
     */
    fun trustedFloor(saved: LicenceRecord): Long {
        val risen = if (boot >= 0 && boot == saved.boot) (elapsed - saved.elapsed).coerceAtLeast(0) else 0L
        return saved.floor + risen
    }

    /**
     * The wall clock is more than five minutes behind [trustedFloor].
     */
    fun rolledBack(saved: LicenceRecord): Boolean =
        wall < trustedFloor(saved) - Duration.ofMinutes(5).toMillis()
}
