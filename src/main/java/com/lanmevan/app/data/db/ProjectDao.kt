package com.lanmevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectDao {
    /** Список для экрана проектов: только агрегаты. */
    @Query(
        """
        SELECT p.*,
               (SELECT COUNT(*) FROM survey_points WHERE projectId = p.id) AS pointCount,
               cs.name AS csName
        FROM projects p
        LEFT JOIN coordinate_systems cs ON cs.id = p.coordinateSystemId
        WHERE p.archived = :archived
        ORDER BY p.modifiedAt DESC, p.id DESC
        """
    )
    /**
     * Counts come from per-row subqueries. The most recently modified projects sort first. Room
     * re-emits the list when the queried tables change.
     */
    fun observeSummaries(archived: Boolean): Flow<List<ProjectSummary>>

    /** Полная загрузка проекта. */
    @Query("SELECT * FROM projects WHERE id = :id")
    suspend fun get(id: Long): ProjectEntity?

    @Query("SELECT * FROM projects")
    suspend fun all(): List<ProjectEntity>

    @Query("SELECT * FROM projects WHERE id = :id")
    fun observe(id: Long): Flow<ProjectEntity?>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(e: ProjectEntity): Long

    @Update
    suspend fun update(e: ProjectEntity)

    /**
     * Points, settings, stakeout, COGO and point_checks rows of the project go with it (ON DELETE CASCADE).
     */
    @Query("DELETE FROM projects WHERE id = :id")
    suspend fun delete(id: Long)
}
