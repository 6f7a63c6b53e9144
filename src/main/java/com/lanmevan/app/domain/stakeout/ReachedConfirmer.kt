package com.lanmevan.app.domain.stakeout

/**
 * Turns the engine's "in position" into a confirmed point: the SAME target must
 * read reached on [REQUIRED_EPOCHS] consecutive epochs before the app says
 * POINT REACHED. Pure state — fed one observation at a time through [onSample].
 */
class ReachedConfirmer(
    private val required: Int = REQUIRED_EPOCHS,
    private val maxGapMs: Long = 2500L,
) {
    private var targetId: Long? = null
    private var lastEpochAt: Long? = null
    private var count: Int = 0

    /** Matching consecutive reached epochs seen so far. */
    val epochs: Int get() = count

    /** True once the window is full. */
    val confirmed: Boolean get() = count >= required

    /**
     * Synchronized with onSample so a reset cannot interleave with a half-applied sample.
     */
    @Synchronized
    fun reset() {
        targetId = null
        lastEpochAt = null
        count = 0
    }

    /**
     * @param targetId the active stakeout target's id — a different id restarts the
     *   count (re-targeting must never inherit confirmation).
     * @param epochAtMs the observation epoch. Equal to the previous epoch = nothing new
     *   arrived → no count change; a regression or a gap larger than [maxGapMs] →
     *   restart.
     * @param engineReached the engine's own reach flag for this epoch.
     * @return true when the confirmation window is full.
     */
    @Synchronized
    fun onSample(targetId: Long?, epochAtMs: Long?, engineReached: Boolean): Boolean {
        // Any missing id, missing epoch or non-reached epoch clears all state, so only an unbroken
        // run of reached epochs confirms.
        if (targetId == null || epochAtMs == null || !engineReached) {
            reset()
            return false
        }
        if (targetId != this.targetId) {
            reset()
            this.targetId = targetId
        }
        val last = lastEpochAt
        // A repeated epoch leaves the count unchanged, so polling the same fix cannot reach
        // confirmation.
        if (last != null && epochAtMs == last) return confirmed // same epoch, nothing new
        if (last != null && (epochAtMs < last || epochAtMs - last > maxGapMs)) {
            // With the default 2500 ms, epochs at 1000 then 4000 (a 3000 ms gap) restart the
            // count, and this sample counts as 1.
            count = 0 // an epoch going backwards or a large gap restarts the window
        }
        lastEpochAt = epochAtMs
        count++
        return confirmed
    }

    companion object {
        /** Consecutive matching reached epochs required. */
        const val REQUIRED_EPOCHS = 3
    }
}
