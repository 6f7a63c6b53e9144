/*
 * Wraps the stakeout DAO and the survey database so callers can create, import, list and delete
 * stakeout targets, record measured results, and read or store per-project tolerance settings.
 * Both target writes run inside a Room transaction, so the name check and the insert or update see
 * the same rows. Other reads pass straight through as Flows or suspend calls. Tolerance reads fall
 * back to a default settings row when none is stored and convert it to the domain type through
 * toTolerance, while saveTolerance converts the other way.
 */
package com.lanmevan.app.data.repo

import androidx.room.withTransaction
import com.lanmevan.app.data.db.StakeoutResultEntity
import com.lanmevan.app.data.db.StakeoutSettingsEntity
import com.lanmevan.app.data.db.StakeoutTargetEntity
import com.lanmevan.app.data.db.StakeoutTargetSummary
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.domain.stakeout.StakeoutTolerance
import com.lanmevan.app.domain.stakeout.TargetSource
import com.lanmevan.app.domain.survey.Solution
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Stakeout targets, results and tolerance settings.
 */
class StakeoutRepository(
    private val db: SurveyDatabase,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Fetched once; db itself stays in use for transactions and for reading survey points.
     */
    private val dao = db.stakeout()

    fun observeTargets(projectId: Long): Flow<List<StakeoutTargetSummary>> = dao.observeTargets(projectId)
    fun observeTarget(id: Long): Flow<StakeoutTargetEntity?> = dao.observeTarget(id)
    suspend fun target(id: Long): StakeoutTargetEntity? = dao.getTarget(id)

    /** Create a target, or save its edits.  Returns the target id. */
    suspend fun saveTarget(
        id: Long,
        projectId: Long,
        name: String,
        easting: Double,
        northing: Double,
        elevation: Double?,
        description: String,
        coordinateSystemId: Long,
        coordinateSystemVersion: Int,
        source: TargetSource = TargetSource.MANUAL,
        sourcePointId: Long? = null,
    ): Long = db.withTransaction {
        // Trimming before the checks means "  CP1 " is stored and compared as "CP1", and an
        // all-space name is rejected.
        val cleanedName = name.trim()
        if (cleanedName.isEmpty()) throw RepositoryException("A stakeout point needs a name")
        val existingNames = dao.targetNames(projectId)
        // The match ignores case, so a new "cp1" clashes with an existing "CP1".
        val nameTaken = existingNames.any { it.equals(cleanedName, ignoreCase = true) }
        // An id of 0 means a new target and skips the lookup; a nonzero id whose row is gone
        // throws rather than re-creating the target.
        val existing = if (id == 0L) null else dao.getTarget(id)
            ?: throw RepositoryException("That stakeout point no longer exists")
        // A target may keep its own name; any other match is a duplicate
        if (nameTaken && !cleanedName.equals(existing?.name, ignoreCase = true)) {
            throw RepositoryException("A stakeout point named \"$cleanedName\" already exists in this project")
        }
        // The id is passed through unchanged, so 0 lets the insert assign one, while a nonzero id
        // addresses the row being edited.
        val entity = StakeoutTargetEntity(
            id = id,
            projectId = projectId,
            name = cleanedName,
            easting = easting,
            northing = northing,
            elevation = elevation,
            description = description.trim(),
            coordinateSystemId = coordinateSystemId,
            coordinateSystemVersion = coordinateSystemVersion,
            source = source.name,
            sourcePointId = sourcePointId,
            createdAt = existing?.createdAt ?: clock(),
        )
        // The insert returns the generated id, and an update returns the caller's id, so both
        // paths give back the same kind of value.
        if (id == 0L) dao.insertTarget(entity) else run {
            dao.updateTarget(entity); id
        }
    }

    /**
     * Add a project survey point as a stakeout target.  When the point is already a target
     * the existing target's id is returned.  The point's coordinates are copied into the target.
     */
    suspend fun addTargetFromPoint(projectId: Long, pointId: Long): Long = db.withTransaction {
        // A point that is already a target returns early, and its coordinates are not copied
        // again.
        dao.targetForPoint(projectId, pointId)?.let { return@withTransaction it.id }
        val point = db.points().get(pointId)
            ?: throw RepositoryException("That point no longer exists")
        if (point.projectId != projectId) {
            throw RepositoryException("That point belongs to another project")
        }
        // Lowercased into a set so the suffix loop below matches names without regard to case.
        val existingNames = dao.targetNames(projectId).map { it.lowercase() }.toSet()
        var name = point.name
        var suffix = 2
        // The suffix counts up from 2 until the name is free, e.g. point "CP1" with "cp1" and "CP1
        // (2)" taken becomes "CP1 (3)".
        while (name.lowercase() in existingNames) { name = "${point.name} ($suffix)"; suffix++ }
        // A NaN project elevation is stored as a null elevation, and the inserted row's id becomes
        // the transaction's result.
        dao.insertTarget(
            StakeoutTargetEntity(
                projectId = projectId,
                name = name,
                easting = point.projectX,
                northing = point.projectY,
                elevation = point.projectElevation.takeIf { !point.projectElevation.isNaN() },
                description = point.notes,
                coordinateSystemId = point.coordinateSystemId,
                coordinateSystemVersion = point.coordinateSystemVersion,
                source = TargetSource.PROJECT_POINT.name,
                sourcePointId = point.id,
                createdAt = clock(),
            )
        )
    }

    /**
     * Runs outside a transaction, as a single DAO call.
     */
    suspend fun deleteTarget(id: Long) {
        dao.deleteTarget(id)
    }

    // ---------- results

    fun observeResults(projectId: Long): Flow<List<StakeoutResultEntity>> = dao.observeResults(projectId)
    fun observeResultsForTarget(targetId: Long): Flow<List<StakeoutResultEntity>> =
        dao.observeResultsForTarget(targetId)
    suspend fun allResults(projectId: Long): List<StakeoutResultEntity> = dao.allResults(projectId)
    suspend fun result(id: Long): StakeoutResultEntity? = dao.getResult(id)

    /**
     * The id from the insert is copied in, so the caller holds a result that points at its stored
     * row.
     */
    suspend fun addResult(entity: StakeoutResultEntity): StakeoutResultEntity {
        val id = dao.insertResult(entity)
        return entity.copy(id = id)
    }

    suspend fun updateResultNotes(id: Long, notes: String) {
        // A result that has already been deleted is skipped without error.
        val existing = dao.getResult(id) ?: return
        dao.updateResult(existing.copy(notes = notes))
    }

    suspend fun deleteResult(id: Long) {
        dao.deleteResult(id)
    }

    // ---------- tolerance settings

    fun observeTolerance(projectId: Long): Flow<StakeoutTolerance> =
        dao.observeSettings(projectId).map { toTolerance(it ?: StakeoutSettingsEntity(projectId = projectId)) }

    /**
     * Uses the same default row as observeTolerance, so the one-shot read and the Flow agree when
     * nothing is saved.
     */
    suspend fun tolerance(projectId: Long): StakeoutTolerance =
        toTolerance(dao.getSettings(projectId) ?: StakeoutSettingsEntity(projectId = projectId))

    /**
     * The upsert replaces the whole settings row, and the solution type is stored by its enum
     * name.
     */
    suspend fun saveTolerance(projectId: Long, tolerance: StakeoutTolerance) {
        dao.upsertSettings(
            StakeoutSettingsEntity(
                projectId = projectId,
                minSolution = tolerance.minSolution.name,
                minSatellites = tolerance.minSatellites,
                maxHdop = tolerance.maxHdop,
                maxCorrectionAgeSec = tolerance.maxCorrectionAgeSec,
                horizontalToleranceM = tolerance.horizontalToleranceM,
                verticalToleranceM = tolerance.verticalToleranceM,
                checkVertical = tolerance.checkVertical,
            )
        )
    }

    /**
     * Reverses saveTolerance: Solution.fromName turns the stored name back into the enum, and the
     * other fields copy across unchanged.
     */
    private fun toTolerance(settings: StakeoutSettingsEntity): StakeoutTolerance =
        StakeoutTolerance(
            minSolution = Solution.fromName(settings.minSolution),
            minSatellites = settings.minSatellites,
            maxHdop = settings.maxHdop,
            maxCorrectionAgeSec = settings.maxCorrectionAgeSec,
            horizontalToleranceM = settings.horizontalToleranceM,
            verticalToleranceM = settings.verticalToleranceM,
            checkVertical = settings.checkVertical,
        )
}
