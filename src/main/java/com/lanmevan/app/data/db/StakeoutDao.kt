package com.lanmevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

// ---------- Target ----------

@Dao
interface StakeoutDao {

    /**
     * The LEFT JOIN keeps targets with no pointId or a missing survey point, and surveyPointName
     * and pointCode are then null. A target with no results gets resultCount 0 and lastRecordedAt
     * null. Names sort case-insensitively, so "b1" comes before "C1".
     */
    @Query(
        """
        SELECT t.id, t.projectId, t.name, t.pointId, t.targetEasting, t.targetNorthing,
               t.targetElevation, p.name AS surveyPointName, p.pointCode,
               (SELECT COUNT(*) FROM stakeout_results r WHERE r.targetId = t.id) AS resultCount,
               (SELECT MAX(r.recordedAt) FROM stakeout_results r WHERE r.targetId = t.id)
                   AS lastRecordedAt
        FROM stakeout_targets t
        LEFT JOIN survey_points p ON p.id = t.pointId
        WHERE t.projectId = :projectId
        ORDER BY t.name COLLATE NOCASE
        """
    )
    /**
     * This re-emits when targets, survey points or results change, so counts stay current.
     */
    fun observeTargets(projectId: Long): Flow<List<StakeoutTargetSummary>>

    @Query("SELECT * FROM stakeout_targets WHERE id = :id")
    fun observeTarget(id: Long): Flow<StakeoutTargetEntity?>

    @Query("SELECT * FROM stakeout_targets WHERE id = :id")
    suspend fun getTarget(id: Long): StakeoutTargetEntity?

    @Query("SELECT * FROM stakeout_targets WHERE projectId = :projectId")
    suspend fun targetsFor(projectId: Long): List<StakeoutTargetEntity>

    /** Names of all targets in a project. */
    @Query("SELECT name FROM stakeout_targets WHERE projectId = :projectId")
    suspend fun targetNames(projectId: Long): List<String>

    /** Stakeout target already pointing at this survey point. */
    @Query("SELECT * FROM stakeout_targets WHERE projectId = :projectId AND pointId = :pointId LIMIT 1")
    suspend fun targetForPoint(projectId: Long, pointId: Long): StakeoutTargetEntity?

    @Insert
    suspend fun insertTarget(e: StakeoutTargetEntity): Long

    /**
     * Rows are matched by primary key. An id with no row writes nothing and inserts nothing.
     */
    @Update
    suspend fun updateTarget(e: StakeoutTargetEntity)

    /**
     * A missing id deletes nothing and raises no error.
     */
    @Query("DELETE FROM stakeout_targets WHERE id = :id")
    suspend fun deleteTarget(id: Long)

    // ---------- Results ----------

    @Query("SELECT * FROM stakeout_results WHERE targetId = :targetId ORDER BY recordedAt DESC, id DESC")
    fun observeResultsForTarget(targetId: Long): Flow<List<StakeoutResultEntity>>

    /** Every result in the project across all targets. */
    @Query("SELECT * FROM stakeout_results WHERE projectId = :projectId ORDER BY recordedAt")
    suspend fun allResults(projectId: Long): List<StakeoutResultEntity>

    /** Newest first. */
    @Query("SELECT * FROM stakeout_results WHERE projectId = :projectId ORDER BY recordedAt DESC, id DESC")
    fun observeResults(projectId: Long): Flow<List<StakeoutResultEntity>>

    @Query("SELECT * FROM stakeout_results WHERE id = :id")
    suspend fun getResult(id: Long): StakeoutResultEntity?

    @Insert
    suspend fun insertResult(e: StakeoutResultEntity): Long

    @Update
    suspend fun updateResult(e: StakeoutResultEntity)

    @Query("DELETE FROM stakeout_results WHERE id = :id")
    suspend fun deleteResult(id: Long)

    // ---------- Settings ----------

    @Query("SELECT * FROM stakeout_settings WHERE projectId = :projectId")
    fun observeSettings(projectId: Long): Flow<StakeoutSettingsEntity?>

    @Query("SELECT * FROM stakeout_settings WHERE projectId = :projectId")
    suspend fun getSettings(projectId: Long): StakeoutSettingsEntity?

    @Upsert
    suspend fun upsertSettings(e: StakeoutSettingsEntity)
}
