package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Per-project staking QC thresholds: the minimum solution quality accepted to stake a
 * point and the horizontal / vertical tolerances for the "within tolerance" check.
 */
@Entity(
    tableName = "stakeout_settings",
    foreignKeys = [ForeignKey(
        entity = ProjectEntity::class,
        parentColumns = ["id"],
        childColumns = ["projectId"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class StakeoutSettingsEntity(
    @PrimaryKey val projectId: Long,
    val minSolution: String = "RTK_FIXED",
    val minSatellites: Int = 12,
    val maxHdop: Double = 2.0,
    val maxCorrectionAgeSec: Double = 3.0,
    val horizontalToleranceM: Double = 0.02,
    val verticalToleranceM: Double = 0.03,
    val checkVertical: Boolean = true,
)
