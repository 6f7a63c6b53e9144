package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One completed run of a COGO routine saved to a project.
 *
 * [summary] is a one-line human description of the result.
 *
 * [resultE]/[resultN]/[resultZ] hold the computed coordinate when the run produced one and are
 * null otherwise. [savedPointId] links to the project point the run was saved as, if any.
 */
@Entity(
    tableName = "cogo_history",
    foreignKeys = [ForeignKey(
        entity = ProjectEntity::class,
        parentColumns = ["id"],
        childColumns = ["projectId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("projectId")]
)
data class CogoHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val projectId: Long,
    val kind: String,
    val title: String,       // routine title
    val summary: String,     // headline result
    val inputs: String,      // labelled inputs
    val resultE: Double? = null,
    val resultN: Double? = null,
    val resultZ: Double? = null,
    val savedPointId: Long? = null, // ID of the project point this run was saved as, if any
    val createdAt: Long
)
