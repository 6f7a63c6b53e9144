package com.lanmevan.app

import com.lanmevan.app.data.db.StakeoutResultEntity

/**
 * 스테이크아웃 측정 시트 상태.
 */
sealed interface StakeoutMeasureUi {
    data object Idle : StakeoutMeasureUi
    /**
     * Carries the stored result entity produced by the save.
     */
    data class Saved(val result: StakeoutResultEntity) : StakeoutMeasureUi
    /** 저장이 막힌 사유 목록. */
    data class Blocked(val reasons: List<String>) : StakeoutMeasureUi
    data class Failed(val message: String) : StakeoutMeasureUi
}
