package com.lanmevan.app.cloud

import androidx.room.withTransaction
import com.lanmevan.app.data.db.AppSettingsEntity
import com.lanmevan.app.data.db.CoordinateSystemEntity
import com.lanmevan.app.data.db.PointCheckEntity
import com.lanmevan.app.data.db.StakeoutResultEntity
import com.lanmevan.app.data.db.SurveyDatabase
import java.io.File

/**
 * Reads a project's complete set from the local Room database into a portable [ProjectBundle],
 * and writes one back (overwriting the existing project when [write] is given a `projectId`,
 * else inserting a new one) inside a single Room transaction. Also provides a
 * `filesDir(projectId)` layout for a project's files.
 */
class LocalProjects(private val db: SurveyDatabase, private val filesRoot: File) {

    /** All local project ids. */
    suspend fun projectIds(): List<Long> = db.projects().all().map { it.id }

    /** All local coordinate systems. */
    suspend fun crsList(): List<CoordinateSystemEntity> = db.coordinateSystems().getAll()

    /** The [projectId]'s coordinate-system id, or null if the project is missing. */
    suspend fun projectCrsId(projectId: Long): Long? = db.projects().get(projectId)?.coordinateSystemId

    /** A single local coordinate system by id. */
    suspend fun crs(id: Long): CoordinateSystemEntity? = db.coordinateSystems().get(id)

    /** Map a cloud crs doc in as a new local coordinate system. */
    suspend fun insertCrs(doc: Map<String, Any?>): Long = db.coordinateSystems().insert(CloudCodec.crs(doc, 0L))

    /** Map a cloud crs doc over an existing local crs row. */
    suspend fun updateCrs(localId: Long, doc: Map<String, Any?>) {
        db.coordinateSystems().update(CloudCodec.crs(doc, localId))
    }

    /**
     * Returns null when the project or its coordinate system row is missing, so a bundle never
     * lacks its crs.
     */
    suspend fun bundle(projectId: Long): ProjectBundle? {
        val project = db.projects().get(projectId) ?: return null
        val crs = db.coordinateSystems().get(project.coordinateSystemId) ?: return null
        val points = db.points().getAll(projectId)
        // Targets, CoGo entries and checks store point ids locally but point names in the bundle,
        // so ids are mapped back to names here.
        val pointsById = points.associateBy { it.id }
        val targets = db.stakeout().targetsFor(projectId)

        return ProjectBundle(
            project = CloudCodec.project(project),
            coordinateSystem = CloudCodec.crs(crs),
            surveySettings = db.settings().getSurvey(projectId)?.let { CloudCodec.surveySettings(it) },
            stakeoutSettings = db.stakeout().getSettings(projectId)?.let { CloudCodec.stakeoutSettings(it) },
            points = points.associate { it.name to CloudCodec.point(it) },
            stakeoutTargets = targets.associate { t ->
                t.name to CloudCodec.target(t, t.sourcePointId?.let { pointsById[it]?.name })
            },
            stakeoutResults = db.stakeout().allResults(projectId)
                .sortedWith(compareBy<StakeoutResultEntity>({ it.timestamp }, { it.id }))
                .map { CloudCodec.result(it) },
            cogoHistory = db.cogo().allFor(projectId).map { c ->
                CloudCodec.cogo(c, c.savedPointId?.let { pointsById[it]?.name })
            },
            pointChecks = db.pointChecks().allFor(projectId)
                .sortedWith(compareBy<PointCheckEntity>({ it.timestamp }, { it.id }))
                .map { chk -> CloudCodec.check(chk.copy(pointName = pointsById[chk.pointId]?.name ?: chk.pointName)) },
        )
    }

    /**
     * Write [bundle] as a brand new project when [projectId] is null, else overwrite that project
     * in place (its stakeout targets, points and CoGo history are replaced). `lastOpenedAt` is
     * kept across an overwrite. Returns the local id of the written project. The whole write runs
     * inside one `db.withTransaction`.
     */
    suspend fun write(projectId: Long?, bundle: ProjectBundle, crsId: Long): Long = db.withTransaction {
        val id = if (projectId != null) {
            // If the row no longer exists, `lastOpenedAt` becomes null.
            val existing = db.projects().get(projectId)
            // Keep the existing row's `lastOpenedAt`; the bundle's project map doesn't set it.
            db.projects().update(CloudCodec.project(bundle.project, projectId, crsId)
                .copy(lastOpenedAt = existing?.lastOpenedAt))
            // Old targets, points and CoGo rows are removed before reinsertion so an overwrite
            // doesn't duplicate them. Targets go first because they reference points.
            db.stakeout().targetsFor(projectId).forEach { db.stakeout().deleteTarget(it.id) }
            db.points().getAll(projectId).forEach { db.points().delete(it.id) }
            db.cogo().clear(projectId)
            projectId
        } else {
            db.projects().insert(CloudCodec.project(bundle.project, 0L, crsId))
        }

        // A bundle without settings leaves any existing settings row unchanged on overwrite.
        bundle.surveySettings?.let { db.settings().upsertSurvey(CloudCodec.surveySettings(it, id)) }
        bundle.stakeoutSettings?.let { db.stakeout().upsertSettings(CloudCodec.stakeoutSettings(it, id)) }

        // insert points, capturing a name -> new local id map for the targets, CoGo history and checks
        val pointIds = HashMap<String, Long>()
        // Points must be inserted before targets, CoGo history and checks, which resolve point
        // names through `pointIds`.
        bundle.points.forEach { (name, p) -> pointIds[name] = db.points().insert(CloudCodec.point(p, projectId = id, crsId = crsId)) }

        // insert targets, capturing a name -> new local id map for results to resolve
        val targetIds = HashMap<String, Long>()
        bundle.stakeoutTargets.forEach { (name, t) ->
            targetIds[name] = db.stakeout().insertTarget(
                CloudCodec.target(t, projectId = id, crsId = crsId,
                    sourcePointId = (t["sourcePointName"] as? String)?.let { pointIds[it] }),
            )
        }

        // A result whose `targetName` is absent or unknown is skipped rather than written without
        // a target.
        bundle.stakeoutResults.forEach { r ->
            val tid = (r["targetName"] as? String)?.let { targetIds[it] } ?: return@forEach
            db.stakeout().insertResult(CloudCodec.result(r, projectId = id, targetId = tid, crsId = crsId))
        }
        // An unresolved `savedPointName` still inserts the entry, with a null `savedPointId`.
        bundle.cogoHistory.forEach { c ->
            db.cogo().insert(CloudCodec.cogo(c, projectId = id, savedPointId = (c["savedPointName"] as? String)?.let { pointIds[it] }))
        }
        // A check whose point name can't be resolved is dropped.
        bundle.pointChecks.forEach { chk ->
            val pid = (chk["pointName"] as? String)?.let { pointIds[it] } ?: return@forEach
            db.pointChecks().insert(CloudCodec.check(chk, projectId = id, pointId = pid))
        }
        id
    }

    suspend fun appSettings(): AppSettingsEntity? = db.settings().getApp()

    /** Apply a synced app-settings map over the existing row (or a fresh [AppSettingsEntity])
     *  and persist it. */
    suspend fun applyAppSettings(doc: Map<String, Any?>) {
        val settings = db.settings()
        // With no stored row, the doc is applied over a default `AppSettingsEntity`.
        val base = settings.getApp() ?: AppSettingsEntity()
        settings.upsertApp(CloudCodec.appSettings(doc, base))
    }

    /** Per-project files directory, created if missing. */
    fun filesDir(projectId: Long): File =
        File(filesRoot, "projects/$projectId/files").apply { mkdirs() }
}
