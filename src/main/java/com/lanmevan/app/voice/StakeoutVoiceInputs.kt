package com.lanmevan.app.voice

import com.lanmevan.app.domain.survey.Solution

/**
 * One tick's worth of everything [StakeoutAnnouncer] needs, as a pure value
 * snapshot. A non-null [targetId] means stakeout is active.
 */
data class StakeoutVoiceInputs(
    val targetId: Long?,
    /** Horizontal distance to the target in metres, or `null` when unknown. */
    val horizontalM: Double?,
    val reached: Boolean,
    val solution: Solution?,
)
