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
     * A target with no results gets attempts 0 and null last values; the two "last" columns come
     * from the newest result (timestamp, then id). Names sort case-insensitively, so "b1" comes
     * before "C1".
     */
    @Query(
        """
        SELECT t.*,
               (SELECT COUNT(*) FROM stakeout_results WHERE targetId = t.id) AS attempts,
               (SELECT MAX(timestamp) FROM stakeout_results WHERE targetId = t.id) AS lastStakedAt,
               (SELECT withinTolerance FROM stakeout_results WHERE targetId = t.id ORDER BY timestamp DESC, id DESC LIMIT 1) AS lastWithinTolerance,
               (SELECT qcResult FROM stakeout_results WHERE targetId = t.id ORDER BY timestamp DESC, id DESC LIMIT 1) AS lastQcResult
        FROM stakeout_targets t
        WHERE t.projectId = :projectId
        ORDER BY t.name COLLATE NOCASE
        """
    )
    /**
     * This re-emits when targets or results change, so counts stay current.
     */
    fun observeTargets(projectId: Long): Flow<List<StakeoutTargetSummary>>

    @Query("SELECT * FROM stakeout_targets WHERE id = :id")
    fun observeTarget(id: Long): Flow<StakeoutTargetEntity?>

    @Query("SELECT * FROM stakeout_targets WHERE id = :id")
    suspend fun getTarget(id: Long): StakeoutTargetEntity?

    @Query("SELECT * FROM stakeout_targets WHERE projectId = :projectId ORDER BY id")
    suspend fun targetsFor(projectId: Long): List<StakeoutTargetEntity>

    /** Names of all targets in a project. */
    @Query("SELECT name FROM stakeout_targets WHERE projectId = :projectId")
    suspend fun targetNames(projectId: Long): List<String>

    /** Stakeout target already pointing at this survey point. */
    @Query("SELECT * FROM stakeout_targets WHERE projectId = :projectId AND sourcePointId = :pointId LIMIT 1")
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

    @Query("SELECT * FROM stakeout_results WHERE targetId = :targetId ORDER BY timestamp DESC, id DESC")
    fun observeResultsForTarget(targetId: Long): Flow<List<StakeoutResultEntity>>

    /** Every result in the project across all targets. */
    @Query("SELECT * FROM stakeout_results WHERE projectId = :projectId ORDER BY timestamp ASC")
    suspend fun allResults(projectId: Long): List<StakeoutResultEntity>

    /** Newest first. */
    @Query("SELECT * FROM stakeout_results WHERE projectId = :projectId ORDER BY timestamp DESC, id DESC")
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
