/*
 * Room entity for a project row, tied to one coordinate system; it also holds the prefix and next
 * number used for naming points, timestamps and an archived flag.
 */
package com.lanmevan.app.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * RESTRICT blocks deleting a coordinate system while any project still references it, and the
 * index speeds that check.
 */
@Entity(
    tableName = "projects",
    foreignKeys = [ForeignKey(
        entity = CoordinateSystemEntity::class,
        parentColumns = ["id"],
        childColumns = ["coordinateSystemId"],
        onDelete = ForeignKey.RESTRICT
    )],
    indices = [Index("coordinateSystemId")]
)
/**
 * An id of 0 lets Room assign the key on insert.
 */
data class ProjectEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val operator: String,
    val coordinateSystemId: Long,           // FK → CoordinateSystemEntity
    val pointPrefix: String = "PT",
    val nextPointNumber: Int = 1,
    val createdAt: Long,
    val modifiedAt: Long,
    val lastOpenedAt: Long? = null,
    val archived: Boolean = false
)
