/*
 * Room access to the coordinate_systems table. Flow queries emit again whenever the table changes,
 * while suspend calls read or write once.
 */
package com.lanmevan.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CoordinateSystemDao {
    @Query("SELECT * FROM coordinate_systems ORDER BY name COLLATE NOCASE")
    fun observeAll(): Flow<List<CoordinateSystemEntity>>

    /**
     * Emits null while no row has this id, then the row once one exists.
     */
    @Query("SELECT * FROM coordinate_systems WHERE id = :id")
    fun observe(id: Long): Flow<CoordinateSystemEntity?>

    /**
     * Unlike observeAll, rows come in no set order.
     */
    @Query("SELECT * FROM coordinate_systems")
    suspend fun getAll(): List<CoordinateSystemEntity>

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM coordinate_systems WHERE id = :id")
    suspend fun get(id: Long): CoordinateSystemEntity?

    /** How many projects currently reference this coordinate system. */
    @Query("SELECT COUNT(*) FROM projects WHERE coordinateSystemId = :id")
    suspend fun projectsUsing(id: Long): Int

    /**
     * An id that already exists fails instead of overwriting that row; returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(e: CoordinateSystemEntity): Long

    /**
     * Matches the row by primary key; an unknown id changes nothing.
     */
    @Update
    suspend fun update(e: CoordinateSystemEntity)

    /**
     * Only the primary key of e is used to find the row.
     */
    @Delete
    suspend fun delete(e: CoordinateSystemEntity)
}
