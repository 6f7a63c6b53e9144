/*
 * Composes the whole app screen and decides what fills it. The link-lost dialog, the not-connected
 * prompt and the receiver sheet sit on top of whatever is showing. If the navigation state has a
 * current route, SubRoute draws that one screen full-size; otherwise a tabbed scaffold draws the
 * selected tab. Every screen moves by calling push, selectTab or back on the one shared NavState,
 * and receiver-dependent actions go through one gate that opens the not-connected prompt. shareCsv
 * is a standalone helper that hands an exported CSV file to other apps.
 */
package com.lanmevan.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.bluetooth.ConnectionState
import java.io.File

/** Shares a point-export CSV through the app's file provider. */
fun shareCsv(context: Context, file: File) {
    // FileProvider.getUriForFile gives a content URI under the authority packageName + ".files".
    // It throws if the file is not inside a path configured for that provider, so the export must
    // be written under one of those paths.
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.files", file,
    )
    // ACTION_SEND carries the content URI as EXTRA_STREAM. The read-grant flag lets the receiving
    // app open that URI without any storage permission of its own.
    val share = Intent(Intent.ACTION_SEND)
        .setType("text/csv")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser lets the user pick a target each time. FLAG_ACTIVITY_NEW_TASK lets startActivity
    // work when the given context is not an Activity.
    context.startActivity(
        Intent.createChooser(share, "Export points")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * The whole app surface: five bottom tabs with their sub-screens, the receiver
 * select sheet, and the global capture / link-drop dialogs. Navigation is a
 * small back stack driven by BackHandler.
 */
@Composable
fun AppRoot(
    engine: SurveyViewModel,
    ws: WorkspaceViewModel,
    onRequestPermissions: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onOpenAppSettings: () -> Unit,
    /** CAD import request, used by the stake-out CAD entries. */
    onCadRequested: () -> Unit = {},
    /** Licence screen body, reachable from Settings; null hides it. */
    licenceContent: (@Composable (onBack: () -> Unit) -> Unit)? = null,
) {
    // Navigation state is kept across recompositions. Its current route, when non-null, replaces
    // the whole tab scaffold further down.
    val nav = rememberNavState()
    // Set by the connection screen's select-receiver action, which SubRoute receives as
    // onSelectReceiver. Cleared only by the sheet's own dismiss.
    var showReceiverSheet by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // GNSS link drop: ask the operator to reconnect or disconnect.
    // Raised once per drop, keyed on the drop's timestamp.
    val bluetoothState by engine.bluetoothState.collectAsStateWithLifecycle()
    // Read for the receiver name in the link-lost text and for the address passed to the receiver
    // sheet.
    val bluetoothTarget by engine.bluetoothTarget.collectAsStateWithLifecycle()
    val linkStats by engine.linkStats.collectAsStateWithLifecycle()
    // Holds the lastDropAt timestamp of the drop the operator has already answered. A new drop
    // carries a different timestamp, so the dialog comes back. For example, answering a drop at
    // 1000 stores 1000; a later drop at 2500 no longer matches, so the dialog shows again.
    var dismissedDrop by remember { mutableStateOf<Long?>(null) }
    // All three must hold: a drop has been recorded, it has not been answered, and the link is
    // still in trouble (reconnecting, reconnect given up, or in error). If the link recovers
    // before anyone answers, the dialog disappears without dismissedDrop being set.
    if (
        linkStats.lastDropAt != null &&
        linkStats.lastDropAt != dismissedDrop &&
        (
            bluetoothState is ConnectionState.Reconnecting ||
                linkStats.reconnectStopped ||
                bluetoothState is ConnectionState.Error
            )
    ) {
        // Each way out records the current drop timestamp. Tapping outside only records it, while
        // either button also starts a reconnect or a disconnect first.
        AlertDialog(
            onDismissRequest = { dismissedDrop = linkStats.lastDropAt },
            confirmButton = {
                TextButton(onClick = {
                    engine.reconnectReceiverNow()
                    dismissedDrop = linkStats.lastDropAt
                }) {
                    // The confirm action calls reconnectReceiverNow, which starts a reconnect
                    // attempt at once.
                    Text("Auto reconnect")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    engine.disconnectReceiver()
                    dismissedDrop = linkStats.lastDropAt
                }) {
                    // The dismiss action calls disconnectReceiver rather than merely closing the
                    // dialog.
                    Text("Disconnect")
                }
            },
            title = { Text("GNSS link lost") },
            text = {
                Text(
                    "Connection to the GNSS receiver was lost" +
                        (bluetoothTarget?.let { " (${it.name})" } ?: "") +
                        ".\n\n" +
                        when {
                            // The branches are checked in order. If the state is Reconnecting
                            // while reconnectStopped is also true, the "running" text wins.
                            bluetoothState is ConnectionState.Reconnecting ->
                                "Auto reconnect is running — stake-out will " +
                                    "pause and resume when the receiver is back."
                            // Shown when reconnect has stopped but the state is not Reconnecting,
                            // for example an Error state after repeated failures.
                            linkStats.reconnectStopped ->
                                "Auto reconnect has stopped after repeated " +
                                    "failures. Get closer to the receiver and " +
                                    "retry, or disconnect."
                            else -> "Retry to restore the link, or disconnect."
                        },
                )
            },
        )
    }

    // The Unit key starts this effect once, when AppRoot enters composition. collect then suspends
    // for as long as AppRoot stays composed and shows one short toast per workspace message.
    LaunchedEffect(Unit) {
        // Uses the context captured from LocalContext at composition time.
        ws.messages.collect { m -> Toast.makeText(context, m, Toast.LENGTH_SHORT).show() }
    }

    // Back is taken here only while the nav state says it can go back. Otherwise the press falls
    // through to other back handlers or the activity default.
    BackHandler(enabled = nav.canHandleBack()) { nav.back() }

    // Survey entry requires a live receiver; otherwise a single yes/no dialog
    // offers to open the connection screen.
    var showNotConnected by remember { mutableStateOf(false) }
    // Used by the Survey tab button and Home's start action. It reads the connection state when
    // invoked, so a receiver that connected after this composition still passes.
    val openSurvey = {
        if (bluetoothState is ConnectionState.Connected) {
            // The tab switch happens only when the state is Connected. Reconnecting or Error
            // states count as not connected.
            nav.selectTab(Tab.SURVEY)
        } else {
            // Raises the single shared prompt instead of switching tabs.
            showNotConnected = true
        }
    }
    // The general form of the same gate: runs the given action only while Connected, and otherwise
    // raises the shared not-connected prompt. SubRoute and the CAD and line screens receive it to
    // guard their own receiver-dependent actions.
    val runIfConnected: (() -> Unit) -> Unit = { action ->
        if (bluetoothState is ConnectionState.Connected) action() else showNotConnected = true
    }
    // One flag serves every gated action, so at most one prompt exists at a time.
    if (showNotConnected) {
        // Yes goes to the Tools tab and then pushes "connect", the same path as Home's receiver
        // shortcut. No only clears the flag.
        ReceiverNotConnectedDialog(
            onYes = {
                showNotConnected = false
                nav.selectTab(Tab.TOOLS)
                nav.push("connect")
            },
            onNo = { showNotConnected = false },
        )
    }

    // Read once per composition. A non-null route means a sub-screen is open, so the bottom bar is
    // hidden.
    val current = nav.current
    // Either a full-screen route is drawn or the tabbed scaffold, never both.
    if (current != null) {
        // The receiver-sheet flag is passed down as a callback, so the connect route can open the
        // sheet owned here.
        SubRoute(
            route = current,
            nav = nav,
            engine = engine,
            ws = ws,
            onOpenAppSettings = onOpenAppSettings,
            onCadRequested = onCadRequested,
            onSelectReceiver = { showReceiverSheet = true },
            runIfConnected = runIfConnected,
            licenceContent = licenceContent,
        )
    } else {
        // The scaffold has only a bottom bar. The Column applies just the bottom inner padding so
        // tab content ends above the bar; top insets are left to each tab screen.
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // The bar gets openSurvey, so its Survey entry goes through the same receiver
                    // gate as Home.
                    NavBarContent(nav, openSurvey)
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { inner ->
            Column(Modifier.fillMaxSize().padding(bottom = inner.calculateBottomPadding())) {
                // Each tab's shortcuts either switch tabs or push a route string that SubRoute
                // resolves.
                when (nav.tab) {
                    // Most shortcuts push routes that draw over the Home tab. Projects and Map
                    // switch tabs instead, and the receiver shortcut first moves to Tools.
                    Tab.HOME -> HomeScreen(
                        model = ws,
                        onOpenProjects = { nav.selectTab(Tab.PROJECTS) },
                        onStartSurvey = openSurvey,
                        onOpenReceiver = {
                            nav.selectTab(Tab.TOOLS)
                            nav.push("connect")
                        },
                        onOpenPoints = { nav.push("points") },
                        onOpenMap = { nav.selectTab(Tab.MAP) },
                        onOpenStakeout = { nav.push("stakeout") },
                        onOpenCogo = { nav.push("cogo") },
                        onOpenPoint = { id -> nav.push(Routes.point(id)) },
                    )
                    // Opening an existing project pushes an id-bearing route built by
                    // Routes.projectEdit, handled by SubRoute's "project/" prefix branch.
                    Tab.PROJECTS -> ProjectsScreen(
                        ws = ws,
                        onNewProject = { nav.push("project/new") },
                        onOpenProject = { id -> nav.push(Routes.projectEdit(id)) },
                        onGoSurvey = { nav.selectTab(Tab.SURVEY) },
                        onOpenCoordinateSystems = { nav.push("cs/list") },
                    )
                    // The Survey tab's shortcuts push routes directly, with no receiver check of
                    // their own.
                    Tab.SURVEY -> SurveyScreen(
                        ws = ws,
                        onOpenProjects = { nav.selectTab(Tab.PROJECTS) },
                        onOpenPoints = { nav.push("points") },
                        onOpenQc = { nav.push("qc") },
                        onOpenStakeout = { nav.push("stakeout") },
                        onOpenCogo = { nav.push("cogo") },
                    )
                    // The map marker is collected only while the Map tab is shown.
                    Tab.MAP -> {
                        // Collected with lifecycle awareness, so marker updates stop while the app
                        // is in the background.
                        val marker by ws.cad.mapMarker.collectAsStateWithLifecycle()
                        // A null marker gives a null target. Otherwise the destructured name and
                        // the point's x and y become the MapTarget.
                        val mapTarget = marker?.let { (name, p) ->
                            MapTarget(name, p.x, p.y)
                        }
                        // MapScreen receives the target built from the marker, or null when there
                        // is none.
                        MapScreen(
                            ws = ws,
                            onOpenPoint = { id -> nav.push(Routes.point(id)) },
                            target = mapTarget,
                        )
                    }
                    // Every Tools entry pushes a fixed route literal, and each one matches an
                    // exact branch in SubRoute.
                    Tab.TOOLS -> ToolsScreen(
                        engine = engine,
                        onReceiver = { nav.push("connect") },
                        onCors = { nav.push("cors/list") },
                        onStakeout = { nav.push("stakeout") },
                        onCogo = { nav.push("cogo") },
                        onCad = { nav.push("cad") },
                        onCoordinateSystems = { nav.push("cs/list") },
                        onQc = { nav.push("qc") },
                        onPoints = { nav.push("points") },
                        onSettings = { nav.push("settings") },
                        onAccount = { nav.push("account") },
                        onSurveyPlan = { nav.push("surveyplan") },
                        onBaseRover = { nav.push("baserover") },
                        onQcDashboard = { nav.push("qcdashboard") },
                    )
                }
            }
        }
    }

    // Composed after either branch, so capture prompts can appear whether a route or a tab is
    // showing.
    CaptureDialogs(ws)

    // The sheet stays open until its own onDismiss clears the flag.
    if (showReceiverSheet) {
        // The address is passed only when the state is Connected. A receiver that is chosen but
        // still connecting or in error is not marked as connected.
        val connectedAddress =
            if (bluetoothState is ConnectionState.Connected) bluetoothTarget?.address else null
        // Permission, Bluetooth-enable and settings requests are forwarded unchanged to the host's
        // callbacks.
        ReceiverSelectSheet(
            vm = engine,
            connectedAddress = connectedAddress,
            onDismiss = { showReceiverSheet = false },
            onRequestPermissions = onRequestPermissions,
            onEnableBluetooth = onEnableBluetooth,
            onOpenAppSettings = onOpenAppSettings,
        )
    }
}

/**
 * Resolves a route string to one screen. Branches are tested top to bottom and the first match
 * wins, so an exact route such as "project/new" must stay above its prefix branch "project/". An
 * unrecognised route draws nothing and pops itself from the stack.
 */
@Composable
private fun SubRoute(
    route: String,
    nav: NavState,
    engine: SurveyViewModel,
    ws: WorkspaceViewModel,
    onOpenAppSettings: () -> Unit,
    onCadRequested: () -> Unit,
    onSelectReceiver: () -> Unit,
    runIfConnected: (() -> Unit) -> Unit = { it() },
    licenceContent: (@Composable (onBack: () -> Unit) -> Unit)? = null,
) {
    // Shared by every screen's back action, so back from any sub-screen goes through the nav
    // stack.
    val back = { nav.back() }
    // Parsed once from the route and nullable. It is only meaningful in the prefix branches that
    // carry an id.
    val id = Routes.idOf(route)
    // Stake-out navigation opens only with a connected receiver.
    val openStakeoutNav = { runIfConnected { nav.selectTab(Tab.SURVEY); nav.push("stakeout/nav") } }
    // Used by the stake-out target list, so navigation opens on top of the list.
    val pushStakeoutNav = { runIfConnected { nav.push("stakeout/nav") } }
    when {
        // Projects
        route == "project/new" ->
            ProjectEditScreen(
                ws = ws, projectId = null, onBack = back,
                onNewCoordinateSystem = { nav.push("cs/new") },
                onOpened = { nav.selectTab(Tab.SURVEY) },
            )
        // Editing an existing project returns with back once it is opened. Creating a new one
        // switches to the Survey tab instead.
        route.startsWith("project/") ->
            ProjectEditScreen(
                ws = ws, projectId = id, onBack = back,
                onNewCoordinateSystem = { nav.push("cs/new") },
                onOpened = back,
            )
        // Coordinate systems
        route == "cs/list" ->
            CoordinateSystemsScreen(
                ws = ws, onBack = back,
                onNew = { nav.push("cs/new") },
                onEdit = { cid -> nav.push(Routes.csEdit(cid)) },
            )
        // The new-system route must sit above the "cs/edit/" prefix only by convention; the two
        // strings never overlap.
        route == "cs/new" ->
            CoordinateSystemEditorScreen(ws = ws, id = null, onBack = back)
        // The id is taken from the path built by Routes.csEdit.
        route.startsWith("cs/edit/") ->
            CoordinateSystemEditorScreen(ws = ws, id = id, onBack = back)
        // Site: points / QC
        route == "points" ->
            PointListScreen(
                ws = ws, onBack = back,
                // The empty list's "Go to Survey" opens the Survey tab behind the receiver gate.
                onAction = { runIfConnected { nav.selectTab(Tab.SURVEY) } },
                onOpenMap = { nav.selectTab(Tab.MAP) },
                onOpenPoint = { pid -> nav.push(Routes.point(pid)) },
            )
        // A missing or unparsable id becomes -1L, so the details screen always gets a non-null id.
        route.startsWith("point/") ->
            PointDetailsScreen(ws = ws, pointId = id ?: -1L, onBack = back)
        // QC settings screen.
        route == "qc" -> QcSettingsScreen(ws = ws, onBack = back)
        // COGO
        route == "cogo" ->
            CogoHomeScreen(
                ws = ws,
                onBack = back,
                onOpenTool = { tool -> nav.push(tool.route) },
                onOpenHistory = { nav.push("cogo/history") },
                onOpenSettings = { nav.push("cogo/settings") },
                onSetCoordinateSystem = { nav.push("cs/list") },
            )
        // History entries reopen a tool by pushing its route, the same way the COGO home does.
        route == "cogo/history" ->
            CogoHistoryScreen(
                ws = ws, onBack = back,
                onOpen = { tool -> nav.push(tool.route) },
            )
        // COGO settings screen.
        route == "cogo/settings" ->
            CogoSettingsScreen(ws = ws, onBack = back)
        // Tool routes come from CogoTool values. They must differ from every literal route above,
        // because the first matching branch wins.
        route == CogoTool.BEARING_DISTANCE.route ->
            CogoInverseScreen(ws = ws, onBack = back)
        // Result screens that produce a point get openStakeoutNav, so staking that point needs a
        // connected receiver.
        route == CogoTool.POINT_FROM_BEARING.route ->
            CogoForwardScreen(model = ws, onBack = back, onStakeout = openStakeoutNav)
        // Same stake-out handoff as the forward tool.
        route == CogoTool.POINT_INTERSECTION.route ->
            CogoDistanceIntersectionScreen(model = ws, onBack = back, onStakeout = openStakeoutNav)
        // Same stake-out handoff as the forward tool.
        route == CogoTool.LINE_INTERSECTION.route ->
            CogoLineIntersectionScreen(ws = ws, onBack = back, onStakeout = openStakeoutNav)
        // Same stake-out handoff as the forward tool.
        route == CogoTool.BEARING_INTERSECTION.route ->
            CogoBearingIntersectionScreen(ws = ws, onBack = back, onStakeout = openStakeoutNav)
        // Same stake-out handoff as the forward tool.
        route == CogoTool.PERPENDICULAR.route ->
            CogoPerpendicularScreen(ws = ws, onBack = back, onStakeout = openStakeoutNav)
        // Same stake-out handoff as the forward tool.
        route == CogoTool.OFFSET_POINT.route ->
            CogoOffsetPointScreen(ws = ws, onBack = back, onStakeout = openStakeoutNav)
        // The inverse and area tools get no stake-out action.
        route == CogoTool.AREA.route ->
            CogoAreaScreen(ws = ws, onBack = back)
        // Stake-out
        route == "stakeout" ->
            StakeoutMenuScreen(
                model = ws,
                onBack = back,
                onPoint = { nav.push("stakeout/points") },
                onHistory = { nav.push("stakeout/history") },
                onLine = { nav.push("stakeout/line") },
                onImportDrawing = { nav.push("cad"); onCadRequested() },
                onOpenDrawing = { nav.push("cad") },
            )
        // The line screen receives the gate itself as requireReceiver and applies it to its own
        // receiver-dependent actions.
        route == "stakeout/line" ->
            LineStakeoutScreen(
                ws = ws,
                onBack = back,
                requireReceiver = runIfConnected,
                // Handed to the navigation screen's QC action while guiding along the line.
                onSaved = { nav.push("stakeout/qc") },
            )
        // Start is the gated push to "stakeout/nav". Target info pushes the per-target history
        // route, which the "stakeout/history/" prefix branch handles.
        route == "stakeout/points" ->
            StakeoutTargetListScreen(
                ws = ws,
                onBack = back,
                onNewTarget = { nav.push("stakeout/target/new") },
                onStart = pushStakeoutNav,
                onOpenQc = { nav.push("stakeout/qc") },
                onTargetInfo = { tid -> nav.push(Routes.stakeoutHistoryFor(tid)) },
                // "Select from CAD" opens the drawing; "Import CAD points" the point import.
                onSelectOption = { nav.push("cad") },
                onSelectAlternative = { nav.push("stakeout/cadimport") },
            )
        // Picking a file goes to the host's CAD request. Once the imported points are used, the
        // screen pops itself.
        route == "stakeout/cadimport" ->
            CadPointImportScreen(
                ws = ws,
                onBack = back,
                onPickFile = onCadRequested,
                onUsed = back,
            )
        // Creating and editing targets both pop back after saving.
        route == "stakeout/target/new" ->
            StakeoutTargetEditScreen(ws = ws, targetId = null, onBack = back, onSaved = back)
        // Also reached from per-target history through Routes.stakeoutTargetEdit.
        route.startsWith("stakeout/target/edit/") ->
            StakeoutTargetEditScreen(ws = ws, targetId = id, onBack = back, onSaved = back)
        // Reached only through the gated lambdas above.
        route == "stakeout/nav" ->
            StakeoutNavigationScreen(ws = ws, onBack = back,
                onOpenQc = { nav.push("stakeout/qc") },
            )
        // Reached from navigation, the target list and line stake-out.
        route == "stakeout/qc" ->
            StakeoutQcScreen(ws = ws, onBack = back)
        // A null target id shows history for all targets.
        route == "stakeout/history" ->
            AsStakedHistoryScreen(ws = ws, targetId = null, onBack = back)
        // Per-target history. Its edit action pushes the target edit route, which the prefix
        // branch above resolves.
        route.startsWith("stakeout/history/") ->
            AsStakedHistoryScreen(ws = ws, targetId = id, onBack = back,
                onEdit = { tid -> nav.push(Routes.stakeoutTargetEdit(tid)) })
        // CORS
        route == "cors/list" ->
            CorsProfilesScreen(
                ws = ws, engine = engine, onBack = back,
                onNew = { nav.push("cors/new") },
                onEdit = { pid -> nav.push(Routes.corsEdit(pid)) },
            )
        // New profile; the editor gets a null id.
        route == "cors/new" ->
            CorsProfileEditorScreen(ws = ws, profileId = null, onBack = back)
        // Existing profile; the id is parsed from the path.
        route.startsWith("cors/edit/") ->
            CorsProfileEditorScreen(ws = ws, profileId = id, onBack = back)
        // Settings / account / CAD / connect
        route == "settings" ->
            SettingsScreen(
                engine = engine, ws = ws, onOpenAppSettings = onOpenAppSettings,
                onBack = back,
                onOpenLicence = licenceContent?.let { { nav.push("licence") } },
            )
        // The licence route exists only when its content is provided.
        route == "licence" && licenceContent != null ->
            licenceContent(back)
        // Account screen.
        route == "account" ->
            AccountScreen(ws = ws, onBack = back)
        // Survey plan screen.
        route == "surveyplan" ->
            SurveyPlanScreen(ws = ws, onBack = back)
        // Receives both view models.
        route == "qcdashboard" ->
            QcDashboardScreen(engine = engine, ws = ws, onBack = back)
        // Links to the CORS list route.
        route == "baserover" ->
            BaseRoverScreen(engine = engine, ws = ws, onBack = back,
                onOpenCors = { nav.push("cors/list") })
        // The CAD content gets the receiver gate and the nav state, and is wrapped in a plain back
        // bar.
        route == "cad" ->
            WithBackBar(back) { CadContent(ws, onCadRequested, runIfConnected, nav) }
        // Connections screen under a plain back bar.
        route == "connect" ->
            WithBackBar(back) {
                // Selecting a receiver raises the sheet owned by AppRoot. Companion connect opens
                // the CORS list.
                ConnectionsScreen(
                    engine = engine,
                    onSelectReceiver = onSelectReceiver,
                    onConnectCompanion = { nav.push("cors/list") },
                )
            }
        // Unknown route: drop it from the stack.
        else -> nav.pop()
    }
}

/**
 * Adds a Back button above a screen's content. Safe-drawing padding keeps both clear of the system
 * bars and cutouts.
 */
@Composable
private fun WithBackBar(onBack: () -> Unit, content: @Composable () -> Unit) {
    // fillMaxSize gives the column a bounded height, which the weighted child below needs.
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        // Indented from the start edge only.
        TextButton(
            onClick = onBack,
            modifier = Modifier.padding(start = 8.dp),
        ) { Text("Back") }
        // weight(1f) gives the content all the height left after the button.
        Column(Modifier.weight(1f)) { content() }
    }
}

/**
 * Asks whether to connect a receiver when an action needs one and none is connected.
 */
@Composable
fun ReceiverNotConnectedDialog(onYes: () -> Unit, onNo: () -> Unit) {
    // Tapping outside the dialog or pressing back counts as No.
    AlertDialog(
        onDismissRequest = onNo,
        confirmButton = { TextButton(onClick = onYes) { Text("Yes") } },
        dismissButton = { TextButton(onClick = onNo) { Text("No") } },
        title = { Text("Receiver not connected") },
        text = { Text("Connect your receiver now?") },
    )
}
