package com.lanmevan.app

import com.lanmevan.app.data.db.StakeoutTargetEntity
import com.lanmevan.app.domain.stakeout.StakeoutDelta
import com.lanmevan.app.domain.stakeout.StakeoutStatus
import com.lanmevan.app.domain.survey.Solution
import com.lanmevan.app.nmea.PositionFreshness

/**
 * 실시간 스테이크아웃 파생 결과 + 현재 위치.
 */
data class StakeoutLive(
    val target: StakeoutTargetEntity? = null,
    val delta: StakeoutDelta? = null,
    val status: StakeoutStatus? = null,
    val position: LivePosition? = null,
    val solution: Solution? = null,
    val freshness: PositionFreshness = PositionFreshness.NO_DATA,
    val ageMs: Long? = null,
    /** 시스템 불일치 여부. */
    val systemMismatch: Boolean = false,
    /** 도달이 확정되었는지 여부. */
    val reachedConfirmed: Boolean = false,
    /** 현재 연속 도달 평가 횟수. */
    val reachedEpochs: Int = 0,
)
