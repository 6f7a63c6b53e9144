/*
 * Plays a repeating beep pattern for the current proximity level through the sink, as a coroutine
 * launched in the given scope. update replaces the running loop only when the effective level
 * changes, cancelling the old one first. stop silences it and clears the level; both share these
 * fields under the object's lock.
 */
package com.lanmevan.app.domain.stakeout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Αναπαράγει τα [BeepPlan] του τρέχοντος επιπέδου εγγύτητας μέσω [BeepSink]
 * με επαναληπτικό `delay()`-loop στο δοσμένο [scope].
 *
 * Τα `update()`/`stop()` είναι synchronized, ώστε να μπορούν να καλούνται
 * από διαφορετικά νήματα.
 */
class ProximityBeepDriver(
    private val scope: CoroutineScope,
    private val sink: BeepSink,
    private val plans: (ProximityLevel) -> BeepPlan? = ProximityStateMachine::defaultPlan,
) {
    private var job: Job? = null
    private var level: ProximityLevel? = null

    val currentLevel: ProximityLevel? get() = level
    val isBeeping: Boolean get() = job?.isActive == true

    @Synchronized
    fun update(newLevel: ProximityLevel?, enabled: Boolean = true) {
        val target = if (enabled) newLevel else null
        // Repeated calls with an unchanged level keep the loop running without restarting its
        // rhythm.
        if (target == level) return
        job?.cancel()
        job = null
        level = target
        // A level without a plan still gets recorded, but nothing plays.
        val plan = target?.let(plans) ?: return
        job = scope.launch {
            while (isActive) {
                repeat(plan.burst) { i ->
                    sink.beep()
                    if (i < plan.burst - 1) delay(plan.burstGapMs)
                }
                delay(plan.intervalMs)
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
        level = null
    }
}
