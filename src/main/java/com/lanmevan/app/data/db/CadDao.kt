/*
 * Room access to recently opened CAD files, kept one per URI and watched newest first.
 */
package com.lanmevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CadDao {
    /**
     * Because uri is unique, REPLACE deletes any row with the same URI and inserts this one; an id
     * of 0 gets a freshly generated id back.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(e: CadRecentEntity): Long

    @Query("SELECT * FROM cad_recent ORDER BY lastOpenedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 20): Flow<List<CadRecentEntity>>

    @Query("SELECT * FROM cad_recent WHERE uri = :uri LIMIT 1")
    suspend fun byUri(uri: String): CadRecentEntity?

    @Query("DELETE FROM cad_recent WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM cad_recent")
    suspend fun clear()
}
