/*
 * Runs stakeout for the active project. Repository flows keyed by the project id supply the target
 * list, the saved tolerance and the saved results, and the selected id supplies the selected
 * target. `live` recomputes on every position, target, tolerance, system or clock emission,
 * deriving freshness, delta, QC status and a reached flag. `live` and the selection methods share
 * the mutable `reachedConfirmer`. Write methods go through `guarded`, which launches in `scope`
 * and sends repository errors to `onMessage`. `measurePoint` works from a snapshot of `live.value`
 * and reports its outcome through `measure`.
 */
package com.lanmevan.app

import android.util.Log
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.data.db.StakeoutResultEntity
import com.lanmevan.app.data.db.StakeoutTargetEntity
import com.lanmevan.app.data.db.StakeoutTargetSummary
import com.lanmevan.app.data.repo.RepositoryException
import com.lanmevan.app.data.repo.StakeoutRepository
import com.lanmevan.app.domain.cad.CadPointImport
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.stakeout.ReachedConfirmer
import com.lanmevan.app.domain.stakeout.StakeoutCalculator
import com.lanmevan.app.domain.stakeout.StakeoutEvaluator
import com.lanmevan.app.domain.stakeout.StakeoutQcInput
import com.lanmevan.app.domain.stakeout.StakeoutTolerance
import com.lanmevan.app.domain.stakeout.TargetSource
import com.lanmevan.app.domain.survey.Solution
import com.lanmevan.app.domain.survey.ellipsoidalHeight
import com.lanmevan.app.domain.survey.toSolution
import com.lanmevan.app.nmea.PositionFreshness
import com.lanmevan.app.nmea.PositionFreshnessRules
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private const val TAG = "LanmeVan-Stakeout"

/**
 * Stakeout state: the target list, live delta + QC status for the selected target, and
 * measurement of the selected target.
 */
class StakeoutSession(
    private val scope: CoroutineScope,
    private val repo: StakeoutRepository,
    private val activeProject: StateFlow<ProjectEntity?>,
    private val activeSystem: StateFlow<CoordinateSystemDef?>,
    private val livePosition: StateFlow<LivePosition?>,
    private val now: StateFlow<Long>,
    private val onMessage: (String) -> Unit,
) {
    /**
     * Eager, so `projectId.value` is current when write methods read it. As a StateFlow it drops
     * repeated equal ids, so an update to the same project does not restart the `flatMapLatest`
     * chains below.
     */
    private val projectId = activeProject.map { it?.id }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * `flatMapLatest` cancels the previous project's observation when the id changes, and a null
     * id gives an empty list. `WhileSubscribed(5_000)` keeps the repository query alive for 5 s
     * after the last collector leaves.
     */
    val targets: StateFlow<List<StakeoutTargetSummary>> = projectId
        .flatMapLatest { id ->
            if (id == null) flowOf(emptyList()) else repo.observeTargets(id)
        }
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Persisted tolerance for the current project; defaults when no project is open. */
    val tolerance: StateFlow<StakeoutTolerance> = projectId
        .flatMapLatest { id ->
            if (id == null) flowOf(StakeoutTolerance()) else repo.observeTolerance(id)
        }
        .stateIn(scope, SharingStarted.Eagerly, StakeoutTolerance())

    /**
     * A temporary horizontal tolerance override (see [setLineTolerance]), never persisted.
     * Null means [tolerance]'s value is used.
     */
    private val lineToleranceOverride = MutableStateFlow<Double?>(null)

    /** The tolerance actually used for QC (evaluate) — [tolerance] with only its
     *  horizontal tolerance swapped for the override when one is active. */
    val activeTolerance: StateFlow<StakeoutTolerance> =
        combine(tolerance, lineToleranceOverride) { base, override ->
            if (override != null) base.copy(horizontalToleranceM = override) else base
        }.stateIn(scope, SharingStarted.Eagerly, StakeoutTolerance())

    /** Persisted stakeout measurements for the current project. */
    val results: StateFlow<List<StakeoutResultEntity>> = projectId
        .flatMapLatest { id ->
            if (id == null) flowOf(emptyList()) else repo.observeResults(id)
        }
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Written only by `selectTarget` and `stopStakeout`, so those methods decide when measurement
     * state and the reached confirmer are reset.
     */
    private val _selectedTargetId = MutableStateFlow<Long?>(null)
    val selectedTargetId: StateFlow<Long?> = _selectedTargetId.asStateFlow()

    /**
     * Eager because `live` combines it and `measurePoint` reads a `live` snapshot. A null id emits
     * null without touching the repository.
     */
    val selectedTarget: StateFlow<StakeoutTargetEntity?> = _selectedTargetId
        .flatMapLatest { id ->
            if (id == null) flowOf(null) else repo.observeTarget(id)
        }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Returned to `Idle` on a selection change, on `stopStakeout` and on `dismissMeasureMessage`.
     * Only `measurePoint` sets the other states.
     */
    private val _measure = MutableStateFlow<StakeoutMeasureUi>(StakeoutMeasureUi.Idle)
    val measure: StateFlow<StakeoutMeasureUi> = _measure.asStateFlow()

    /**
     * Holds state across `live` emissions. It is updated inside the combine below and reset
     * whenever the selection changes, so its epoch count always belongs to the current selection.
     */
    private val reachedConfirmer = ReachedConfirmer(required = 1)

    /**
     * The lambda re-runs whenever any of the five inputs emits, including each `now` tick without
     * a new fix. Every run calls `reachedConfirmer.onSample`.
     */
    val live: StateFlow<StakeoutLive> =
        combine(livePosition, selectedTarget, activeTolerance, activeSystem, now) {
            // Freshness is judged only from the fix and its time against `nowMs`. `lastStreamAt`
            // is passed as null, so raw stream activity is not considered.
            raw, target, tol, system, nowMs ->
            val freshnessStatus = PositionFreshnessRules.evaluate(
                fix = raw?.fix,
                lastFixAt = raw?.fixAt,
                lastStreamAt = null,
                now = nowMs,
            )
            // Any freshness other than LIVE or AGING drops the position, which also nulls the fix,
            // solution and delta below.
            val pos = raw?.takeIf {
                freshnessStatus.freshness == PositionFreshness.LIVE ||
                    freshnessStatus.freshness == PositionFreshness.AGING
            }
            val fix = pos?.fix
            val qual = fix?.fixQuality
            // A solution exists only when the kept fix reports a fix quality.
            val solution = if (pos != null && fix != null && qual != null) qual.toSolution() else null
            // Stricter than the `pos` filter. An AGING position still yields a delta, but QC gets
            // `positionLive = false` and the sample cannot count as reached.
            val isLive = freshnessStatus.freshness == PositionFreshness.LIVE
            // Only flagged when both the target and the system are known. With no active system,
            // `mismatch` is false and a delta is still computed.
            val mismatch = target != null && system != null
                && target.coordinateSystemId != system.id
            val proj = pos?.projected
            // A NaN projected elevation is passed as null. A mismatched system gives no delta at
            // all rather than one across different grids.
            val delta = if (target != null && proj != null && !mismatch) {
                StakeoutCalculator.compute(
                    proj.easting, proj.northing, proj.elevation.takeUnless { it.isNaN() },
                    target.easting, target.northing, target.elevation,
                )
            } else {
                null
            }
            // The status is evaluated even when `delta` is null, such as when no position was
            // kept, so the evaluator sees a null delta with null QC fields.
            val status = if (target != null && !mismatch) {
                StakeoutEvaluator.evaluate(
                    delta = delta,
                    qc = StakeoutQcInput(
                        solution = solution,
                        satellites = fix?.satellitesUsed,
                        hdop = fix?.hdop,
                        correctionAgeSec = fix?.ageOfDiffCorrSeconds,
                        positionLive = isLive,
                    ),
                    tol = tol,
                )
            } else {
                null
            }
            // The confirmer is keyed by the fix time, so repeated ticks over the same cached
            // fix are not counted as new samples.
            val reached = status != null && status.reached && pos != null && isLive
            // The target id and fix time go in with the reached flag. The returned value becomes
            // `reachedConfirmed`, and `epochs` is read right after this call.
            val sampleCountedReached = reachedConfirmer.onSample(target?.id, pos?.fixAt, reached)
            // When the position was dropped, freshness is reported as NO_DATA and age as null,
            // whatever `evaluate` returned.
            StakeoutLive(
                target = target,
                delta = delta,
                status = status,
                position = pos,
                solution = solution,
                freshness = if (pos == null) PositionFreshness.NO_DATA else freshnessStatus.freshness,
                ageMs = if (pos == null) null else freshnessStatus.ageMs,
                systemMismatch = mismatch,
                reachedConfirmed = sampleCountedReached,
                reachedEpochs = reachedConfirmer.epochs,
            )
        }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), StakeoutLive())

    // --- navigation state ---------------------------------------------------

    fun selectTarget(id: Long?) {
        // Only a real change clears the measure sheet and the confirmer. Selecting the same id
        // again keeps the last `Saved` or `Failed` message and the reached count.
        if (_selectedTargetId.value != id) {
            _measure.value = StakeoutMeasureUi.Idle
            reachedConfirmer.reset()
        }
        _selectedTargetId.value = id
    }

    /**
     * Sets a temporary, session-only horizontal tolerance; null clears it. Kept separate from
     * [tolerance]/[saveTolerance] so it never overwrites the project's persisted default.
     */
    fun setLineTolerance(horizontalM: Double?) {
        // Runs outside `guarded`, so zero, negative, NaN or infinite values throw
        // IllegalArgumentException to the caller instead of reaching `onMessage`.
        require(horizontalM == null || (horizontalM.isFinite() && horizontalM > 0.0))
        lineToleranceOverride.value = horizontalM
    }

    /** Ends stakeout: clears the selection and transient measurement state. */
    fun stopStakeout() {
        // Clears the confirmer, the selection and the measure sheet together. `live` then
        // recomputes with a null target, giving no delta or status.
        reachedConfirmer.reset()
        _selectedTargetId.value = null
        _measure.value = StakeoutMeasureUi.Idle
    }

    fun dismissMeasureMessage() {
        _measure.value = StakeoutMeasureUi.Idle
    }

    // --- targets ------------------------------------------------------------

    fun saveTargetFromPoint(pointId: Long, onDone: (Long) -> Unit = {}): Job =
        guarded {
            // The project is read when the coroutine runs. With no project, the
            // RepositoryException goes to `onMessage` and `onDone` is not called.
            val id = projectId.value ?: throw RepositoryException("Open a project first")
            onDone(repo.addTargetFromPoint(id, pointId))
        }

    fun saveManualTarget(
        id: Long,
        name: String,
        easting: Double,
        northing: Double,
        elevation: Double?,
        description: String,
        source: TargetSource = TargetSource.MANUAL,
        onDone: (Long) -> Unit = {},
    ): Job =
        guarded {
            val project = projectId.value ?: throw RepositoryException("Open a project first")
            // The target is tagged with the active system's id and version. `live` compares this
            // id against the active system to set `systemMismatch`.
            val system = activeSystem.value
                ?: throw RepositoryException("Set a coordinate system first")
            onDone(
                repo.saveTarget(
                    id = id, projectId = project, name = name,
                    easting = easting, northing = northing, elevation = elevation,
                    description = description, coordinateSystemId = system.id,
                    coordinateSystemVersion = system.version, source = source,
                ),
            )
        }

    /**
     * Turns one CAD/plan coordinate into a normal persisted stakeout target. An existing project
     * target at the same coordinate in the same coordinate system is reused instead of adding a
     * duplicate, even if its stored label was edited.
     */
    fun saveCadTarget(
        easting: Double,
        northing: Double,
        layer: String,
        fileName: String?,
        preferredName: String? = null,
        sourcePointId: Long? = null,
        onDone: (Long) -> Unit,
    ): Job =
        guarded {
            // The whole entity is kept so the checks after each suspension can compare ids.
            val project = activeProject.value
                ?: throw RepositoryException("Open a project first")
            val system = activeSystem.value
                ?: throw RepositoryException("Set a coordinate system first")
            // NaN or infinite coordinates are rejected before any repository access.
            if (!easting.isFinite() || !northing.isFinite()) {
                throw RepositoryException("Invalid CAD target coordinate")
            }
            // `first()` takes one snapshot of the project's targets. The match uses exact double
            // equality, so a coordinate that differs even in the last bit becomes a new target.
            val existingTargets = repo.observeTargets(project.id).first()
                .map { summary -> summary.target }
            // Among matches, a target from the same source point wins, then names not starting
            // with "CAD ", then the lowest id. For example, with no `sourcePointId`, id 7 "CAD
            // 100.000 200.000" and id 9 "Corner A" give 9.
            val existing = existingTargets.filter { target ->
                target.easting == easting && target.northing == northing
                    && target.coordinateSystemId == system.id
                    && target.coordinateSystemVersion == system.version
            }.minWithOrNull(
                compareBy<StakeoutTargetEntity> { target ->
                    if (sourcePointId != null && target.sourcePointId == sourcePointId) 0 else 1
                }
                .thenBy { target -> if (target.name.startsWith("CAD ")) 1 else 0 }
                .thenBy { target -> target.id },
            )
            // The project or system may have been switched while the targets were loading.
            val checkedProject = activeProject.value
            // The system is compared with `!=`, so any inequality aborts before a write, not only
            // an id change.
            if (checkedProject?.id != project.id || activeSystem.value != system) {
                throw RepositoryException(
                    "The project changed. Confirm the CAD coordinate system again.",
                )
            }
            // A null or blank preferred name falls back to the coordinates. For example, 100.5 and
            // 200.25 give "CAD 100.500 200.250". Locale.US keeps the decimal point a dot.
            val displayName = preferredName?.trim().takeUnless { it.isNullOrEmpty() }
                ?: String.format(Locale.US, "CAD %.3f %.3f", easting, northing)
            // The unique name is only used in the `saveTarget` branch. A reused target keeps its
            // name, and a point-based target is created without it.
            val name = CadPointImport.uniqueName(displayName, existingTargets.map { target -> target.name })
            // A matching target's id is reused. Otherwise a `sourcePointId` creates the target
            // from that point, ignoring the CAD coordinate, layer and name. Without one, a
            // CAD_DIRECT target with no elevation is saved.
            val targetId = existing?.id ?: run {
                val sourcePoint = sourcePointId
                if (sourcePoint != null) {
                    repo.addTargetFromPoint(project.id, sourcePoint)
                } else {
                    // A null file name gives "From CAD drawing, layer X". A name adds a space
                    // before it.
                    val sourceName = fileName?.let { " $it" }.orEmpty()
                    repo.saveTarget(
                        id = 0,
                        projectId = project.id,
                        name = name,
                        easting = easting,
                        northing = northing,
                        elevation = null,
                        description = "From CAD drawing$sourceName, layer $layer",
                        coordinateSystemId = system.id,
                        coordinateSystemVersion = system.version,
                        source = TargetSource.CAD_DIRECT,
                    )
                }
            }
            // Verify again after saving, since the save itself suspends.
            val currentProject = activeProject.value
            val currentSystem = activeSystem.value
            // If the project or system changed during the save, the new target stays saved but
            // `onDone` is skipped and the error goes to `onMessage`.
            if (currentProject?.id != project.id || currentSystem != system) {
                throw RepositoryException(
                    "The project changed. Reopen the CAD target in its project.",
                )
            }
            // Reached only after both project and system checks pass.
            onDone(targetId)
        }

    fun deleteTarget(id: Long): Job =
        guarded {
            // The selection is cleared before deleting, so `live` and the measure sheet never keep
            // pointing at the removed target.
            if (_selectedTargetId.value == id) stopStakeout()
            repo.deleteTarget(id)
        }

    fun saveTolerance(t: StakeoutTolerance): Job =
        guarded {
            // With no project open this returns silently, with no message.
            val id = projectId.value ?: return@guarded
            repo.saveTolerance(id, t)
        }

    // --- persisted results + one-point measurement --------------------------

    /** Sets a saved measurement's operator note. */
    fun updateResultNotes(id: Long, notes: String): Job =
        guarded {
            repo.updateResultNotes(id, notes)
        }

    /** Deletes one saved measurement. */
    fun deleteResult(id: Long): Job =
        guarded {
            repo.deleteResult(id)
        }

    /** Observes every saved measurement for one target. Separate from [results]
     *  (project-wide) so a single target can be watched alone. */
    fun resultsForTarget(targetId: Long): Flow<List<StakeoutResultEntity>> =
        repo.observeResultsForTarget(targetId)

    /**
     * Guards only against overlapping saves started through `measurePoint`.
     */
    private var measureJob: Job? = null

    /**
     * Records one stakeout measurement for the selected target when the live status allows
     * measuring. Only one measurement runs at a time.
     */
    fun measurePoint() {
        // A call made while a save is running is ignored and leaves `measure` unchanged.
        if (measureJob?.isActive == true) return
        // Snapshot the live state before launching.
        val currentLive = live.value
        val project = activeProject.value
        val system = activeSystem.value
        val target = currentLive.target
        val pos = currentLive.position
        val projected = pos?.projected
        val status = currentLive.status
        val delta = currentLive.delta
        // The first matching branch wins. For example, with a target selected but no kept
        // position, the result is "No position from the receiver yet", even if QC would also fail.
        when {
            project == null || system == null || target == null ->
                _measure.value = StakeoutMeasureUi.Failed("Select a stakeout point first")
            currentLive.systemMismatch ->
                _measure.value = StakeoutMeasureUi.Failed(
                    "This point was defined in a different coordinate system than the project uses now",
                )
            pos == null || projected == null || delta == null || status == null ->
                _measure.value = StakeoutMeasureUi.Failed("No position from the receiver yet")
            // A blocked status carries the evaluator's failure list instead of a single message.
            !status.canMeasure ->
                _measure.value = StakeoutMeasureUi.Blocked(status.qcFailures)
            pos.fix.latitude == null || pos.fix.longitude == null ->
                _measure.value = StakeoutMeasureUi.Failed("The receiver did not report a position")
            else -> {
                val fix = pos.fix
                // The previous branch already returned when either value was null.
                val latitude = fix.latitude!!
                val longitude = fix.longitude!!
                // Everything written comes from values captured before launch, so fixes arriving
                // during the save do not change the record.
                measureJob = scope.launch {
                    try {
                        // Horizontal deltas are measured minus target. For example, measured E
                        // 100.02 against target E 100.00 stores `deltaE` 0.02.
                        val entity = StakeoutResultEntity(
                            projectId = project.id,
                            targetId = target.id,
                            targetName = target.name,
                            targetE = target.easting,
                            targetN = target.northing,
                            targetZ = target.elevation,
                            measuredE = projected.easting,
                            measuredN = projected.northing,
                            measuredZ = projected.elevation.takeUnless { it.isNaN() },
                            rawLatitude = latitude,
                            rawLongitude = longitude,
                            // NaN when the receiver reported no ellipsoidal height.
                            rawEllipsoidalHeight = fix.ellipsoidalHeight() ?: Double.NaN,
                            deltaE = projected.easting - target.easting,
                            deltaN = projected.northing - target.northing,
                            // Stored with the opposite sign of the calculator's delta.
                            deltaZ = delta.deltaZ?.let { -it },
                            horizontalErrorM = delta.horizontalM,
                            verticalErrorM = delta.verticalErrorM,
                            error3dM = delta.distance3dM,
                            solution = (currentLive.solution ?: Solution.NO_FIX).name,
                            satellites = fix.satellitesUsed,
                            hdop = fix.hdop,
                            vdop = pos.vdop,
                            pdop = pos.pdop,
                            correctionAgeSec = fix.ageOfDiffCorrSeconds,
                            referenceStationId = fix.diffReferenceStationId,
                            qcResult = if (status.qcOk) "PASS" else "FAIL",
                            qcMessage = if (status.qcFailures.isEmpty()) {
                                "All configured limits met"
                            } else {
                                // The QC result follows `qcOk` only. `withinTolerance` is stored
                                // separately, so a record can pass QC and still be out of
                                // tolerance.
                                status.qcFailures.joinToString("; ")
                            },
                            withinTolerance = status.withinTolerance,
                            timestamp = System.currentTimeMillis(),
                            operator = project.operator,
                            coordinateSystemId = system.id,
                            coordinateSystemVersion = system.version,
                            rawGga = fix.raw,
                        )
                        // The entity returned by the repository is the one shown in `Saved`.
                        val saved = repo.addResult(entity)
                        _measure.value = StakeoutMeasureUi.Saved(saved)
                    } catch (cancelled: CancellationException) {
                        // Cancellation must propagate, not be reported as a failed measurement.
                        throw cancelled
                    } catch (e: RepositoryException) {
                        // The repository's message is shown when it has one.
                        _measure.value = StakeoutMeasureUi.Failed(
                            e.message ?: "Could not save the measurement",
                        )
                    } catch (e: Exception) {
                        // An unexpected save error is logged and shown, not rethrown.
                        Log.e("LanmeVan-Stakeout", "Stakeout measurement failed", e)
                        _measure.value = StakeoutMeasureUi.Failed("Could not save the measurement")
                    }
                }
            }
        }
    }

    /**
     * Every write method except `measurePoint` runs through here. Cancellation is rethrown so
     * scope cancellation still works, repository errors reach the user through `onMessage`, and
     * anything else is logged and reported generically. The returned Job lets callers wait or
     * cancel.
     */
    private fun guarded(block: suspend () -> Unit): Job =
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: RepositoryException) {
                onMessage(e.message ?: "That could not be done")
            } catch (e: Exception) {
                Log.e("LanmeVan-Stakeout", "Stakeout operation failed", e)
                onMessage("Something went wrong")
            }
        }
}
