/*
 * Reads and writes the single app-wide settings row and per-project survey settings. Observe
 * methods return Flows that re-emit on table changes, get methods read once, and upserts insert or
 * update by primary key.
 */
package com.lanmevan.app.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SettingsDao {

    /**
     * App settings live in a single row with id 1. This is null until the first upsert.
     */
    @Query("SELECT * FROM app_settings WHERE id = 1")
    fun observeApp(): Flow<AppSettingsEntity?>

    @Query("SELECT * FROM app_settings WHERE id = 1")
    suspend fun getApp(): AppSettingsEntity?

    @Upsert
    suspend fun upsertApp(e: AppSettingsEntity)

    /**
     * Emits null until a survey settings row exists for this projectId.
     */
    @Query("SELECT * FROM survey_settings WHERE projectId = :projectId")
    fun observeSurvey(projectId: Long): Flow<SurveySettingsEntity?>

    @Query("SELECT * FROM survey_settings WHERE projectId = :projectId")
    suspend fun getSurvey(projectId: Long): SurveySettingsEntity?

    @Upsert
    suspend fun upsertSurvey(e: SurveySettingsEntity)
}
