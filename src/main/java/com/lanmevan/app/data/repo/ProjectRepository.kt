/*
 * Manages project rows in SurveyDatabase: each edit reads the current row by id, copies it with
 * changed fields and a fresh timestamp from clock, then writes it back. Creation runs in a Room
 * transaction that checks the coordinate system, inserts the project and inserts its default
 * survey settings, so a rejected request leaves no rows. Edits on an unknown id return quietly,
 * while a blank name raises RepositoryException. Supplying a fixed clock makes every timestamp
 * predictable.
 */
package com.lanmevan.app.data.repo

import androidx.room.withTransaction
import com.lanmevan.app.data.db.ProjectDao
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.data.db.ProjectSummary
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.data.db.SurveySettingsEntity
import kotlinx.coroutines.flow.Flow

/**
 * Creates, edits, archives and deletes projects. Timestamps come from [clock].
 */
class ProjectRepository(
    private val db: SurveyDatabase,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * The DAO is fetched once, at construction, and reused by every method.
     */
    private val dao: ProjectDao = db.projects()

    // -------------------------------------------------------------------------------------------
    //  Projects
    // -------------------------------------------------------------------------------------------

    fun observeSummaries(archived: Boolean = false): Flow<List<ProjectSummary>> =
        dao.observeSummaries(archived)

    fun observe(id: Long): Flow<ProjectEntity?> = dao.observe(id)

    suspend fun get(id: Long): ProjectEntity? = dao.get(id)

    suspend fun create(
        name: String,
        operator: String,
        coordinateSystemId: Long,
        prefix: String = "PT",
    ): Long {
        // Trimming comes before the empty check, so a name of only spaces is rejected.
        val cleanName = name.trim()
        if (cleanName.isEmpty()) throw RepositoryException("A project needs a name")
        // The clock is read once, so createdAt, lastOpenedAt and modifiedAt start out equal.
        val now = clock()
        return db.withTransaction {
            // Throwing inside withTransaction rolls the transaction back, so no project is
            // inserted for a missing coordinate system.
            db.coordinateSystems().get(coordinateSystemId)
                ?: throw RepositoryException("Choose a coordinate system")
            val id = dao.insert(
                ProjectEntity(
                    name = cleanName,
                    operator = operator.trim(),
                    coordinateSystemId = coordinateSystemId,
                    pointPrefix = prefix.trim().ifEmpty { "PT" },
                    createdAt = now,
                    lastOpenedAt = now,
                    modifiedAt = now,
                )
            )
            // Every new project starts with default survey settings.
            db.settings().upsertSurvey(SurveySettingsEntity(projectId = id))
            // The new row id becomes the transaction's result, which create returns.
            id
        }
    }

    suspend fun rename(id: Long, name: String, operator: String? = null) {
        // The row is looked up before the name is checked, so renaming an unknown id to "  "
        // returns without throwing.
        val project = dao.get(id) ?: return
        val cleanName = name.trim()
        if (cleanName.isEmpty()) throw RepositoryException("A project needs a name")
        dao.update(
            project.copy(
                name = cleanName,
                operator = operator?.trim() ?: project.operator,
                modifiedAt = clock(),
            )
        )
    }

    suspend fun setCoordinateSystem(id: Long, coordinateSystemId: Long) {
        // Unlike create, this method stores the coordinate system id as given, without looking it
        // up.
        val project = dao.get(id) ?: return
        dao.update(
            project.copy(
                coordinateSystemId = coordinateSystemId,
                modifiedAt = clock(),
            )
        )
    }

    suspend fun setPrefix(id: Long, prefix: String) {
        val project = dao.get(id) ?: return
        dao.update(
            project.copy(
                pointPrefix = prefix.trim().ifEmpty { "PT" },
                modifiedAt = clock(),
            )
        )
    }

    /** Records when a project was last opened; the update time stays as it is. */
    suspend fun markOpened(id: Long) {
        val project = dao.get(id) ?: return
        dao.update(
            project.copy(
                lastOpenedAt = clock(),
            )
        )
    }

    /**
     * Passing false restores an archived project; modifiedAt changes in both directions.
     */
    suspend fun archive(id: Long, archived: Boolean = true) {
        val project = dao.get(id) ?: return
        dao.update(project.copy(archived = archived, modifiedAt = clock()))
    }

    suspend fun delete(id: Long) {
        // The row is deleted by id without reading it first.
        dao.delete(id)
    }
}
