package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Recently-opened CAD file: URI string, display name, a georeference label
 * and entity/layer counts. The parsed layer/entity structure is not stored.
 */
@Entity(tableName = "cad_recent", indices = [Index(value = ["uri"], unique = true)])
data class CadRecentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** The content URI / path of the file. */
    val uri: String,
    val displayName: String,
    val lastOpenedAt: Long,
    /** Per-file length unit override; null when none is set. */
    val unitsOverride: String? = null,
    /** A short georeference label, "UNKNOWN" by default. */
    val georeference: String = "UNKNOWN",
    val entityCount: Int = 0,
    val layerCount: Int = 0,
)
