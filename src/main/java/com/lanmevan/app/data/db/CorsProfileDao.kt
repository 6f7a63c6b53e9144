/*
 * Room access to the cors_profiles table: a Flow of all rows sorted by name, plus suspend calls to
 * fetch, count, insert, update and delete.
 */
package com.lanmevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CorsProfileDao {
    @Query("SELECT * FROM cors_profiles ORDER BY name")
    fun observeAll(): Flow<List<CorsProfileEntity>>

    /**
     * Yields null when no row has that id.
     */
    @Query("SELECT * FROM cors_profiles WHERE id = :id")
    suspend fun get(id: Long): CorsProfileEntity?

    @Query("SELECT COUNT(*) FROM cors_profiles")
    suspend fun count(): Int

    /**
     * ABORT makes a clashing key fail rather than replace the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(e: CorsProfileEntity): Long

    @Update
    suspend fun update(e: CorsProfileEntity)

    @Query("DELETE FROM cors_profiles WHERE id = :id")
    suspend fun delete(id: Long)
}
