package com.lanmevan.app.data.repo

import androidx.room.withTransaction
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.survey.PointNaming
import kotlinx.coroutines.flow.Flow

/**
 * The survey points of a project. Each project numbers its points from its
 * own `nextPointNumber` counter.
 */
class PointRepository(
    private val db: SurveyDatabase,
    private val clock: () -> Long = System::currentTimeMillis
) {
    private val dao = db.points()

    fun observe(projectId: Long): Flow<List<SurveyPointEntity>> = dao.observe(projectId)

    suspend fun get(id: Long): SurveyPointEntity? = dao.get(id)

    suspend fun all(projectId: Long): List<SurveyPointEntity> = dao.getAll(projectId)

    /**
     * Computes a collision-free name, inserts the point and advances the
     * project's counter in one transaction. The [build] callback receives the
     * chosen name and supplies the rest of the point.
     */
    suspend fun add(projectId: Long, build: (name: String) -> SurveyPointEntity): SurveyPointEntity =
        db.withTransaction {
            val project = db.projects().get(projectId)
                ?: throw RepositoryException("Project no longer exists")
            // Names are read inside the transaction, so the set checked is the one the insert
            // lands against.
            val taken = dao.names(projectId).toSet()
            val (name, next) = PointNaming.nextFree(
                prefix = project.pointPrefix,
                start = project.nextPointNumber,
                existing = taken
            )
            // projectId and name are forced after build, so the callback cannot override the
            // chosen name or move the point to another project.
            val entity = build(name).copy(projectId = projectId, name = name)
            val id = dao.insert(entity)
            db.projects().update(
                project.copy(nextPointNumber = next + 1, modifiedAt = clock())
            )
            entity.copy(id = id)
        }

    /**
     * Adds a point with a caller-chosen name; rejects empty names and
     * project-scoped duplicates case-insensitively, without consuming the
     * auto counter.
     */
    suspend fun addNamed(
        projectId: Long,
        name: String,
        build: (name: String) -> SurveyPointEntity
    ): SurveyPointEntity = db.withTransaction {
        val project = db.projects().get(projectId)
            ?: throw RepositoryException("Project no longer exists")
        val clean = name.trim()
        if (clean.isEmpty()) throw RepositoryException("The point needs a name")
        // Comparison is on the trimmed name and ignores case, so " P1 " is rejected when "p1"
        // exists.
        val duplicate = dao.names(projectId).any { it.equals(clean, ignoreCase = true) }
        if (duplicate) {
            throw RepositoryException("A point named \"$clean\" already exists in this project")
        }
        // The project's nextPointNumber is left untouched here.
        val entity = build(clean).copy(projectId = projectId, name = clean)
        val id = dao.insert(entity)
        entity.copy(id = id)
    }

    suspend fun updateNotes(id: Long, notes: String) {
        // An unknown id is a silent no-op.
        val current = dao.get(id) ?: return
        dao.update(current.copy(notes = notes))
    }

    /**
     * Merges a fresh measurement onto the *same* point: takes [measurement],
     * keeping the original [SurveyPointEntity.id], projectId, name and notes,
     * and counting the re-observation. Returns the updated point, or null
     * when the id no longer exists.
     */
    suspend fun reobserve(id: Long, measurement: SurveyPointEntity): SurveyPointEntity? {
        val current = dao.get(id) ?: return null
        // Only the measurement fields come from the argument; its own id, name and notes are
        // ignored.
        val merged = measurement.copy(
            id = current.id,
            projectId = current.projectId,
            name = current.name,
            notes = current.notes,
            reobservedCount = current.reobservedCount + 1
        )
        dao.update(merged)
        return merged
    }

    suspend fun delete(id: Long) {
        dao.delete(id)
    }

    suspend fun deleteMany(ids: Collection<Long>) {
        db.withTransaction {
            // All deletions run in one transaction.
            ids.forEach { dao.delete(it) }
        }
    }

    /**
     * Batch rename. Every point first gets a temporary name and only then its
     * requested one, so names swapped within the batch never clash between
     * the two steps.
     */
    suspend fun rename(renames: List<Pair<Long, String>>) {
        db.withTransaction {
            // Ids with no stored point are dropped silently and the rest of the batch still runs.
            val resolved = renames.mapNotNull { (id, newName) ->
                dao.get(id)?.let { it to newName }
            }
            // Phase 1: step out of the way so no name is transiently taken.
            resolved.forEach { (point, _) ->
                dao.update(point.copy(name = "\u0001rename-${point.id}"))
            }
            // Phase 2: the requested names are now free by construction.
            resolved.forEach { (point, newName) ->
                val clean = newName.trim()
                if (clean.isEmpty()) throw RepositoryException("The point needs a name")
                if (dao.names(point.projectId).any { it.equals(clean, ignoreCase = true) }) {
                    throw RepositoryException("A point named \"$clean\" already exists in this project")
                }
                dao.update(point.copy(name = clean))
            }
        }
    }

    /**
     * Duplicates an existing point under a chosen name. The duplicate is a
     * NEW point with the original's data, its notes prefixed with
     * "Copy of <name>", and no re-observation counter.
     */
    suspend fun duplicate(id: Long, newName: String): SurveyPointEntity {
        val origin = dao.get(id)
            ?: throw RepositoryException("That point no longer exists")
        // Goes through addNamed, so the new name is trimmed and checked for duplicates.
        return addNamed(origin.projectId, newName) { name ->
            origin.copy(
                id = 0L,
                name = name,
                notes = listOf("Copy of ${origin.name}", origin.notes)
                    .filter { it.isNotBlank() }
                    .joinToString(". "),
                reobservedCount = 0
            )
        }
    }
}
