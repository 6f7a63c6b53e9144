package com.lanmevan.app

import com.lanmevan.app.domain.survey.QcResult
import com.lanmevan.app.domain.survey.Solution
import com.lanmevan.app.nmea.PositionFreshness

/** 현재 세션 실시간 파생 결과. */
data class SurveyLive(
    val solution: Solution?,
    val freshness: PositionFreshness,
    val ageMs: Long?,
    val position: LivePosition?,
    val qc: QcResult?,
)
