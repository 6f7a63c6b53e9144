/*
 * Builds the Tools tab as a list of navigation rows grouped under section headers inside
 * TabScaffold, where each row calls one of the caller's callbacks when chosen. Only the receiver
 * and CORS rows show live status, taken from the view model's Bluetooth and NTRIP state flows, so
 * those two subtitles update when the connection state changes. The other subtitles are fixed
 * text. The account, survey plan, base/rover and QC dashboard callbacks default to empty lambdas,
 * so a caller that leaves them out still gets those rows, but choosing them does nothing.
 */
package com.lanmevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Architecture
import androidx.compose.material.icons.filled.BluetoothConnected
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.describe
import com.lanmevan.app.ui.design.NavListItem
import com.lanmevan.app.ui.design.SectionHeader

/** The Tools tab: receiver, field work, project and app destinations
 * listed in one place. */
@Composable
fun ToolsScreen(
    engine: SurveyViewModel,
    onReceiver: () -> Unit,
    onCors: () -> Unit,
    onStakeout: () -> Unit,
    onCogo: () -> Unit,
    onCad: () -> Unit,
    onCoordinateSystems: () -> Unit,
    onQc: () -> Unit,
    onPoints: () -> Unit,
    onSettings: () -> Unit,
    onAccount: () -> Unit = {},
    onSurveyPlan: () -> Unit = {},
    onBaseRover: () -> Unit = {},
    onQcDashboard: () -> Unit = {},
) {
    // Collected with collectAsStateWithLifecycle, so the flow is only read while the screen's
    // lifecycle is at least STARTED, and each new state recomposes the subtitle below.
    val btState by engine.bluetoothState.collectAsStateWithLifecycle()
    val ntripState by engine.ntripState.collectAsStateWithLifecycle()
    TabScaffold("Tools") {
        SectionHeader("Receiver and corrections")
        // The subtitle is lowercased and then gets its first character capitalised, so a text such
        // as "CONNECTED" shows as "Connected". An empty text stays empty.
        NavListItem(
            "Receiver / Connect",
            describe(btState).lowercase().replaceFirstChar { c -> c.uppercase() },
            Icons.Filled.BluetoothConnected,
            onReceiver,
        )
        // Unlike the receiver row, the NTRIP text is shown in the case that describe returns.
        NavListItem("CORS profiles", "NTRIP: ${describe(ntripState)}", Icons.Filled.CellTower, onCors)
        NavListItem(
            "Base / Rover",
            "Two-i50 UHF base and rover",
            Icons.Filled.CellTower,
            onBaseRover,
        )

        // Rows appear in the order they are written, each one under the header that comes before
        // it.
        SectionHeader("Field work")
        NavListItem("Stakeout", "Navigate to a target point", Icons.Filled.GpsFixed, onStakeout)
        NavListItem("COGO calculations", "Inverse, intersections, offsets, area", Icons.Filled.Calculate, onCogo)
        NavListItem("CAD", "Drawings as a plan overlay", Icons.Filled.Architecture, onCad)

        SectionHeader("Project")
        NavListItem("Coordinate systems", "Ellipsoid, projection and datum", Icons.Filled.Public, onCoordinateSystems)
        NavListItem(
            "QC dashboard",
            "Live GNSS quality, checked and unchecked points",
            Icons.Filled.FactCheck,
            onQcDashboard,
        )
        // Shares its icon with the QC dashboard row but calls its own callback.
        NavListItem("Quality control", "Solution, HDOP and age limits", Icons.Filled.FactCheck, onQc)
        NavListItem("Points and export", "Review and share surveyed points", Icons.Filled.Place, onPoints)
        NavListItem("Survey plan", "Plot chosen points to scale, export PDF", Icons.Filled.Map, onSurveyPlan)

        SectionHeader("App")
        NavListItem("Account & cloud sync", "Sign in, sync status and conflicts", Icons.Filled.Cloud, onAccount)
        NavListItem("Settings", null, Icons.Filled.Settings, onSettings)
    }
}
