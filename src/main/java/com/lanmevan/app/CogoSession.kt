package com.lanmevan.app

import android.util.Log
import com.lanmevan.app.data.db.AppSettingsEntity
import com.lanmevan.app.data.db.CogoHistoryEntity
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.data.repo.CogoInputs
import com.lanmevan.app.data.repo.CogoRepository
import com.lanmevan.app.data.repo.PointRepository
import com.lanmevan.app.data.repo.RepositoryException
import com.lanmevan.app.domain.cogo.AngleFormat
import com.lanmevan.app.domain.cogo.CogoKind
import com.lanmevan.app.domain.cogo.CogoPoint
import com.lanmevan.app.domain.cogo.CogoPrecision
import com.lanmevan.app.domain.cogo.DistanceUnit
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * COGO working state for the active project: the calculation history plus the persisted
 * COGO preferences (distance unit, angle format, decimal places), and saving computed
 * points into the project.
 */
class CogoSession(
    private val scope: CoroutineScope,
    private val repo: CogoRepository,
    private val points: PointRepository,
    private val activeProject: StateFlow<ProjectEntity?>,
    private val activeSystem: StateFlow<CoordinateSystemDef?>,
    private val transformer: StateFlow<CoordinateTransformer?>,
    appSettings: StateFlow<AppSettingsEntity>,
    private val saveSettings: suspend ((com.lanmevan.app.data.db.AppSettingsEntity) -> com.lanmevan.app.data.db.AppSettingsEntity) -> Unit,
    /** Receives the user-facing message when a COGO operation fails. */
    private val onMessage: (String) -> Unit,
) {
    /**
     * Eager so that `projectId.value` is already current when record, clearHistory and
     * suggestPointName read it outside any collector. It reads null until the first project
     * emission arrives.
     */
    private val projectId = activeProject.map { it?.id }.stateIn(scope, SharingStarted.Eagerly, null)

    /** The calculations of the active project. Kept in [scope], not tied to the screen. */
    val history = projectId.flatMapLatest { id ->
        if (id == null) flowOf(emptyList()) else repo.observeHistory(id)
    }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Persisted distance unit / angle format / decimals. Unknown stored names fall back
     *  to meters and DMS; decimals are clamped. */
    val display: StateFlow<CogoDisplay> = appSettings
        .map { s ->
            CogoDisplay(
                distanceUnit = runCatching { DistanceUnit.valueOf(s.cogoDistanceUnit) }
                    .getOrDefault(DistanceUnit.METERS),
                angleFormat = runCatching { AngleFormat.valueOf(s.cogoAngleFormat) }
                    .getOrDefault(AngleFormat.DMS),
                precision = CogoPrecision(
                    distanceDecimals = s.cogoDistanceDecimals.coerceIn(0, 6),
                    coordinateDecimals = s.cogoDistanceDecimals.coerceIn(0, 6),
                    angleDecimals = s.cogoAngleDecimals.coerceIn(0, 4),
                ),
            )
        }
        .stateIn(scope, SharingStarted.Eagerly, CogoDisplay())

    private val _save = MutableStateFlow<CogoSaveUi>(CogoSaveUi.Idle)
    val save: StateFlow<CogoSaveUi> = _save.asStateFlow()

    // ---- Preferences -----------------------------------------------------------------

    fun setDistanceUnit(unit: DistanceUnit) = guarded {
        // The transform gets the current settings, so only this one field changes and the other
        // preferences stay as stored.
        saveSettings { it.copy(cogoDistanceUnit = unit.name) }
    }

    fun setAngleFormat(format: AngleFormat) = guarded {
        saveSettings { it.copy(cogoAngleFormat = format.name) }
    }

    fun setDistanceDecimals(decimals: Int) = guarded {
        // Clamped on write as well as on read, so the stored value stays within the range
        // [display] uses.
        saveSettings { it.copy(cogoDistanceDecimals = decimals.coerceIn(0, 6)) }
    }

    fun setAngleDecimals(decimals: Int) = guarded {
        saveSettings { it.copy(cogoAngleDecimals = decimals.coerceIn(0, 4)) }
    }

    // ---- History ---------------------------------------------------------------------

    /** Record a calculation into the active project's history. If the project cannot be
     *  known yet (still loading) the screen simply does not record. */
    fun record(
        kind: CogoKind,
        title: String,
        summary: String,
        inputs: Map<String, String>,
        result: CogoPoint? = null,
        onDone: (Long) -> Unit = {},
    ) = guarded {
        // With no active project nothing is recorded, and onDone is never called.
        val pid = projectId.value ?: return@guarded
        val id = repo.record(
            pid,
            kind,
            title,
            summary,
            CogoInputs.encode(inputs),
            result?.easting,
            result?.northing,
            result?.elevation,
        )
        // Called inside the launched coroutine with the id of the new history row.
        onDone(id)
    }

    fun openHistoryEntry(entry: CogoHistoryEntity) {
        _reopen.value = entry
    }

    // ---- Reopening from history -------------------------------------------------------

    /** A history entry the user asked to bring back into the inputs. One-shot: the screen
     *  consumes it and rebuilds its own fields from it. */
    private val _reopen = MutableStateFlow<CogoHistoryEntity?>(null)
    val reopen: StateFlow<CogoHistoryEntity?> = _reopen.asStateFlow()

    /**
     * The screen must call this after rebuilding its fields. StateFlow skips a value equal to the
     * current one, so opening the same entry again would not re-emit until this resets it to null.
     */
    fun consumeReopen() { _reopen.value = null }

    fun deleteHistory(id: Long) = guarded { repo.delete(id) }

    fun clearHistory() = guarded {
        val pid = projectId.value ?: return@guarded
        repo.clear(pid)
    }

    /** A default name for a saved point in the active project. */
    suspend fun suggestPointName(): String {
        // This fallback is used while no project is active.
        val pid = projectId.value ?: return "PT-CALC-001"
        return repo.suggestPointName(pid)
    }

    // ---- "Save as point" --------------------------------------------------------------

    fun dismissSaveMessage() { _save.value = CogoSaveUi.Idle }

    /**
     * Save a computed COGO point as a real project point. Every failure is surfaced as
     * [CogoSaveUi.Failed].
     *
     * @param historyId the history row this point came from, so it can be flagged as saved.
     */
    fun saveAsPoint(
        point: CogoPoint,
        name: String,
        description: String,
        historyId: Long? = null,
        alsoStakeout: Boolean = false,
        // An explicit elevation wins; otherwise the computed one carries if it is finite.
        elevationOverride: Double? = null,
        onSaved: (com.lanmevan.app.data.db.SurveyPointEntity) -> Unit = {},
    ) {
        // A second tap while a save is still running is dropped, not queued, so one tap cannot add
        // the same point twice.
        if (saveJob?.isActive == true) return
        // These are read once, before launching, so the save uses the project, system and
        // transformer current at the tap even if they change while it runs.
        val project = activeProject.value
        val system = activeSystem.value
        val tx = transformer.value
        // Fails immediately, without launching a job, when any of the three is still null.
        if (project == null || system == null || tx == null) {
            _save.value = CogoSaveUi.Failed("Open a project with a coordinate system first")
            return
        }
        // A non-finite point is rejected before any transform or database write.
        if (!point.isFinite) {
            _save.value = CogoSaveUi.Failed("The calculated coordinate is not valid")
            return
        }

        saveJob = scope.launch {
            try {
                // The COGO result is a projected coordinate, not a field observation: its
                // lat/lon is derived here by the inverse transform, and it is marked with
                // source "COGO" and field code "COMPUTED". A calculated point with no
                // elevation is horizontal only; the stored elevation is 0, and the quality
                // notes say the elevation was not calculated.
                val elevation = elevationOverride ?: point.elevation?.takeIf { it.isFinite() }
                val horizontalOnly = elevation == null
                // Example: an override of 12.5 wins over a computed 10.0. With no override and a
                // NaN elevation, the point is horizontal only and 0.0 is passed to the inverse and
                // stored.
                val height = elevation ?: 0.0
                val geodetic = withContext(Dispatchers.Default) {
                    // If the inverse throws, nothing is saved and the save is reported as failed.
                    tx.inverse(point.easting, point.northing, height)
                }
                // The row is built with the name handed to this lambda, not with [name] directly.
                val saved = points.addNamed(project.id, name) { unique ->
                    SurveyPointEntity(
                        0L,
                        project.id,
                        unique,
                        System.currentTimeMillis(),
                        project.operator,
                        COGO_SOLUTION,
                        0,
                        null,
                        null,
                        null,
                        null,
                        geodetic.latDeg,
                        geodetic.lonDeg,
                        geodetic.h,
                        point.easting,
                        point.northing,
                        height,
                        system.id,
                        system.version,
                        COGO_QC,
                        if (horizontalOnly)
                            "Calculated with COGO; not an observed position. Horizontal only: the elevation was not calculated and is stored as 0.000."
                        else
                            "Calculated with COGO; not an observed position",
                        description,
                        0,
                        null,
                        0.0,
                        null,
                    )
                }
                // This runs only after the point row exists. If it throws, the catch below reports
                // Failed even though the point was added.
                historyId?.let { repo.markSaved(it, saved.id) }
                _save.value = CogoSaveUi.Saved(saved, alsoStakeout)
                onSaved(saved)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling [scope] stops the job instead of
                // being reported by the generic catch as a failed save.
                throw e
            } catch (e: RepositoryException) {
                // Repository messages reach the user as they are. Anything else is logged and
                // replaced by generic text.
                _save.value = CogoSaveUi.Failed(e.message ?: "Could not save the point")
            } catch (e: Exception) {
                Log.e("LanmeVan-Cogo", "Saving a COGO point failed", e)
                _save.value = CogoSaveUi.Failed("Could not save the point")
            }
        }
    }

    private var saveJob: Job? = null

    /**
     * Run a short preference/history operation, routing any failure to [onMessage].
     */
    private fun guarded(action: suspend () -> Unit): Job =
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                // This is rethrown for the same reason as in saveAsPoint: cancellation must not
                // turn into an [onMessage] call.
                throw e
            } catch (e: RepositoryException) {
                onMessage(e.message ?: "That could not be done")
            } catch (e: Exception) {
                Log.e("LanmeVan-Cogo", "COGO operation failed", e)
                onMessage("Something went wrong")
            }
        }

    companion object {
        /** Source / field_code for points computed by COGO rather than observed. */
        const val COGO_SOLUTION = "COGO"
        const val COGO_QC = "COMPUTED"
    }
}
