/*
 * Defines the Room table that holds one stored stake-out result per row, pairing a design target
 * with its measured projected position, raw GNSS fix, deviations, errors, quality figures and a QC
 * verdict. Each row depends on a project row and a stake-out target row through foreign keys.
 */
package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Stores the result of a single stake-out operation.
 */
@Entity(
    tableName = "stakeout_results",
    foreignKeys = [
        ForeignKey(
            entity = ProjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = StakeoutTargetEntity::class,
            parentColumns = ["id"],
            childColumns = ["targetId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("projectId"), Index("targetId")]
)
/**
 * Leaving id at 0 lets Room assign a new key on insert. Both foreign keys cascade, so deleting the
 * parent project or target also deletes its results, and the two indices let those lookups and
 * cascades find child rows without scanning the whole table. All height-related fields are
 * nullable and default to null.
 */
data class StakeoutResultEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val projectId: Long,
    val targetId: Long,

    // Target (design) coordinates
    val targetName: String,
    val targetE: Double,
    val targetN: Double,
    val targetZ: Double? = null,

    // Measured (actual) position - projected
    val measuredE: Double,
    val measuredN: Double,
    val measuredZ: Double? = null,

    // Raw GNSS coordinates
    val rawLatitude: Double,
    val rawLongitude: Double,
    val rawEllipsoidalHeight: Double,

    // Deviations
    val deltaE: Double,
    val deltaN: Double,
    val deltaZ: Double? = null,

    // Errors between measured and target position
    val horizontalErrorM: Double,
    val verticalErrorM: Double? = null,
    val error3dM: Double? = null,

    // Quality info at time of measurement
    val solution: String,
    val satellites: Int,
    val hdop: Double? = null,
    val vdop: Double? = null,
    val pdop: Double? = null,
    val correctionAgeSec: Double? = null,
    val referenceStationId: String? = null,

    // QC result
    val qcResult: String,
    val qcMessage: String = "",
    val withinTolerance: Boolean,

    // Timestamps and metadata
    val timestamp: Long,
    val operator: String = "",
    val coordinateSystemId: Long,
    val coordinateSystemVersion: Int,
    val notes: String = "",
    val rawGga: String? = null
)
