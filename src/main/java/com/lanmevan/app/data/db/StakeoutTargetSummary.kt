package com.lanmevan.app.data.db

import androidx.room.Embedded

/**
 * A stakeout target together with its number of staking attempts and the most recent one,
 * for the target list.
 */
data class StakeoutTargetSummary(
    @Embedded val target: StakeoutTargetEntity,
    val attempts: Int,
    val lastStakedAt: Long?,
    /** Most recent attempt inside tolerance, or null if never staked. */
    val lastWithinTolerance: Boolean?,
    /** Most recent attempt's QC result, or null if never staked. */
    val lastQcResult: String?,
)
