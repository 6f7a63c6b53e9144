package com.lanmevan.app

import com.lanmevan.app.data.db.SurveyPointEntity

/** Одна попытка «В планшет» — UI открывает вкладку точек или стейкаут. */
sealed interface CadPointSaveUi {
    /**
     * No save attempt is in progress, so the UI opens neither the points tab nor stakeout.
     */
    data object Idle : CadPointSaveUi

    /** @property thenStakeout закреп в проекте + (false) открыть вкладку точек или (true) стейкаут. */
    data class Saved(val point: SurveyPointEntity, val thenStakeout: Boolean) : CadPointSaveUi

    data class Failed(val message: String) : CadPointSaveUi
}
