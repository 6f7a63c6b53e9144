/*
 * Room access to the cogo_history table, where rows are scoped by projectId and read newest first,
 * with id breaking ties between equal createdAt values.
 */
package com.lanmevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CogoDao {
    /**
     * On a key conflict, REPLACE deletes the clashing row and inserts this one; the returned Long
     * is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(e: CogoHistoryEntity): Long

    @Update
    suspend fun update(e: CogoHistoryEntity)

    @Query("SELECT * FROM cogo_history WHERE id = :id")
    suspend fun get(id: Long): CogoHistoryEntity?

    @Query("SELECT * FROM cogo_history WHERE projectId = :projectId ORDER BY createdAt DESC, id DESC LIMIT :limit")
    fun observeHistory(projectId: Long, limit: Int = 200): Flow<List<CogoHistoryEntity>>

    /**
     * This uses the same ordering as observeHistory, but it is read once and has no 200-row
     * default limit.
     */
    @Query("SELECT * FROM cogo_history WHERE projectId = :projectId ORDER BY createdAt DESC, id DESC")
    suspend fun allFor(projectId: Long): List<CogoHistoryEntity>

    @Query("DELETE FROM cogo_history WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM cogo_history WHERE projectId = :projectId")
    suspend fun clear(projectId: Long)
}
