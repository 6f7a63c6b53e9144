package com.lanmevan.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log

import com.lanmevan.app.data.db.CadRecentEntity
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.data.repo.PointRepository
import com.lanmevan.app.data.repo.RepositoryException
import com.lanmevan.app.domain.cad.CadDrawing
import com.lanmevan.app.domain.cad.CadEntity
import com.lanmevan.app.domain.cad.CadGeoreference
import com.lanmevan.app.domain.cad.CadHit
import com.lanmevan.app.domain.cad.CadHitTester
import com.lanmevan.app.domain.cad.CadOpenResult
import com.lanmevan.app.domain.cad.CadPoint
import com.lanmevan.app.domain.cad.CadUnits
import com.lanmevan.app.domain.cad.DxfReader
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.CoordinateTransformer

import java.io.FilterInputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

/**
 * Holds the state of the open CAD drawing and every action on it.
 *
 * Cancellation is real. Opening a second drawing before the first finishes parsing
 * cancels the first load, and the input stream checks for cancellation as it is read,
 * so the old work actually stops instead of overwriting the new file.
 */
class CadSession(
    private val application: Application,
    private val scope: CoroutineScope,
    private val db: SurveyDatabase,
    private val points: PointRepository,
    private val activeProject: StateFlow<ProjectEntity?>,
    private val activeSystem: StateFlow<CoordinateSystemDef?>,
    private val transformer: StateFlow<CoordinateTransformer?>,
    private val onMessage: (String) -> Unit,
) {

    private val dao = db.cad()

    // -- The open drawing -----------------------------------------------------------------

    private val _state = MutableStateFlow<CadState>(CadState.Empty)
    val state: StateFlow<CadState> = _state.asStateFlow()

    /** The reopen list. */
    val recent: StateFlow<List<CadRecentEntity>> = dao.observeRecent()
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // -- View state -----------------------------------------------------------------------

    private val _hiddenLayers = MutableStateFlow<Set<String>>(emptySet())
    val hiddenLayers: StateFlow<Set<String>> = _hiddenLayers.asStateFlow()

    private val _selection = MutableStateFlow<CadHit?>(null)
    val selection: StateFlow<CadHit?> = _selection.asStateFlow()

    private val _cursor = MutableStateFlow<CadPoint?>(null)
    val cursor: StateFlow<CadPoint?> = _cursor.asStateFlow()

    private val _units = MutableStateFlow(CadUnits.UNKNOWN)
    val units: StateFlow<CadUnits> = _units.asStateFlow()

    private val _georeference = MutableStateFlow<CadGeoreference>(CadGeoreference.Unknown)
    val georeference: StateFlow<CadGeoreference> = _georeference.asStateFlow()

    private val _followRover = MutableStateFlow(false)
    val followRover: StateFlow<Boolean> = _followRover.asStateFlow()

    private val _save = MutableStateFlow<CadPointSaveUi>(CadPointSaveUi.Idle)
    val save: StateFlow<CadPointSaveUi> = _save.asStateFlow()

    /**
     * Ask the map to show a position: (label, project-grid position). Drawing points are
     * converted through the drawing's declared georeference before they get here.
     */
    private val _mapMarker = MutableStateFlow<Pair<String, CadPoint>?>(null)
    val mapMarker: StateFlow<Pair<String, CadPoint>?> = _mapMarker.asStateFlow()

    /**
     * Selected coordinate handed to COGO. Emitted on explicit user action only; it is a
     * project-grid coordinate, not a reference to the drawing. Null when nothing is pending.
     */
    private val _toCogo = MutableStateFlow<CadPoint?>(null)
    val toCogo: StateFlow<CadPoint?> = _toCogo.asStateFlow()

    // -- Lifecycle ------------------------------------------------------------------------

    private var loadJob: Job? = null

    init {
        // A georeference belongs to the project and coordinate system it was declared
        // against. When either changes identity, the declaration, the selection and
        // follow-rover are reset. The first emission is only the baseline and touches nothing.
        scope.launch {
            // Null means no emission has been seen yet. The first value is recorded without
            // resetting anything.
            var seen: Triple<Long?, Long?, Int?>? = null
            combine(activeProject, activeSystem) { project, system ->
                Triple(project?.id, system?.id, system?.version)
            }.distinctUntilChanged().collect { id ->
                if (seen != null && seen != id) {
                    _georeference.value = CadGeoreference.Unknown
                    _selection.value = null
                    _followRover.value = false
                }
                seen = id
            }
        }
    }

    /**
     * Open a DXF the user chose. [takePersistablePermission] is false only on a recent-list
     * reopen, where no picker returned a grant to take.
     */
    fun open(uri: Uri, takePersistablePermission: Boolean = true) {
        val previous = loadJob
        previous?.cancel()
        val name = displayNameOf(uri)
        _state.value = CadState.Loading(name)
        // Old selection, layers, units and declaration are cleared at once, so nothing from the
        // previous drawing applies to the one loading.
        clearViewState()

        loadJob = scope.launch {
            // Let the cancelled load finish before this one starts.
            previous?.join()
            if (takePersistablePermission) {
                runCatching {
                    // This can throw when the URI carries no persistable grant. It is wrapped so
                    // the read is still attempted.
                    application.contentResolver.takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
                // A failure here is not fatal: the drawing still opens.
            }

            val result = withContext(Dispatchers.IO) {
                try {
                    // A provider that returns no stream is reported as a missing file, not as an
                    // exception.
                    application.contentResolver.openInputStream(uri)?.use { raw ->
                        // Cooperative cancellation through the stream: every read checks
                        // that the load is still wanted, so a cancelled load stops early.
                        val cancellable = kotlin.coroutines.coroutineContext.let { ctx ->
                            object : FilterInputStream(raw) {
                                // Every single-byte read checks cancellation first, so a long
                                // parse stops at the next byte it pulls.
                                override fun read(): Int { ctx.ensureActive(); return super.read() }
                                override fun read(b: ByteArray, off: Int, len: Int): Int {
                                    // The bulk read is checked the same way, so a cancelled load
                                    // stops at the next chunk.
                                    ctx.ensureActive(); return raw.read(b, off, len)
                                }
                            }
                        }
                        // A parser that finishes or swallows an error after cancellation still
                        // gets stopped here, so only a wanted drawing reaches the caller.
                        DxfReader.read(cancellable, name).also { kotlin.coroutines.coroutineContext.ensureActive() }
                    } ?: CadOpenResult.Failed("The file could not be opened. It may have been moved or deleted.")
                } catch (e: SecurityException) {
                    CadOpenResult.Failed(
                        "Fieldbook no longer has permission to read this file. Open it again from the file picker.",
                    )
                } catch (e: CancellationException) {
                    // A cancelled load must propagate its cancellation so the job ends without
                    // publishing a Failed state over the newer file.
                    throw e // Never swallowed: the old load must be able to stop.
                } catch (e: Exception) {
                    Log.e(TAG, "Reading $name failed", e)
                    CadOpenResult.Failed("Unable to open drawing. Reason: ${e.message ?: "the file could not be read"}.")
                }
            }
            // Checked again after the IO switch so a load cancelled while its read was finishing
            // never writes its result into the state.
            ensureActive()

            when (result) {
                is CadOpenResult.Failed -> {
                    _state.value = CadState.Failed(name, result.reason)
                }

                is CadOpenResult.Ok -> {
                    val drawing = result.drawing
                    // Index off the main thread. An enormous drawing must be able to fail
                    // here, recoverably, rather than take the app down.
                    val indexed = withContext(Dispatchers.Default) {
                        try {
                            // Reading index is done only to force it to be built on this
                            // dispatcher, where running out of memory can be caught.
                            drawing.index
                            true
                        } catch (e: OutOfMemoryError) {
                            false
                        }
                    }
                    if (!indexed) {
                        _state.value = CadState.Failed(
                            name, "The drawing is too large for this device to index.",
                        )
                        return@launch
                    }

                    // The per-file memory: if this drawing has been opened before, start from the
                    // units the user chose for it then. The file's own units win if it declares them.
                    val remembered = runCatching { dao.byUri(uri.toString()) }.getOrNull()
                    // The DAO lookup is a suspension point, so the load may have been cancelled
                    // during it.
                    coroutineContext.ensureActive()
                    val units = when {
                        // Units declared in the file take priority over any remembered override.
                        drawing.fileUnits != CadUnits.UNKNOWN -> drawing.fileUnits
                        remembered?.unitsOverride != null ->
                            runCatching { CadUnits.valueOf(remembered.unitsOverride!!) }
                                .getOrDefault(CadUnits.UNKNOWN)
                        else -> CadUnits.UNKNOWN
                    }
                    _units.value = units
                    // A stored PROJECT declaration is not restored on open. Each open starts
                    // undeclared, even when units are remembered.
                    _georeference.value = CadGeoreference.Unknown
                    // Honour the file's own off/frozen layer state on open; the drawer still
                    // lets the user switch anything back on deliberately.
                    _hiddenLayers.value = drawing.layers
                        .filter { it.offInFile || it.frozenInFile }
                        .map { it.name }
                        .toSet()
                    // The drawing is published before the recents write, so a slow or failing
                    // database never delays or blocks the open.
                    _state.value = CadState.Open(drawing, uri.toString())
                    remember(uri.toString(), name, drawing)
                }
            }
        }
    }

    fun close() {
        loadJob?.cancel()
        clearViewState()
        // loadJob is cancelled first. Its post-read checks then keep a late result from replacing
        // Empty.
        _state.value = CadState.Empty
    }

    /** The file refused to open. Back to a usable empty picker, not a dead end. */
    fun dismissFailure() {
        // Only a failure is dismissed. A late call never closes a drawing that has since opened.
        if (_state.value is CadState.Failed) _state.value = CadState.Empty
    }

    private fun clearViewState() {
        _selection.value = null
        _cursor.value = null
        _hiddenLayers.value = emptySet()
        _followRover.value = false
        _georeference.value = CadGeoreference.Unknown
        _units.value = CadUnits.UNKNOWN
        _save.value = CadPointSaveUi.Idle
        _mapMarker.value = null
        _toCogo.value = null
    }

    // -- Recents --------------------------------------------------------------------------

    /**
     * Record that [drawing] is currently open, keeping a unit decision the user already
     * made rather than overwriting it with the file's.
     */
    private suspend fun remember(uri: String, name: String, drawing: CadDrawing) {
        runCatching {
            val existing = dao.byUri(uri)
            dao.upsert(
                CadRecentEntity(
                    id = existing?.id ?: 0,
                    uri = uri,
                    displayName = name,
                    lastOpenedAt = System.currentTimeMillis(),
                    unitsOverride = existing?.unitsOverride,
                    georeference = existing?.georeference ?: "UNKNOWN",
                    entityCount = drawing.entities.size,
                    layerCount = drawing.layers.size,
                ),
            )
        }
        // If it cannot be remembered the drawing still opens.
    }

    fun forgetRecent(id: Long) = guarded { dao.delete(id) }
    fun clearRecent() = guarded { dao.clear() }

    // -- Layers ---------------------------------------------------------------------------

    fun setLayerVisible(layer: String, visible: Boolean) {
        val hidden = _hiddenLayers.value
        // Set arithmetic makes repeat calls harmless. Hiding an already hidden layer, or showing a
        // visible one, leaves the set as it was.
        _hiddenLayers.value = if (visible) hidden - layer else hidden + layer
        // Hiding a layer under the current selection has to clear it: a hit you can no
        // longer see must not still be reported and sent to COGO.
        if (!visible && _selection.value?.entity?.layer == layer) _selection.value = null
    }

    fun showAllLayers() {
        _hiddenLayers.value = emptySet()
    }

    fun hideAllLayersExcept(layer: String) {
        val drawing = (_state.value as? CadState.Open)?.drawing ?: return
        // Every other layer name in the drawing is hidden. A name not in the drawing leaves all
        // layers hidden.
        _hiddenLayers.value = drawing.layers.map { it.name }.filterNot { it == layer }.toSet()
    }

    fun isLayerVisible(layer: String): Boolean = layer !in _hiddenLayers.value

    // -- Selection ------------------------------------------------------------------------

    /**
     * Pick the nearest visible entity to a world coordinate. The tolerance is supplied in
     * world units already: the session has no business knowing what zoom is.
     */
    fun selectAt(worldX: Double, worldY: Double, toleranceWorld: Double) {
        val drawing = (_state.value as? CadState.Open)?.drawing ?: return
        _cursor.value = CadPoint(worldX, worldY)
        // Passing the visibility test means an entity on a hidden layer can never be selected.
        _selection.value = CadHitTester.hit(drawing, worldX, worldY, toleranceWorld, ::isLayerVisible)
    }

    fun clearSelection() {
        _selection.value = null
    }

    /** Select a specific entity; without a point, its bounds' centre is used. */
    fun select(entity: CadEntity, point: CadPoint? = null) {
        // Zero distance marks a selection made directly, not by a tap near the entity.
        val p = point ?: CadPoint(entity.bounds.centerX, entity.bounds.centerY)
        _cursor.value = p
        _selection.value = CadHit(entity, p.x, p.y, distance = 0.0)
    }

    // -- Units and georeference -----------------------------------------------------------

    fun setUnits(units: CadUnits) {
        _units.value = units
        // A project-grid declaration follows the new unit.
        val g = _georeference.value
        if (g is CadGeoreference.ProjectGrid) {
            // The declaration carries the unit, so it is rebuilt. Without this, the scale would
            // stay at the old unit.
            _georeference.value = CadGeoreference.ProjectGrid(units)
        }
        persistPreferences()
    }

    /**
     * The user explicitly declares this drawing to be on the active project's grid.
     * Refused when there is no coordinate system to declare against or no unit to scale by.
     */
    fun useProjectGrid(use: Boolean) {
        if (!use) {
            _georeference.value = CadGeoreference.Unknown
            persistPreferences()
            return
        }
        // Checks run in this order: coordinate system, then units. The user sees the first missing
        // prerequisite.
        if (activeSystem.value == null) {
            onMessage("The project has no coordinate system, so drawing coordinates cannot be used as survey positions")
            return
        }
        if (_units.value == CadUnits.UNKNOWN) {
            onMessage("Set the drawing units first: without them the scale would be a guess")
            return
        }
        _georeference.value = CadGeoreference.ProjectGrid(_units.value)
        persistPreferences()
    }

    private fun persistPreferences() = guarded {
        // The per-file memory that makes reopens less work.
        val uri = (_state.value as? CadState.Open)?.uri ?: return@guarded
        // Only a row already written by remember is updated. If that write failed, preferences for
        // this file are not stored.
        val existing = dao.byUri(uri) ?: return@guarded
        dao.upsert(
            existing.copy(
                unitsOverride = _units.value.takeIf { it != CadUnits.UNKNOWN }?.name,
                georeference = if (_georeference.value is CadGeoreference.ProjectGrid)
                    "PROJECT" else "UNKNOWN",
            ),
        )
    }

    /** Drawing point -> project coordinates, through the declared georeference. */
    fun toProject(p: CadPoint): Pair<Double, Double>? =
        _georeference.value.toProject(p.x, p.y)

    // -- Follow rover -----------------------------------------------------------------------

    fun setFollowRover(follow: Boolean) {
        _followRover.value = follow
    }

    /** Manual pan or zoom switches following off; it must never fight the finger. */
    fun onManualPan() {
        if (_followRover.value) _followRover.value = false
    }

    /**
     * The live rover position in drawing units, or null when the drawing has no usable
     * project-grid declaration.
     */
    fun roverInDrawing(projectE: Double?, projectN: Double?): CadPoint? {
        if (projectE == null || projectN == null) return null
        val g = _georeference.value as? CadGeoreference.ProjectGrid ?: return null
        // The length of one drawing unit in metres.
        val scale = g.metresPerUnit
        // A missing, zero, negative or non-finite scale would give an infinite or NaN position, so
        // no rover is shown. With millimetres (0.001 m per unit), E 500000 m becomes 500000000
        // drawing units.
        if (scale == null || scale <= 0.0 || scale.isInfinite() || scale.isNaN()) return null
        return CadPoint(projectE / scale, projectN / scale)
    }

    // -- Writing points ------------------------------------------------------------------------

    fun dismissSaveMessage() {
        _save.value = CadPointSaveUi.Idle
    }

    /**
     * Send a drawn coordinate to COGO with those coordinates prefilled. Emits a
     * project-grid position only. Refused when the drawing has no declared position
     * rather than handing over a raw drawing unit as a coordinate.
     */
    fun sendToCogo(point: CadPoint) {
        // Only a converted project coordinate leaves this session. A null result means the drawing
        // has no declaration.
        val p = toProject(point)
        if (p == null) {
            onMessage("Set the drawing coordinate system before using a CAD coordinate in COGO")
            return
        }
        _toCogo.value = CadPoint(p.first, p.second)
    }

    /** Clear the pending hand-off once COGO has taken it. */
    fun consumeCogoHandover() {
        _toCogo.value = null
    }

    /**
     * Show a drawn coordinate on the map. The point is converted through the drawing's
     * declared georeference. Refused when this drawing has no declared position, rather
     * than drawing a marker at an invented place.
     */
    fun showOnMap(label: String, point: CadPoint): Boolean {
        val p = toProject(point)
        if (p == null) {
            onMessage("Set the drawing coordinate system before showing a CAD coordinate on the map")
            return false
        }
        _mapMarker.value = label to CadPoint(p.first, p.second)
        return true
    }

    /**
     * Show an already-converted project-grid position on the map, under a label. It does
     * not pass through the CAD georeference.
     */
    fun showProjectPointOnMap(label: String, easting: Double, northing: Double) {
        // This is already a project-grid position, so it bypasses toProject.
        _mapMarker.value = label to CadPoint(easting, northing)
    }

    /** Forget any requested marker. */
    fun clearMapMarker() {
        _mapMarker.value = null
    }

    /**
     * CAD001, CAD002, ... in the active project: the first name not already taken,
     * compared case-insensitively against the project's point names.
     */
    suspend fun suggestPointName(): String {
        val project = activeProject.value ?: return "CAD001"
        val taken = runCatching { db.points().names(project.id) }
            .getOrDefault(emptyList())
            .map { it.lowercase() }
            .toSet()
        // For example, 7 formats as CAD007 and 1000 as CAD1000. A failed lookup yields an empty
        // set, so CAD001 is suggested. If all 9999 are taken, the current time makes the name.
        for (i in 1..9999) {
            val candidate = "CAD%03d".format(i)
            if (candidate.lowercase() !in taken) return candidate
        }
        return "CAD" + System.currentTimeMillis()
    }

    /**
     * Write a drawn coordinate into the project as a survey point.
     *
     * The coordinate is horizontal only: the elevation is stored as 0.000 and the point is
     * marked as imported from CAD. Lat/lon/h are derived from the easting/northing through
     * the active transformer; if it cannot invert them they are stored as 0.
     *
     * Refuses, with a reason, when there is no project, no coordinate system, no
     * transformer, an undeclared georeference, or a non-finite coordinate.
     */
    fun createSurveyPoint(
        drawingPoint: CadPoint,
        name: String,
        description: String,
        code: String,
        thenStakeout: Boolean = false,
    ) {
        val project = activeProject.value
        val system = activeSystem.value
        val sd = transformer.value
        val world = toProject(drawingPoint)
        // A missing project, system or transformer is reported before an undeclared drawing.
        if (project == null || system == null || sd == null) {
            _save.value = CadPointSaveUi.Failed("Open a project with a coordinate system first")
            return
        }
        if (world == null) {
            _save.value = CadPointSaveUi.Failed(
                "The drawing coordinate system is unknown, so this coordinate cannot be stored as a survey position.",
            )
            return
        }
        val (e, n) = world
        // A NaN or infinite easting or northing is rejected before anything is written.
        if (e.isInfinite() || e.isNaN() || n.isInfinite() || n.isNaN()) {
            _save.value = CadPointSaveUi.Failed("That coordinate is not valid")
            return
        }

        scope.launch {
            try {
                // Off the main thread: the inverse projection iterates.
                // If the inverse throws, nothing is saved and the save is reported as failed.
                val geo = withContext(Dispatchers.Default) { sd.inverse(e, n, 0.0) }
                // The entity is built from the name the repository resolves, which is not
                // necessarily the one passed in.
                val entity = points.addNamed(project.id, name) { resolved ->
                    SurveyPointEntity(
                        projectId = project.id,
                        name = resolved,
                        timestamp = System.currentTimeMillis(),
                        operator = project.operator,
                        solution = CAD_SOLUTION,
                        satellites = 0,
                        hdop = null,
                        vdop = null,
                        correctionAgeSec = null,
                        referenceStationId = null,
                        rawLatitude = geo.latDeg,
                        rawLongitude = geo.lonDeg,
                        rawEllipsoidalHeight = geo.h,
                        projectX = e,
                        projectY = n,
                        // Deliberate: no trustworthy elevation comes from a drawing.
                        projectElevation = 0.0,
                        coordinateSystemId = system.id,
                        coordinateSystemVersion = system.version,
                        qcResult = CAD_QC,
                        qcMessage =
                            "Imported from a CAD drawing; not an observed position. " +
                                "Horizontal only: the elevation is stored as 0.000.",
                        notes = listOfNotNull(
                            description.takeIf { it.isNotBlank() },
                            code.takeIf { it.isNotBlank() }?.let { "Code: $it" },
                        ).joinToString(" - "),
                    )
                }
                // thenStakeout rides on the result so the UI can go on to stakeout after a
                // successful save.
                _save.value = CadPointSaveUi.Saved(entity, thenStakeout)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: RepositoryException) {
                // Repository failures carry user-facing messages. Anything else is logged and
                // given a generic text.
                _save.value = CadPointSaveUi.Failed(e.message ?: "Could not save the point")
            } catch (e: Exception) {
                Log.e(TAG, "Saving a CAD point failed", e)
                _save.value = CadPointSaveUi.Failed("Could not save the point")
            }
        }
    }

    // -- Helpers ----------------------------------------------------------------------------

    private fun displayNameOf(uri: Uri): String =
        runCatching {
            application.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    // getColumnIndex returns -1 when the column is absent. A blank name counts as
                    // missing.
                    c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        .takeIf { it >= 0 }?.let(c::getString)?.takeIf { it.isNotBlank() }
                } else null
            }
        }.getOrNull()
            // Without a provider name, fall back to the last path segment.
            ?: uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast('\\')
                ?.takeIf { it.isNotBlank() }
            ?: "drawing.dxf"

    /** Database work reports its failures to the user instead of crashing. */
    private fun guarded(block: suspend () -> Unit) = scope.launch {
        // Each guarded block runs in its own coroutine, so callers return immediately and failures
        // surface through onMessage.
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the scope can still stop this work.
            throw cancelled
        } catch (e: RepositoryException) {
            onMessage(e.message ?: "That could not be done")
        } catch (e: Exception) {
            Log.e(TAG, "CAD operation failed", e)
            onMessage("Something went wrong")
        }
    }

    companion object {
        private const val TAG = "LanmeVan-Cad"

        /** Solution type for a point written from a CAD drawing. */
        const val CAD_SOLUTION = "CAD"

        /** Quality code for a CAD point: horizontal only, no trustworthy elevation. */
        const val CAD_QC = "IMPORTED"
    }
}
