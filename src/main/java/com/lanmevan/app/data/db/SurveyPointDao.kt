/*
 * Reads and writes survey points through Room, scoped by project for lists; the observed Flow
 * re-emits newest first as rows change, while suspend calls give one-off results or edit single
 * rows by id.
 */
package com.lanmevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SurveyPointDao {
    // Newest first.
    @Query("SELECT * FROM survey_points WHERE projectId = :projectId ORDER BY id DESC")
    fun observe(projectId: Long): Flow<List<SurveyPointEntity>>

    /**
     * One-shot snapshot, oldest first (the reverse of observe).
     */
    @Query("SELECT * FROM survey_points WHERE projectId = :projectId ORDER BY id ASC")
    suspend fun getAll(projectId: Long): List<SurveyPointEntity>

    /**
     * Unordered, and duplicate names come back as they are stored.
     */
    @Query("SELECT name FROM survey_points WHERE projectId = :projectId")
    suspend fun names(projectId: Long): List<String>

    @Insert suspend fun insert(e: SurveyPointEntity): Long
    @Update suspend fun update(e: SurveyPointEntity)
    @Query("DELETE FROM survey_points WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM survey_points WHERE id = :id")
    suspend fun get(id: Long): SurveyPointEntity?
}
