package com.lanmevan.app.voice

import com.lanmevan.app.domain.survey.Solution
import com.lanmevan.app.voice.StakeoutPhrases.APPROACHING
import com.lanmevan.app.voice.StakeoutPhrases.FIX_LOST
import com.lanmevan.app.voice.StakeoutPhrases.REACHED
import com.lanmevan.app.voice.StakeoutPhrases.STARTING

/**
 * Tick-driven voice cues for the stakeout loop. No Android types — [speak] is
 * injected so every debounce/transition rule can be tested without a device.
 */
class StakeoutAnnouncer(
    private val approachM: Double = 1.0,
    private val speak: (String) -> Unit,
) {
    /**
     * A null target means stakeout is inactive. The first non-null id, and each later change of
     * id, announces STARTING.
     */
    private var currentTarget: Long? = null
    private var announcedApproach = false
    private var announcedReached = false

    /** Candidate solution & the instant it was first seen (for the dwell debounce). */
    private var candidate: Solution? = null
    /**
     * Zero means the clock has not started, so the first tick always seeds the candidate, even
     * when the solution equals the initial null.
     */
    private var candidateSince = 0L

    /** Last solution the debounce actually reported. */
    private var stable: Solution? = null
    private var stableKnown = false

    /**
     * reachedClearM adds hysteresis. With approachM 1.0 and reachedClearM 1.5, REACHED re-arms
     * only once the distance exceeds 1.5 m. At 1.6 m approach re-arms too.
     */
    fun onInputs(inputs: StakeoutVoiceInputs, nowMs: Long, enabled: Boolean, reachedClearM: Double) {
        // Target / armed-state transitions. A different target id rearms both cues.
        if (inputs.targetId != currentTarget) {
            currentTarget = inputs.targetId
            announcedApproach = false
            announcedReached = false
            if (inputs.targetId != null) say(STARTING, enabled)
        }

        if (inputs.targetId != null) {
            val horizontalM = inputs.horizontalM
            if (!announcedApproach && horizontalM != null && horizontalM <= approachM) {
                announcedApproach = true
                // Don't stack "approaching" on the same tick it flips to "reached".
                if (!inputs.reached) say(APPROACHING, enabled)
            }
            if (inputs.reached && !announcedReached) {
                announcedReached = true
                say(REACHED, enabled)
            }
            // If reachedClearM is below approachM, e.g. 0.5 m, clearing at 0.8 m leaves approach
            // announced, so it is not repeated.
            if (announcedReached && horizontalM != null && horizontalM > reachedClearM) {
                announcedReached = false
                // Only re-arm approach if it's outside the approach band now.
                announcedApproach = horizontalM <= approachM
            }
        }

        // Solution-quality dwell-debounce. A new candidate always resets the clock,
        // so the reported state only advances once one candidate has been stable
        // for at least the window.
        if (inputs.solution != candidate || candidateSince == 0L) {
            candidate = inputs.solution
            candidateSince = nowMs
        }
        // stableKnown separates "nothing reported yet" from "null reported". Example: a candidate
        // first seen at t=5000 is reported on the first tick at t≥7000.
        if (nowMs - candidateSince >= SOLUTION_STABLE_MS && (!stableKnown || candidate != stable)) {
            val previous = stable
            val previousKnown = stableKnown
            stable = candidate
            stableKnown = true
            when {
                candidate == Solution.RTK_FIXED -> Unit // "fixed" is not announced for stakeout.
                // Needs a reported FIXED, then a stable non-FIXED value, float or null, while a
                // target is set. A drop during the dwell window that recovers is never announced.
                previousKnown && previous == Solution.RTK_FIXED && candidate != Solution.RTK_FIXED &&
                    currentTarget != null ->
                    say(FIX_LOST, enabled)

                else -> Unit
            }
        }
    }

    /**
     * State still advances while disabled, so muted cues are dropped, not replayed when enabled.
     */
    private fun say(text: String, enabled: Boolean) {
        if (enabled) speak(text)
    }

    companion object {
        /** A new solution value must hold this long before it is announced. */
        const val SOLUTION_STABLE_MS = 2_000L
    }
}
