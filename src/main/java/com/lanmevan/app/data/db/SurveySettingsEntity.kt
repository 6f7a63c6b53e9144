package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * The minimum acceptance thresholds a project requires of every measured point.
 * One instance per project.
 *
 * The observation *fix* gates - [minSolution], [minSatellites], [maxHdop],
 * [maxCorrectionAgeSec], [minObservationSec], [stabilityToleranceM], [blockOnFail]
 * - decide whether a measured point passes QC.
 *
 * The **check-shot** gates - [instrumentHeightM], [checkHorizontalTolM],
 * [checkVerticalTolM] - control re-measurement of a known point.
 */
@Entity(
    tableName = "survey_settings",
    foreignKeys = [ForeignKey(
        entity = ProjectEntity::class,
        parentColumns = ["id"],
        childColumns = ["projectId"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class SurveySettingsEntity(
    @PrimaryKey val projectId: Long,

    /** Minimum accepted solution type. */
    val minSolution: String = "RTK_FIXED",

    val minSatellites: Int = 5,

    val maxHdop: Double = 2.0,

    /** Maximum allowed RTK correction age, seconds. */
    val maxCorrectionAgeSec: Double = 5.0,

    /** Minimum observation length per point, seconds. */
    val minObservationSec: Int = 1,

    /** Max epoch SPREAD allowed at a point. Null = stability check disabled. */
    val stabilityToleranceM: Double? = null,

    /**
     * true  = a failing point is BLOCKED (must pass or be recollected).
     * false = QC is a WARNING only; the point is recorded but flagged.
     */
    val blockOnFail: Boolean = true,

    // -- Check-shot controls ---------------------------------------------------

    /** Instrument (pole) height above the ground point, metres. Null = no check shots. */
    val instrumentHeightM: Double? = null,

    /** Maximum allowed horizontal residual at a check shot, metres. Default 2 cm. */
    val checkHorizontalTolM: Double = 0.020,

    /** Maximum allowed vertical residual at a check shot, metres. Default 3 cm. */
    val checkVerticalTolM: Double = 0.030
)
