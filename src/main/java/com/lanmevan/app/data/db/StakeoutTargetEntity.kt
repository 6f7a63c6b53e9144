package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A stakeout target. Records which coordinate system it was entered in.
 */
@Entity(
    tableName = "stakeout_targets",
    foreignKeys = [ForeignKey(
        entity = ProjectEntity::class,
        parentColumns = ["id"],
        childColumns = ["projectId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("projectId"), Index(value = ["projectId", "name"], unique = true)]
)
data class StakeoutTargetEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val projectId: Long,
    val name: String,
    val easting: Double,
    val northing: Double,
    val elevation: Double? = null,
    val description: String = "",
    /** Coordinate system this target was entered in. */
    val coordinateSystemId: Long,
    val coordinateSystemVersion: Int,
    /** How it got entered; MANUAL by default. */
    val source: String = "MANUAL",
    /** The project survey point it came from, if any. */
    val sourcePointId: Long? = null,
    val createdAt: Long,
)
