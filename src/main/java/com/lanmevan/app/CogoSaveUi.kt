package com.lanmevan.app

import com.lanmevan.app.data.db.SurveyPointEntity

/** One "save as point" attempt from COGO; the UI opens the points tab or stakeout on Saved. */
sealed interface CogoSaveUi {
    /** No save attempt to report. */
    data object Idle : CogoSaveUi

    /** @property alsoStakeout the saved point should also be staked out. */
    data class Saved(val point: SurveyPointEntity, val alsoStakeout: Boolean) : CogoSaveUi

    data class Failed(val message: String) : CogoSaveUi
}
