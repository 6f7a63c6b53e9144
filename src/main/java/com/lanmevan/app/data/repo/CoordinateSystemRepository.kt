package com.lanmevan.app.data.repo

import com.lanmevan.app.data.db.CoordinateSystemDao
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Read/edit/delete logic for coordinate systems. Only the name is mandatory, and saving a
 * transform-changing edit increments `version`. Metadata-only edits deliberately do NOT bump it.
 */
class CoordinateSystemRepository(
    private val db: SurveyDatabase,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val dao: CoordinateSystemDao = db.coordinateSystems()

    fun observeAll(): Flow<List<CoordinateSystemDef>> =
        dao.observeAll().map { list -> list.map { it.toDef() } }

    fun observe(id: Long): Flow<CoordinateSystemDef?> =
        dao.observe(id).map { it?.toDef() }

    suspend fun get(id: Long): CoordinateSystemDef? = dao.get(id)?.toDef()

    /**
     * Creates a new coordinate system (id == 0) or saves edits to an existing one.
     *
     * The name is trimmed and must not be empty. A new system starts at `version` 1. On an
     * edit, `version` increments only when the transform itself changed (see [sameGeometryAs]);
     * a purely descriptive change keeps the existing `version`.
     *
     * @throws RepositoryException if the name is empty or collides with another system.
     */
    suspend fun save(def: CoordinateSystemDef): Long {
        val now = clock()
        // Trimming first means a whitespace-only name counts as empty.
        val name = def.name.trim()
        if (name.isEmpty()) throw RepositoryException("A coordinate system needs a name")

        // The name check ignores case and skips this row's own id, so re-saving a system under its
        // current name passes.
        val duplicate = dao.getAll().any {
            it.name.equals(name, ignoreCase = true) && it.id != def.id
        }
        if (duplicate) throw RepositoryException("A coordinate system named \"$name\" already exists")

        if (def.id == 0L) {
            val toInsert = def.copy(name = name, version = 1)
            return dao.insert(toInsert.toEntity(createdAt = now, updatedAt = now))
        } else {
            val current = dao.get(def.id) ?: throw RepositoryException("Coordinate system no longer exists")
            val currentDef = current.toDef()
            // Compares the stored row against the incoming edit, so only a transform change bumps
            // the version; renaming or describing keeps it.
            val newVersion = if (currentDef.sameGeometryAs(def)) current.version
                             else current.version + 1
            val toUpdate = def.copy(name = name, version = newVersion)
            // The original createdAt is kept; only updatedAt moves.
            dao.update(toUpdate.toEntity(createdAt = current.createdAt, updatedAt = now))
            return def.id
        }
    }

    /**
     * Duplicates an existing system as a new one (new id), named `"<name> (copy)"` or
     * `"<name> (copy 2)"` ... until unique, and returns the id of the saved copy.
     */
    suspend fun duplicate(id: Long): Long {
        val source = get(id) ?: throw RepositoryException("Coordinate system no longer exists")
        val existingNames = dao.getAll().map { it.name.lowercase() }.toSet()
        var candidate = "${source.name} (copy)"
        var n = 2
        // Lowercased to match save's case-insensitive check, so save never rejects the chosen
        // name. If "Grid (copy)" is taken, this tries "Grid (copy 2)".
        while (candidate.lowercase() in existingNames) {
            candidate = "${source.name} (copy $n)"
            n++
        }
        // Id 0 makes save insert a new row and reset the version to 1.
        val copy = source.copy(id = 0L, name = candidate)
        return save(copy)
    }

    /**
     * @throws RepositoryException if any project still uses this system; deletion is blocked.
     */
    suspend fun delete(id: Long) {
        val usedBy = dao.projectsUsing(id)
        if (usedBy > 0) {
            throw RepositoryException(
                "This coordinate system is used by $usedBy project(s) and cannot be deleted"
            )
        }
        // An id with no row is a no-op.
        dao.get(id)?.let { dao.delete(it) }
    }

    /** How many projects reference [id]. */
    suspend fun projectsUsing(id: Long): Int = dao.projectsUsing(id)
}
