package com.lanmevan.app.domain.stakeout

import com.lanmevan.app.domain.survey.Solution

/** QC inputs describing the current position fix. */
data class StakeoutQcInput(
    val solution: Solution?,
    val satellites: Int?,
    val hdop: Double?,
    val correctionAgeSec: Double?,
    val positionLive: Boolean
)
