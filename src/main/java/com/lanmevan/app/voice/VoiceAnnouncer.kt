package com.lanmevan.app.voice

import com.lanmevan.app.domain.survey.Solution
import com.lanmevan.app.voice.VoicePhrases.CORRECTIONS
import com.lanmevan.app.voice.VoicePhrases.CORS_CONNECTED
import com.lanmevan.app.voice.VoicePhrases.FIXED
import com.lanmevan.app.voice.VoicePhrases.FLOAT
import com.lanmevan.app.voice.VoicePhrases.POSITION_LOST

/**
 * Tick-driven voice cues for the RTK status. No Android types — [speak] is
 * injected so every debounce/timing rule can be tested without a device.
 */
class VoiceAnnouncer(private val speak: (String) -> Unit) {
    /** Whether the corrections stream is currently considered on (announced once per rise). */
    private var rtcmOn = false
    /**
     * Time of the last tick with RTCM arriving. The RTCM_LOST_MS timeout is measured from here.
     */
    private var lastRtcmSeenAt = 0L

    /** Candidate solution & the instant it was first seen (for the dwell debounce). */
    private var candidate: Solution? = null
    private var candidateSince = 0L
    /** Last solution the debounce actually reported. */
    private var stable: Solution? = null
    private var stableKnown = false

    /** Last combined "receiver connected and NTRIP logged in" state; `null` before the first tick. */
    private var bothUp: Boolean? = null

    fun onInputs(inputs: VoiceInputs, nowMs: Long, enabled: Boolean) {
        val combinedUp = inputs.receiverConnected && inputs.ntripLoggedIn
        // null before the first tick, so being already up at startup is silent. Only a
        // false-to-true change announces CORS_CONNECTED.
        val wasBothUp = bothUp
        bothUp = combinedUp
        if (combinedUp && wasBothUp == false) say(CORS_CONNECTED, enabled)

        // 1. CORRECTIONS DATA — announced on stream start only (never "stopped").
        if (inputs.rtcmReceiving) {
            lastRtcmSeenAt = nowMs
            if (!rtcmOn) {
                rtcmOn = true
                say(CORRECTIONS, enabled)
            }
        } else if (rtcmOn && nowMs - lastRtcmSeenAt >= RTCM_LOST_MS) {
            rtcmOn = false // re-armed silently
        }
        // An NTRIP drop clears rtcmOn under the same timeout.
        if (!inputs.ntripLoggedIn && rtcmOn && nowMs - lastRtcmSeenAt >= RTCM_LOST_MS) rtcmOn = false

        // 2. SOLUTION QUALITY — dwell-debounced advance.
        if (inputs.solution != candidate || candidateSince == 0L) {
            candidate = inputs.solution
            candidateSince = nowMs
        }
        // A candidate that changes before 2 s resets candidateSince, so brief flips are never
        // spoken.
        if (nowMs - candidateSince >= SOLUTION_STABLE_MS && (!stableKnown || candidate != stable)) {
            val prev = stable
            val prevKnown = stableKnown
            stable = candidate
            stableKnown = true
            when {
                candidate == Solution.RTK_FIXED -> say(FIXED, enabled)
                candidate == Solution.RTK_FLOAT -> say(FLOAT, enabled)
                // Losing the position is spoken only after a non-null solution was reported.
                candidate == null && prevKnown && prev != null -> say(POSITION_LOST, enabled)
                else -> Unit // null->null, or first-ever null (never had a position) — silent
            }
        }
    }

    /**
     * The state above advances regardless, so muted cues are not replayed later.
     */
    private fun say(text: String, enabled: Boolean) {
        if (enabled) speak(text)
    }

    companion object {
        const val RTCM_LOST_MS = 12_000L
        const val SOLUTION_STABLE_MS = 2_000L
    }
}
