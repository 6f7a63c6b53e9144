/*
 * Converts stored stakeout rows to domain values: an entity maps field by field to a
 * StakeoutTarget, and a summary row yields a StakeoutState from its attempt count and last QC
 * outcome.
 */
@file:JvmName("StakeoutRepositoryKt")

package com.lanmevan.app.data.repo

import com.lanmevan.app.data.db.StakeoutTargetEntity
import com.lanmevan.app.data.db.StakeoutTargetSummary
import com.lanmevan.app.domain.stakeout.StakeoutState
import com.lanmevan.app.domain.stakeout.StakeoutTarget
import com.lanmevan.app.domain.stakeout.TargetSource

// ── Entity → domain target ────────────────────────────────────────────────────

fun StakeoutTargetEntity.toTarget() = StakeoutTarget(
    id                   = id,
    name                 = name,
    easting              = easting,
    northing             = northing,
    elevation            = elevation,
    description          = description,
    coordinateSystemId   = coordinateSystemId,
    coordinateSystemVersion = coordinateSystemVersion,
    // Unknown stored source names fall back to MANUAL
    source               = runCatching { TargetSource.valueOf(source) }.getOrDefault(TargetSource.MANUAL),
    sourcePointId        = sourcePointId,
)

// ── Summary → derived state ───────────────────────────────────────────────────

val StakeoutTargetSummary.state: StakeoutState
    get() = when {
        // Checked first, so zero attempts gives NOT_STAKED whatever the QC fields hold.
        attempts == 0                     -> StakeoutState.NOT_STAKED
        // A null lastWithinTolerance fails the == true test; for example, 2 attempts with "PASS"
        // and null gives QC_FAILED.
        lastQcResult == "PASS" && lastWithinTolerance == true -> StakeoutState.STAKED
        else                              -> StakeoutState.QC_FAILED
    }
