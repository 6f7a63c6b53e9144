package com.lanmevan.app.voice

import com.lanmevan.app.domain.survey.Solution

/**
 * One evaluation's worth of inputs for [VoiceAnnouncer], as a pure immutable
 * snapshot.
 */
data class VoiceInputs(
    val ntripLoggedIn: Boolean,
    val rtcmReceiving: Boolean,
    val solution: Solution?,
    /** Together with [ntripLoggedIn], drives the combined connect announcement. */
    val receiverConnected: Boolean = false,
)
