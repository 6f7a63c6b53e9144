/*
 * Holds the workspace state the screens read: repositories over one database, flows that follow
 * the active project id, the live position and survey pipelines fed by the engine, and the capture
 * state machine. Most project state hangs off activeProjectId; openProject, closeProject and the
 * startup restore change it, and each byId body then re-runs for the new id, cancelling the one
 * for the old id. A capture runs startCapture, then ObservationSampler, QcEvaluator and
 * CaptureGating, and either calls store at once or holds a PendingCapture until
 * confirmCaptureStrong or cancelCapture. Writes from the UI go through launchGuarded.
 */
package com.lanmevan.app

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.chc.BatteryStatus
import com.lanmevan.app.cloud.CloudServices
import com.lanmevan.app.cloud.CloudUser
import com.lanmevan.app.cloud.CorsProfileSync
import com.lanmevan.app.data.db.AppSettingsEntity
import com.lanmevan.app.data.db.CorsProfileEntity
import com.lanmevan.app.data.db.PointCheckEntity
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.data.db.ProjectSummary
import com.lanmevan.app.data.db.SurveyDatabase
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.data.export.PointCsv
import com.lanmevan.app.data.repo.CogoRepository
import com.lanmevan.app.data.repo.CoordinateSystemRepository
import com.lanmevan.app.data.repo.CorsLedger
import com.lanmevan.app.data.repo.CorsRepository
import com.lanmevan.app.data.repo.KeystoreSecretStore
import com.lanmevan.app.data.repo.PointCheckRepository
import com.lanmevan.app.data.repo.PointRepository
import com.lanmevan.app.data.repo.ProjectRepository
import com.lanmevan.app.data.repo.RepositoryException
import com.lanmevan.app.data.repo.SettingsRepository
import com.lanmevan.app.data.repo.StakeoutRepository
import com.lanmevan.app.debug.ReceiverCorrectionStatus
import com.lanmevan.app.debug.computeCorrectionStatus
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import com.lanmevan.app.domain.coordinates.ProjectedPosition
import com.lanmevan.app.domain.stakeout.ProximitySettings
import com.lanmevan.app.domain.survey.CaptureGate
import com.lanmevan.app.domain.survey.CaptureGating
import com.lanmevan.app.domain.survey.CheckTolerance
import com.lanmevan.app.domain.survey.InstrumentHeight
import com.lanmevan.app.domain.survey.InstrumentHeights
import com.lanmevan.app.domain.survey.Observation
import com.lanmevan.app.domain.survey.ObservationContinuity
import com.lanmevan.app.domain.survey.PointVerification
import com.lanmevan.app.domain.survey.QcEvaluator
import com.lanmevan.app.domain.survey.QcInput
import com.lanmevan.app.domain.survey.QcResult
import com.lanmevan.app.domain.survey.QcSettings
import com.lanmevan.app.domain.survey.ellipsoidalHeight
import com.lanmevan.app.nmea.FixQuality
import com.lanmevan.app.nmea.GgaFix
import com.lanmevan.app.nmea.PositionFreshness
import com.lanmevan.app.nmea.PrecisionRules
import com.lanmevan.app.ntrip.MountpointDiscovery
import com.lanmevan.app.ntrip.MountpointInfo
import com.lanmevan.app.ntrip.NtripLinkState
import com.lanmevan.app.ui.ImageryAlignment
import com.lanmevan.app.voice.StakeoutAnnouncer
import com.lanmevan.app.voice.StakeoutVoiceInputs
import com.lanmevan.app.voice.VoiceAnnouncer
import com.lanmevan.app.voice.VoiceFeedback
import com.lanmevan.app.voice.VoiceInputs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag used by every Log call in this file.
 */
private const val TAG = "LanmeVan-Workspace"

/**
 * The app's central state: the active project and its coordinate system, the project's points,
 * checks and settings, the survey capture flow, the CAD/COGO/stakeout sessions and the cloud and
 * CORS profile wiring. The GNSS link itself lives in [engine].
 *
 * Repositories are declared before the flows that read them, and the flows before the sessions:
 * eager flows start collecting while the object is still being built.
 */
class WorkspaceViewModel(
    application: Application,
    val engine: SurveyViewModel,
) : AndroidViewModel(application) {

    // -- Repositories -------------------------------------------------------------------------

    val db: SurveyDatabase = SurveyDatabase.get(application)
    /**
     * Every repository below shares the single database instance returned by SurveyDatabase.get.
     */
    val projectsRepo = ProjectRepository(db)
    val pointsRepo = PointRepository(db)
    val checksRepo = PointCheckRepository(db)
    val settingsRepo = SettingsRepository(db)
    val systems = CoordinateSystemRepository(db)
    private val stakeoutRepo = StakeoutRepository(db)

    // -- Cloud ----------------------------------------------------------------------------------

    /** Cloud backup wiring; its own init restarts project sync on every sign-in. */
    val cloud = CloudServices(application, viewModelScope, db)
    /**
     * Needs cloud.auth, so it must be declared after cloud; the ledger is a JSON file under cloud/
     * in the app's files directory.
     */
    val corsRepo = CorsRepository(
        db,
        KeystoreSecretStore(),
        ledger = CorsLedger(File(application.filesDir, "cloud/cors-ledger.json")),
        auth = cloud.auth,
    )
    /**
     * Started in init with corsSync.start(viewModelScope); nothing syncs before that.
     */
    val corsSync = CorsProfileSync(cloud.auth, corsRepo)
    /**
     * An inner class, so it reads this instance's corsRepo when fetching a source table.
     */
    val corsManager = CorsManager()

    /** The signed-in cloud account, or null. */
    val corsAccount: StateFlow<CloudUser?> = cloud.auth.user

    // -- Messages -------------------------------------------------------------------------------

    /** One-shot user messages (toasts). */
    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /**
     * init collects this flow for the view model's life, so there is always a subscriber; with
     * extraBufferCapacity 16, tryEmit returns false and drops the message only while 16 are still
     * unconsumed.
     */
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** The latest message, kept until [clearMessage]; screens show it as a status line. */
    private val _message = MutableStateFlow<String?>(null)
    /**
     * Set by postMessage and by the init collector of _messages; only clearMessage sets it back to
     * null.
     */
    val message: StateFlow<String?> = _message.asStateFlow()

    // -- Active project -------------------------------------------------------------------------

    private val activeProjectId = MutableStateFlow<Long?>(null)

    /**
     * Eager, so store, startCapture and the sessions can read .value without any screen
     * subscribed; byId cancels the previous id's observation when the id changes.
     */
    val activeProject: StateFlow<ProjectEntity?> = activeProjectId
        .byId<ProjectEntity?>(ProjectObservation(this)::invoke)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * distinctUntilChanged keeps a project edit that leaves its coordinate system id unchanged
     * from restarting the system observation.
     */
    val activeSystem: StateFlow<CoordinateSystemDef?> = ProjectCoordinateSystemIds(activeProject)
        .distinctUntilChanged()
        .byId<CoordinateSystemDef?>(SystemObservation(this)::invoke)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Eager for the same reason as activeProject: startCapture and store read transformer.value
     * directly and treat null as no coordinate system.
     */
    val transformer: StateFlow<CoordinateTransformer?> = CoordinateTransformers(activeSystem)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * WhileSubscribed(5_000) keeps the query alive for 5 s after the last screen leaves, so a
     * quick configuration change does not restart it.
     */
    val projectSummaries: StateFlow<List<ProjectSummary>> = projectsRepo.observeSummaries(false)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val archivedProjects: StateFlow<List<ProjectSummary>> = projectsRepo.observeSummaries(true)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * A separate summaries query from projectSummaries, reduced to the project entities.
     */
    val projects: StateFlow<List<ProjectEntity>> = projectsRepo.observeSummaries(false)
        .map { list -> list.map { it.project } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val coordinateSystems: StateFlow<List<CoordinateSystemDef>> = systems.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Follows activeProjectId eagerly like activeProject; until the first emission for an id, the
     * list reads empty.
     */
    val points: StateFlow<List<SurveyPointEntity>> = activeProjectId
        .byId<List<SurveyPointEntity>>(FlatMapPoints(this)::invoke)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val checks: StateFlow<List<PointCheckEntity>> = activeProjectId
        .byId<List<PointCheckEntity>>(FlatMapChecks(this)::invoke)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Eager because startCapture reads qc.value when an observation starts; QcSettings() is the
     * value before the first emission.
     */
    val qc: StateFlow<QcSettings> = activeProjectId
        .byId<QcSettings>(FlatMapQcSettings(this)::invoke)
        .stateIn(viewModelScope, SharingStarted.Eagerly, QcSettings())

    /**
     * Read by store in Verify mode; also copied into each check so its tolerances stay recorded
     * with the verdict.
     */
    val checkTolerance: StateFlow<CheckTolerance> = activeProjectId
        .byId<CheckTolerance>(FlatMapCheckTolerance(this)::invoke)
        .stateIn(viewModelScope, SharingStarted.Eagerly, CheckTolerance())

    /**
     * Eager because the voice loop in init reads appSettings.value.voiceEnabled on every tick, and
     * the COGO session receives this flow.
     */
    val appSettings: StateFlow<AppSettingsEntity> = settingsRepo.observeApp()
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettingsEntity())

    /** Global default instrument height with the active project's override applied. */
    val instrumentHeight: StateFlow<InstrumentHeight> = combine(
        DefaultInstrumentHeights(settingsRepo.observeApp()),
        activeProjectId.byId<Double?>(FlatMapProjectInstrumentHeight(this)::invoke),
    ) { global, project -> InstrumentHeightResolver()(global, project) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, InstrumentHeights.resolve(0.0, null))

    /**
     * ProximitySettingsFlow turns unparsable stored thresholds into the defaults;
     * ProximitySettings() holds only until the first settings row arrives.
     */
    val proximitySettings: StateFlow<ProximitySettings> = ProximitySettingsFlow(settingsRepo.observeApp())
        .stateIn(viewModelScope, SharingStarted.Eagerly, ProximitySettings())

    /**
     * Like the summaries, kept alive for 5 s after the last subscriber; the auto-connect loop in
     * init observes the repository separately.
     */
    val corsProfiles: StateFlow<List<CorsProfileEntity>> = corsRepo.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Lazy, so the preferences file opens only on the first alignment read or write; keys are the
     * project id followed by .dE, .dN and .readings.
     */
    private val alignmentPrefs by lazy {
        application.getSharedPreferences("imagery_alignment", Context.MODE_PRIVATE)
    }

    /**
     * Starts at NONE; init collects activeProjectId into an ImageryAlignmentCollector, and
     * setImageryAlignment and loadImageryAlignment write here.
     */
    private val _imageryAlignment = MutableStateFlow(ImageryAlignment.NONE)
    val imageryAlignment: StateFlow<ImageryAlignment> = _imageryAlignment.asStateFlow()

    // -- Receiver -------------------------------------------------------------------------------

    val receiverLink: StateFlow<ConnectionState> = engine.bluetoothState
    val receiverBattery: StateFlow<BatteryStatus> = engine.receiverBattery
    /**
     * The initial value reads the engine's current state, so it is correct before the first
     * collected emission.
     */
    val receiverConnected: StateFlow<Boolean> = IsConnectedFlow(engine.bluetoothState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, engine.bluetoothState.value is ConnectionState.Connected)
    /**
     * Reads false until the first LinkStats value arrives.
     */
    val receiverReconnectStopped: StateFlow<Boolean> = ReconnectStoppedFlow(engine.linkStats)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val lastKnownFixAt: StateFlow<Long?> = engine.lastKnownFixAt

    /** Wall clock, ticking twice a second while someone watches; fix times use the same clock. */
    private val now: StateFlow<Long> = flow {
        // Runs until sharing stops it; the voice combine in init subscribes for the view model's
        // whole life, so this tick keeps running in practice.
        while (true) {
            emit(System.currentTimeMillis())
            delay(500)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), System.currentTimeMillis())

    /** The latest fix, projected into the active coordinate system (antenna position). */
    val livePosition: StateFlow<LivePosition?> =
        combine(engine.latestFix, engine.lastFixAt, transformer, engine.latestDop) { fix, at, tx, dop ->
            if (fix == null || at == null) {
                // No position until the engine has both a fix and its time.
                null
            } else {
                // DOP counts only when it is not stale against the fix it is shown with.
                val freshDop = dop?.takeIf { PrecisionRules.fresh(it.at, maxOf(at, it.at)) }
                // project() returns null when the fix lacks latitude or longitude, when there is
                // no transformer, or when the transform throws, so a LivePosition can carry a fix
                // with no projection.
                LivePosition(fix, at, project(tx, fix), freshDop?.vdop, freshDop?.pdop)
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Recomputed whenever any of the five inputs changes, including each 500 ms tick of now, so
     * freshness ages even while the receiver is silent. The pairer and builder are created per
     * emission; neither keeps state between calls.
     */
    val surveyLive: StateFlow<SurveyLive> = combine(
        livePosition,
        qc,
        now,
        engine.latestDop,
        combine(engine.latestGst, engine.binaryPrecision) { gst, precision -> SamplePrecisionPairer().pair(gst, precision) },
    ) { position, settings, clock, dop, pair ->
        SurveyLiveBuilder().build(position, settings, clock, dop, pair)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        SurveyLive(null, PositionFreshness.NO_DATA, null, null, null),
    )

    // -- Sessions -------------------------------------------------------------------------------

    private val onSessionMessage: (String) -> Unit = { _messages.tryEmit(it) }

    /**
     * Each session reports through onSessionMessage, which emits to _messages and so also reaches
     * the sticky status line.
     */
    val cad = CadSession(
        application, viewModelScope, db, pointsRepo, activeProject, activeSystem, transformer, onSessionMessage,
    )

    val cogo = CogoSession(
        viewModelScope,
        CogoRepository(db),
        pointsRepo,
        activeProject,
        activeSystem,
        transformer,
        appSettings,
        { transform -> settingsRepo.updateApp(transform) },
        onSessionMessage,
    )

    /**
     * Receives livePosition and now, so stakeout updates on each position and on each clock tick.
     */
    val stakeout = StakeoutSession(
        viewModelScope, stakeoutRepo, activeProject, activeSystem, livePosition, now, onSessionMessage,
    )

    // -- Voice ----------------------------------------------------------------------------------

    /** Spoken RTK and stakeout cues; the speech engine is shut down in [onCleared]. */
    private val voice = VoiceFeedback(application)
    /**
     * Both announcers speak through the one VoiceFeedback that onCleared shuts down.
     */
    private val rtkVoice = VoiceAnnouncer(voice::speak)
    private val stakeoutVoice = StakeoutAnnouncer(speak = voice::speak)

    // -- Capture --------------------------------------------------------------------------------

    internal val _capture = MutableStateFlow<CaptureUi>(CaptureUi.Idle)
    val capture: StateFlow<CaptureUi> = _capture.asStateFlow()

    /** Set by the sampler when the position stream broke during an observation. */
    internal var observationLostSignal = false

    /**
     * The running observation or confirmed store; startCapture refuses to start while it is
     * active, and cancelObservation cancels it.
     */
    private var captureJob: Job? = null
    /**
     * Set only when CaptureGating asks for confirmation; confirmCaptureStrong consumes it, and
     * cancelCapture, cancelObservation and each new startCapture clear it.
     */
    private var pendingCapture: PendingCapture? = null

    /**
     * Decides what store does with an accepted observation: add a new point, replace a stored
     * point's measurement, or record a check against it.
     */
    private sealed interface CaptureMode {
        data object New : CaptureMode
        data class Reobserve(val pointId: Long) : CaptureMode
        data class Verify(val pointId: Long) : CaptureMode
    }

    /**
     * Keeps the QC result computed at observation time, so a confirmation stores exactly what the
     * user was warned about, without evaluating again.
     */
    private class PendingCapture(val mode: CaptureMode, val observation: Observation, val qc: QcResult)

    /**
     * Runs after every property declared above it is initialised, so these collectors can read the
     * eager flows and the sessions.
     */
    init {
        // Messages also land in the sticky status line.
        viewModelScope.launch { _messages.collect(MessageCollector(this@WorkspaceViewModel)) }
        // A sign-out or account switch releases a CORS profile bound to the previous account.
        viewModelScope.launch { cloud.auth.user.collect(UserCollector(this@WorkspaceViewModel)) }
        // Each project keeps its own imagery alignment.
        viewModelScope.launch { activeProjectId.collect(ImageryAlignmentCollector(this@WorkspaceViewModel)) }
        /**
         * Starting CORS profile sync here ties its lifetime to viewModelScope.
         */
        corsSync.start(viewModelScope)
        // The voice cues follow the live survey and stakeout state on every clock tick, muted by
        // the stored voiceEnabled.
        viewModelScope.launch {
            // The now input makes this fire on every tick even when survey and stakeout are
            // unchanged; collect {} only drives the announcer side effects.
            combine(surveyLive, stakeout.live, now) { survey, live, at ->
                val enabled = appSettings.value.voiceEnabled
                // ntripState, ntripDebugInfo and receiverConnected are sampled with .value, so
                // their changes reach the announcer only on the next emission of the combine.
                rtkVoice.onInputs(
                    VoiceInputs(
                        ntripLoggedIn = engine.ntripState.value is NtripLinkState.LoggedIn,
                        // Without a fix only the caster's RTCM freshness decides.
                        rtcmReceiving = computeCorrectionStatus(null, engine.ntripDebugInfo.value, at) ==
                            ReceiverCorrectionStatus.RECEIVING,
                        solution = survey.solution,
                        receiverConnected = receiverConnected.value,
                    ),
                    at,
                    enabled,
                )
                // REACHED re-arms beyond 1.5 m, the announcer's own example.
                stakeoutVoice.onInputs(
                    StakeoutVoiceInputs(live.target?.id, live.delta?.horizontalM, live.reachedConfirmed, live.solution),
                    at,
                    enabled,
                    reachedClearM = 1.5,
                )
            }.collect {}
        }
        // The account's auto-connect profile (the most recently used one) is handed to the engine,
        // which connects NTRIP with it once the receiver is up, unless the user stopped CORS.
        viewModelScope.launch {
            // Re-runs on every profile list change. The newest autoConnect profile wins by
            // lastUsedAt, or createdAt if never used: A used at 100 and B never used but created
            // at 200 gives B. With no profile flagged, the list is skipped.
            corsRepo.observeAll().collect { profiles ->
                val auto = profiles.filter { it.autoConnect }.maxByOrNull { it.lastUsedAt ?: it.createdAt }
                    ?: return@collect
                // If toConnectable fails, the failure is only logged and useCorsProfile is not
                // called for this list.
                runCatching { corsRepo.toConnectable(auto) }
                    .onSuccess { engine.useCorsProfile(it, autoConnect = true, accountUid = corsAccount.value?.uid) }
                    .onFailure { Log.w(TAG, "Auto-connect profile unavailable", it) }
            }
        }
        // Reopen the project that was open last time.
        viewModelScope.launch {
            // Restores only when nothing was opened in the meantime and the stored project exists
            // and is not archived; a missing project gives null, which is not false, so it is
            // skipped.
            runCatching {
                val last = settingsRepo.app().lastProjectId
                if (last != null && activeProjectId.value == null && projectsRepo.get(last)?.archived == false) {
                    activeProjectId.value = last
                }
            }.onFailure { Log.w(TAG, "Could not restore the last project", it) }
        }
    }

    // -- Projects -------------------------------------------------------------------------------

    fun openProject(id: Long) {
        // The id is set synchronously before the guarded writes, so the project flows switch at
        // once even if markOpened or the settings update fails.
        activeProjectId.value = id
        launchGuarded {
            projectsRepo.markOpened(id)
            settingsRepo.updateApp { it.copy(lastProjectId = id) }
        }
    }

    /** Makes [project] the active project; [system] is the coordinate system the caller shows. */
    fun activate(project: ProjectEntity, system: CoordinateSystemDef) {
        // The shown system is only logged; the project keeps its own coordinate system.
        Log.d(TAG, "Activating project ${project.id} (shown system ${system.id})")
        openProject(project.id)
    }

    /**
     * Closes only when archiving the active project; unarchiving, or archiving another project,
     * leaves the selection as it is.
     */
    fun archiveProject(id: Long, archived: Boolean) = launchGuarded {
        projectsRepo.archive(id, archived)
        if (archived && activeProjectId.value == id) closeProject()
    }

    fun deleteProject(id: Long) = launchGuarded {
        // Closing first moves the id-driven flows off the project before its rows are deleted.
        if (activeProjectId.value == id) closeProject()
        projectsRepo.delete(id)
    }

    /**
     * Also clears lastProjectId, so the next start does not reopen this project.
     */
    private suspend fun closeProject() {
        activeProjectId.value = null
        settingsRepo.updateApp { it.copy(lastProjectId = null) }
    }

    /** Creates (null [id]) or edits a project; the saved project is opened when [open]. */
    fun saveProject(
        id: Long?,
        name: String,
        operator: String,
        coordinateSystemId: Long,
        prefix: String = "PT",
        open: Boolean = true,
        onDone: (Long) -> Unit = {},
    ) = launchGuarded {
        // For an edit, rename, setCoordinateSystem and setPrefix run in turn; if one throws, the
        // earlier writes remain and neither open nor onDone runs.
        val savedId = if (id == null) {
            projectsRepo.create(name, operator, coordinateSystemId, prefix)
        } else {
            projectsRepo.rename(id, name, operator)
            projectsRepo.setCoordinateSystem(id, coordinateSystemId)
            projectsRepo.setPrefix(id, prefix)
            id
        }
        // openProject sets the active id before onDone is called, so the callback already sees the
        // saved project as active.
        if (open) openProject(savedId)
        onDone(savedId)
    }

    /** The project's own file folder (exports, plans); the cloud sync uploads it. */
    fun projectFilesDir(projectId: Long): File = cloud.local.filesDir(projectId)

    // -- Coordinate systems ---------------------------------------------------------------------

    fun saveCoordinateSystem(def: CoordinateSystemDef, onDone: (Long) -> Unit = {}) =
        launchGuarded { SaveCoordinateSystemAction(onDone, this, def)() }

    /**
     * Coordinate system removal goes straight to the repository, with no check of which projects
     * use the system.
     */
    fun deleteCoordinateSystem(id: Long) = launchGuarded { systems.delete(id) }

    // -- Capture --------------------------------------------------------------------------------

    /** Observes and stores a new point. */
    fun pickPoint() = startCapture(CaptureMode.New)

    /** Observes again and replaces the stored measurement of [pointId]. */
    fun requestReobserve(pointId: Long) = startCapture(CaptureMode.Reobserve(pointId))

    /** Observes [pointId] again and records the comparison as a check; the point is unchanged. */
    fun requestVerify(pointId: Long) = startCapture(CaptureMode.Verify(pointId))

    /**
     * Whether the observation started at [generation] is still unbroken: connected, a valid
     * solution, a fix no older than 2.5 s, and the same receiver session.
     */
    fun observationCurrent(generation: Long): Boolean {
        // Every input is read straight from the engine at call time, not from the view model's
        // flows, so the answer does not depend on any flow having a subscriber.
        val fix = engine.latestFix.value
        return ObservationContinuity.current(
            connected = engine.bluetoothState.value is ConnectionState.Connected,
            validSolution = fix != null && fix.fixQuality != FixQuality.INVALID &&
                fix.latitude != null && fix.longitude != null,
            lastAt = engine.lastFixAt.value,
            now = System.currentTimeMillis(),
            generation = engine.observationGeneration,
            startedGeneration = generation,
        )
    }

    /**
     * A capture moves through Observing, then Blocked, Confirm, Saved, Verified or Failed, and
     * only dismissal or cancellation returns it to Idle.
     */
    private fun startCapture(mode: CaptureMode) {
        // One capture at a time; a dialog still showing must be dismissed first.
        if (captureJob?.isActive == true || _capture.value !is CaptureUi.Idle) return
        // A Failed result must be dismissed before the next try, because the Idle check above
        // rejects every other state.
        if (activeProject.value == null || transformer.value == null) {
            _capture.value = CaptureUi.Failed("Open a project with a coordinate system first")
            return
        }
        // Both are reset before launch, so a stale confirmation or lost-signal flag from an
        // earlier capture cannot leak into this one.
        pendingCapture = null
        observationLostSignal = false
        captureJob = viewModelScope.launch {
            capturing {
                val settings = qc.value
                // The target is minObservationSec in milliseconds with a floor of 1 s: 5 gives
                // 5000 ms, and 0 gives 1000 ms.
                _capture.value = CaptureUi.Observing(0L, settings.minObservationSec.coerceAtLeast(1) * 1000L, 0)
                // A null result means no usable observation; observationLostSignal, set by the
                // sampler, picks which of the two failure messages is shown.
                val observation = ObservationSampler(settings.minObservationSec, this@WorkspaceViewModel)()
                if (observation == null) {
                    _capture.value = CaptureUi.Failed(
                        if (observationLostSignal) {
                            "The position was lost during the observation. Nothing was saved."
                        } else {
                            "No position from the receiver. Nothing was saved."
                        },
                    )
                    return@capturing
                }
                // positionLive is true because the observation has just finished; min satellites,
                // max HDOP, max correction age and spread come from the whole observation.
                val result = QcEvaluator.evaluate(
                    QcInput(
                        observation.solution,
                        observation.minSatellites,
                        observation.maxHdop,
                        observation.maxCorrectionAgeSec,
                        positionLive = true,
                        spreadM = observation.spreadM,
                    ),
                    settings,
                )
                // Proceed stores at once, Blocked only shows the gate, and Confirm parks the
                // observation in pendingCapture until the user decides.
                when (val gate = CaptureGating.decide(result, observation.solution, settings)) {
                    CaptureGate.Proceed -> store(mode, observation, result)
                    is CaptureGate.Blocked -> _capture.value = CaptureUi.Blocked(gate)
                    is CaptureGate.Confirm -> {
                        pendingCapture = PendingCapture(mode, observation, result)
                        _capture.value = CaptureUi.Confirm(gate)
                    }
                }
            }
        }
    }

    /** Stops a running observation; nothing is saved. */
    fun cancelObservation() {
        // capturing rethrows CancellationException, so a cancelled job leaves no Failed state
        // behind; the state is set to Idle here instead.
        captureJob?.cancel()
        captureJob = null
        pendingCapture = null
        _capture.value = CaptureUi.Idle
    }

    /** Saves the observation waiting for confirmation, despite its QC warning or failure. */
    fun confirmCaptureStrong() {
        // Taking the pending capture and clearing it first means a second confirmation tap finds
        // nothing and returns.
        val pending = pendingCapture ?: return
        pendingCapture = null
        // Stored as captureJob, so cancelObservation can also stop this store.
        captureJob = viewModelScope.launch {
            capturing { store(pending.mode, pending.observation, pending.qc) }
        }
    }

    /** Drops the observation waiting for confirmation. */
    fun cancelCapture() {
        // The parked observation is discarded without saving anything.
        pendingCapture = null
        _capture.value = CaptureUi.Idle
    }

    fun dismissCaptureMessage() {
        // A running observation cannot be dismissed this way; it must be stopped with
        // cancelObservation.
        if (_capture.value !is CaptureUi.Observing) _capture.value = CaptureUi.Idle
    }

    /**
     * Maps capture failures to CaptureUi.Failed: repository errors show their own message, while
     * any other exception is logged and shown with a generic one.
     */
    private suspend fun capturing(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of becoming a Failed state.
            throw e
        } catch (e: RepositoryException) {
            _capture.value = CaptureUi.Failed(e.message ?: "Could not save the point")
        } catch (e: Exception) {
            Log.e(TAG, "Capture failed", e)
            _capture.value = CaptureUi.Failed("Could not save the point")
        }
    }

    private suspend fun store(mode: CaptureMode, observation: Observation, result: QcResult) {
        // Checked again at store time, because the project or system may change between
        // observation and a later confirmation; the failures surface through capturing as Failed.
        val project = activeProject.value ?: throw RepositoryException("Open a project first")
        val system = activeSystem.value ?: throw RepositoryException("Set a coordinate system first")
        val tx = transformer.value ?: throw RepositoryException("Set a coordinate system first")
        // The projection runs on the Default dispatcher, off the caller's thread.
        val projected = withContext(Dispatchers.Default) { ObservationProjector(tx, observation).project() }
        // The instrument height is read at store time, so a change made during the observation
        // applies. For example, an antenna elevation of 105.200 with a height of 1.800 stores
        // 103.400 per the rule below.
        val height = instrumentHeight.value.effectiveM
        // Points store the ground elevation: antenna elevation minus the instrument height.
        val ground = InstrumentHeights.groundElevation(projected.elevation, height)
        // Builds the point row for a given name; add receives the function itself and supplies the
        // name, while reobserve passes an empty name and the shown name comes from the returned
        // row.
        val measured = { name: String ->
            SurveyPointEntity(
                projectId = project.id,
                name = name,
                timestamp = observation.endedAt,
                operator = project.operator,
                solution = observation.solution.name,
                satellites = observation.minSatellites,
                hdop = observation.maxHdop,
                vdop = observation.vdop,
                correctionAgeSec = observation.maxCorrectionAgeSec,
                referenceStationId = observation.referenceStationId,
                rawLatitude = observation.latDeg,
                rawLongitude = observation.lonDeg,
                rawEllipsoidalHeight = observation.ellipsoidalHeightM,
                projectX = projected.easting,
                projectY = projected.northing,
                projectElevation = ground,
                coordinateSystemId = system.id,
                coordinateSystemVersion = system.version,
                qcResult = result.level.name,
                qcMessage = result.messages.joinToString("; "),
                epochCount = observation.epochCount,
                spreadM = observation.spreadM,
                observationSeconds = (observation.endedAt - observation.startedAt) / 1000.0,
                rawGga = observation.rawGga,
                instrumentHeightM = height,
            )
        }
        // Each branch ends in a Saved or Verified state; a missing point throws and becomes Failed
        // through capturing.
        when (mode) {
            CaptureMode.New -> {
                val saved = pointsRepo.add(project.id, measured)
                _capture.value = CaptureUi.Saved(saved.name, result, reobserved = false)
            }
            is CaptureMode.Reobserve -> {
                // A null result means the point was deleted since the capture started.
                val saved = pointsRepo.reobserve(mode.pointId, measured(""))
                    ?: throw RepositoryException("That point no longer exists")
                _capture.value = CaptureUi.Saved(saved.name, result, reobserved = true)
            }
            is CaptureMode.Verify -> {
                // Both sides of the comparison are ground elevations, the stored point's and the
                // new one after the instrument height is removed.
                val point = pointsRepo.get(mode.pointId) ?: throw RepositoryException("That point no longer exists")
                val tolerance = checkTolerance.value
                val comparison = PointVerification.compare(
                    point.projectX, point.projectY, point.projectElevation,
                    projected.easting, projected.northing, ground,
                    tolerance,
                )
                // The tolerances in use are written into the check, so its verdict stays
                // explainable after the project tolerance changes.
                val check = PointCheckEntity(
                    projectId = project.id,
                    pointId = point.id,
                    pointName = point.name,
                    timestamp = observation.endedAt,
                    operator = project.operator,
                    originalE = point.projectX,
                    originalN = point.projectY,
                    originalZ = point.projectElevation,
                    checkE = projected.easting,
                    checkN = projected.northing,
                    checkZ = ground,
                    deltaE = comparison.deltaE,
                    deltaN = comparison.deltaN,
                    deltaZ = comparison.deltaZ,
                    horizontalM = comparison.horizontalM,
                    horizontalTolM = tolerance.horizontalM,
                    verticalTolM = tolerance.verticalM,
                    verdict = comparison.verdict.name,
                    rawLatitude = observation.latDeg,
                    rawLongitude = observation.lonDeg,
                    rawEllipsoidalHeight = observation.ellipsoidalHeightM,
                    solution = observation.solution.name,
                    satellites = observation.minSatellites,
                    hdop = observation.maxHdop,
                    vdop = observation.vdop,
                    correctionAgeSec = observation.maxCorrectionAgeSec,
                    instrumentHeightM = height,
                    epochCount = observation.epochCount,
                    qcResult = result.level.name,
                )
                // The id from the insert is copied into the check the UI shows.
                val id = checksRepo.add(check)
                _capture.value = CaptureUi.Verified(check.copy(id = id), result)
            }
        }
    }

    /** Projects a fix; a fix without height keeps its E/N and gets a NaN elevation. */
    private fun project(tx: CoordinateTransformer?, fix: GgaFix): ProjectedPosition? {
        // Any missing coordinate or transformer gives null instead of a position.
        val lat = fix.latitude ?: return null
        val lon = fix.longitude ?: return null
        if (tx == null) return null
        val h = fix.ellipsoidalHeight()
        // A missing height is projected with 0.0 so easting and northing still compute, then the
        // elevation is replaced with NaN; a throwing transform yields null.
        return runCatching { tx.forward(lat, lon, h ?: 0.0) }.getOrNull()
            ?.let { if (h == null) it.copy(elevation = Double.NaN) else it }
    }

    // -- Points ---------------------------------------------------------------------------------

    fun updateNotes(id: Long, notes: String) = launchGuarded { pointsRepo.updateNotes(id, notes) }

    /**
     * Each of these point edits runs as a guarded launch and returns its Job.
     */
    fun renamePoints(renames: List<Pair<Long, String>>) = launchGuarded { pointsRepo.rename(renames) }

    fun duplicatePoint(id: Long, newName: String) = launchGuarded { pointsRepo.duplicate(id, newName) }

    fun deletePoint(id: Long) = launchGuarded { pointsRepo.delete(id) }

    fun deletePoints(ids: Collection<Long>) = launchGuarded { pointsRepo.deleteMany(ids) }

    /**
     * Writes the active project's points ([ids], or all when null) to a CSV file in the project
     * folder and returns it; null when there is nothing to export.
     */
    suspend fun exportCsv(ids: Set<Long>?): File? {
        val project = activeProject.value ?: return null
        // ids null keeps every point; an empty set selects none and so returns null.
        val selected = pointsRepo.all(project.id).filter { ids == null || it.id in ids }
        if (selected.isEmpty()) return null
        // An empty system name is used when no coordinate system is active.
        val text = PointCsv.export(project.name, activeSystem.value?.name.orEmpty(), selected)
        return withContext(Dispatchers.IO) {
            // Runs of characters outside letters, digits, dot, underscore and dash become one
            // underscore: "Site A/B" gives "Site_A_B", and "///" trims to empty and becomes
            // "points". The same name overwrites the previous export.
            val safe = project.name.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').ifEmpty { "points" }
            File(File(projectFilesDir(project.id), "exports").apply { mkdirs() }, "$safe.${PointCsv.fileExtension}")
                .apply { writeText(text) }
        }
    }

    fun copyPoint(text: String) {
        // The cast is as?, so a missing clipboard service skips the copy.
        val clipboard = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("Point", text))
        // This goes to the toast flow and, through the init collector, to the status line.
        _messages.tryEmit("Copied")
    }

    /** Adds the points as stakeout targets of the active project. */
    fun stakeoutPoints(ids: Collection<Long>, onDone: () -> Unit = {}) = launchGuarded {
        // Targets are added one at a time; if one add throws, the later ones are not added and
        // onDone is not called.
        val projectId = activeProject.value?.id ?: throw RepositoryException("Open a project first")
        ids.forEach { stakeoutRepo.addTargetFromPoint(projectId, it) }
        onDone()
    }

    fun showPointOnMap(point: SurveyPointEntity) {
        // Only the name and project coordinates are passed to the CAD session.
        cad.showProjectPointOnMap(point.name, point.projectX, point.projectY)
    }

    // -- Settings -------------------------------------------------------------------------------

    fun saveQc(q: QcSettings) = launchGuarded {
        // QC settings are saved per project, so an active project is required.
        settingsRepo.saveQc(activeProjectId.value ?: throw RepositoryException("Open a project first"), q)
    }

    fun saveCheckTolerance(t: CheckTolerance) = launchGuarded {
        settingsRepo.saveCheckTolerance(activeProjectId.value ?: throw RepositoryException("Open a project first"), t)
    }

    fun setDefaultInstrumentHeight(m: Double) = launchGuarded {
        // The default applies to every project without its own override, through the
        // instrumentHeight combine.
        settingsRepo.updateApp { it.copy(defaultInstrumentHeightM = m) }
    }

    /** Sets the active project's own instrument height; null makes it follow the default. */
    fun setProjectInstrumentHeight(m: Double?) = launchGuarded {
        // null is passed through to the repository as the follow-the-default case.
        settingsRepo.saveProjectInstrumentHeight(
            activeProjectId.value ?: throw RepositoryException("Open a project first"), m,
        )
    }

    fun setProximitySettings(p: ProximitySettings) = launchGuarded {
        // Thresholds are stored as formatted text, and ProximitySettingsCollector parses them back
        // when the settings row is read.
        settingsRepo.updateApp {
            it.copy(
                stakeoutBeepEnabled = p.enabled,
                stakeoutBeepThresholds = ProximitySettings.formatThresholds(p.thresholdsM),
            )
        }
    }

    /** Sets the active project's imagery display correction. */
    fun setImageryAlignment(a: ImageryAlignment) {
        // The value updates even with no project, but is persisted only under an active project
        // id.
        _imageryAlignment.value = a
        val id = activeProjectId.value ?: return
        // dE and dN are stored as Double.toString text, which parses back to the same double.
        alignmentPrefs.edit()
            .putString("$id.dE", a.dE.toString())
            .putString("$id.dN", a.dN.toString())
            .putInt("$id.readings", a.readings)
            .apply()
    }

    /** Loads the stored imagery alignment of project [projectId]; none for no project. */
    fun loadImageryAlignment(projectId: Long?) {
        // Missing keys read as 0.0 offsets and 0 readings.
        _imageryAlignment.value = if (projectId == null) {
            ImageryAlignment.NONE
        } else {
            ImageryAlignment(
                alignmentPrefs.getString("$projectId.dE", null)?.toDoubleOrNull() ?: 0.0,
                alignmentPrefs.getString("$projectId.dN", null)?.toDoubleOrNull() ?: 0.0,
                alignmentPrefs.getInt("$projectId.readings", 0),
            )
        }
    }

    // -- COGO -----------------------------------------------------------------------------------

    /** Rewrites a recorded COGO calculation after its inputs or chosen solution changed. */
    fun updateCogoCalculation(
        id: Long,
        title: String,
        resultSummary: String,
        inputParams: String,
        resultN: Double?,
        resultE: Double?,
    ) = launchGuarded {
        // A missing entry is ignored silently; nothing is reported.
        val dao = db.cogo()
        val entry = dao.get(id) ?: return@launchGuarded
        dao.update(
            entry.copy(title = title, summary = resultSummary, inputs = inputParams, resultN = resultN, resultE = resultE),
        )
    }

    // -- CORS -----------------------------------------------------------------------------------

    /** Connects NTRIP with the stored profile [profileId]. */
    fun connectCors(profileId: Long) = launchGuarded {
        // Steps run in order; if the connect throws, the profile is not marked used and
        // lastCorsProfileId is not updated.
        val profile = corsRepo.connectable(profileId) ?: throw RepositoryException("Profile unavailable for this account")
        engine.useCorsProfile(profile, autoConnect = false, accountUid = corsAccount.value?.uid)
        engine.connectCors()
        corsRepo.markUsed(profileId)
        settingsRepo.updateApp { it.copy(lastCorsProfileId = profileId) }
    }

    /**
     * Delegates straight to the engine with no guarded launch.
     */
    fun disconnectCors() = engine.disconnectCors()

    /** Connects with [profile], or drops the CORS link when null. */
    fun connectCorsProfile(profile: CorsProfileEntity?) {
        // A null profile disconnects; otherwise the profile is connected by its id.
        if (profile == null) disconnectCors() else connectCors(profile.id)
    }

    fun deleteCorsProfile(id: Long) = launchGuarded { corsRepo.delete(id) }

    /**
     * Discovery runs with empty credentials; CorsManager sends the editor's credentials.
     */
    suspend fun discoverCorsMountpoints(host: String, port: Int): List<MountpointInfo> =
        MountpointDiscovery.fetch(host, port, "", "")

    /**
     * Saves a CORS profile ([id] null or 0 for a new one); a null [password] keeps the stored one.
     * Returns null when saved, else the reason it was not.
     */
    suspend fun saveCorsProfile(
        id: Long?,
        name: String,
        host: String,
        port: Int,
        mountpoint: String,
        username: String,
        password: String?,
        sendGga: Boolean,
        autoConnect: Boolean,
    ): String? = try {
        // A null id becomes 0L, which the repository treats as a new profile.
        corsRepo.save(id ?: 0L, name, host, port, mountpoint, username, password, sendGga, autoConnect)
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: RepositoryException) {
        e.message ?: "Could not save the profile"
    } catch (e: Exception) {
        Log.e(TAG, "Saving a CORS profile failed", e)
        "Could not save the profile"
    }

    /** Mountpoint discovery with the editor's credentials. */
    inner class CorsManager {
        /**
         * Lists the caster's mountpoints. An empty [password] for an [existing] profile with the
         * same user uses that profile's stored password.
         */
        suspend fun fetchSourceTable(
            existing: CorsProfileEntity?,
            host: String,
            port: Int?,
            username: String,
            password: String,
        ): List<MountpointInfo> {
            // A null port is the caller's sign of an invalid entry; the exception carries a
            // message fit for the user.
            val portValue = port ?: throw IllegalArgumentException("Enter a valid caster host and port")
            // The stored password is reused only when the password field is empty and the trimmed
            // username matches the stored one; otherwise the typed password, possibly empty, is
            // sent.
            val secret = if (password.isEmpty() && existing != null && existing.username == username.trim()) {
                corsRepo.toConnectable(existing).password
            } else {
                password
            }
            return MountpointDiscovery.fetch(host.trim(), portValue, username.trim(), secret)
        }
    }

    // -- Account --------------------------------------------------------------------------------

    suspend fun signIn(email: String, password: String): String? = account { cloud.auth.signIn(email.trim(), password) }

    /**
     * Like signIn, returns null on success or an error message on failure.
     */
    suspend fun signUp(email: String, password: String): String? = account { cloud.auth.signUp(email.trim(), password) }

    suspend fun sendPasswordReset(email: String): String? = account { cloud.auth.sendPasswordReset(email.trim()) }

    /**
     * Sign-out needs no result; the UserCollector in init reacts to the change in user.
     */
    fun signOut() = cloud.auth.signOut()

    /**
     * Turns an account call into null on success or a message on failure; cancellation is rethrown
     * so a cancelled caller is not told the request failed.
     */
    private suspend fun account(call: suspend () -> Unit): String? = try {
        call()
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.message ?: "The account request failed"
    }

    // -- Messages -------------------------------------------------------------------------------

    fun postMessage(text: String) {
        // Sets only the sticky status line; no toast is emitted.
        _message.value = text
    }

    fun clearMessage() {
        _message.value = null
    }

    override fun onCleared() {
        // Releases the speech engine the two announcers share.
        voice.shutdown()
    }

    // -- Helpers --------------------------------------------------------------------------------

    /** Runs [block] in the view model's scope, reporting failures as messages. */
    private fun launchGuarded(block: suspend () -> Unit): Job =
        viewModelScope.launch { GuardedLaunch(block, this@WorkspaceViewModel)() }

    /** flatMapLatest over an id, with one of the per-id observation pieces as the body. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Flow<Long?>.byId(piece: suspend (FlowCollector<Any?>, Long?) -> Unit): Flow<T> =
        transformLatest<Long?, Any?> { id -> piece(this, id) } as Flow<T>
}
