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
        SELECT p.id, p.name, p.createdAt, p.updatedAt, p.modifiedAt,
               (SELECT COUNT(*) FROM points WHERE projectId = p.id) AS pointsCount,
               (SELECT COUNT(*) FROM measurements WHERE projectId = p.id) AS measurementsCount
        FROM projects p
        WHERE p.archived = :archived
        ORDER BY p.pinned DESC, p.updatedAt DESC
        """
    )
    /**
     * Counts come from per-row subqueries. Pinned projects sort first, then the most recently
     * updated. Room re-emits the list when the queried tables change.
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
     * Only the projects row is removed; point_checks rows with this projectId remain.
     */
    @Query("DELETE FROM projects WHERE id = :id")
    suspend fun delete(id: Long)
}
