/*
 * Renders the home dashboard as one vertically scrolling column built from shared design
 * components. HomeScreen reads seven flows from WorkspaceViewModel with lifecycle-aware
 * collection, so any new emission recomposes the screen. It never writes back to the model; every
 * tap leaves through one of the callback lambdas, and the only local state is the scroll position.
 * The recent points list is derived on each recomposition from the full points list.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lanmevan.app.R
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.survey.Solution
import com.lanmevan.app.ui.design.CoordinateCard
import com.lanmevan.app.ui.design.Dims
import com.lanmevan.app.ui.design.GeoCard
import com.lanmevan.app.ui.design.Hairline
import com.lanmevan.app.ui.design.NavListItem
import com.lanmevan.app.ui.design.PrimaryActionButton
import com.lanmevan.app.ui.design.QuickTile
import com.lanmevan.app.ui.design.SectionHeader
import com.lanmevan.app.ui.design.SurveyPointRow

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Created once when the file loads, so it keeps the default locale of that moment; it prints only
 * hours and minutes, so points from different days show no date.
 */
private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

/**
 * Home dashboard: active project and coordinate system, the live GNSS card,
 * the easting/northing/elevation trio, the START SURVEY button, the quick
 * tiles and the recent points list. Driven by the shared WorkspaceViewModel.
 */
@Composable
fun HomeScreen(
    model: WorkspaceViewModel,
    onOpenProjects: () -> Unit,
    onStartSurvey: () -> Unit,
    onOpenReceiver: () -> Unit,
    onOpenPoints: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenStakeout: () -> Unit,
    onOpenCogo: () -> Unit,
    onOpenPoint: (Long) -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes afterwards; each delegated read below subscribes this composable to recomposition.
    val project by model.activeProject.collectAsStateWithLifecycle()
    val system by model.activeSystem.collectAsStateWithLifecycle()
    val survey by model.surveyLive.collectAsStateWithLifecycle()
    val points by model.points.collectAsStateWithLifecycle()
    val link by model.receiverLink.collectAsStateWithLifecycle()
    val battery by model.receiverBattery.collectAsStateWithLifecycle()
    val reconnectStopped by model.receiverReconnectStopped.collectAsStateWithLifecycle()

    // verticalScroll lets the dashboard grow taller than the screen, which matters once the recent
    // points card is filled.
    Column(
        modifier = Modifier.fillMaxSize().tabInsets().verticalScroll(rememberScrollState()),
    ) {
        // GEO3NEX brand lockup
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dims.Gutter, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 52dp square with ContentScale.Fit keeps the drawable's aspect ratio inside
            // that box.
            Image(
                painter = painterResource(R.drawable.geo3nex_logo),
                contentDescription = "GEO3NEX logo",
                modifier = Modifier
                    .padding(end = 12.dp)
                    .size(52.dp),
                contentScale = ContentScale.Fit,
            )
            // weight(1f) gives the text block all the row width left after the logo and its 12dp
            // end padding.
            Column(modifier = Modifier.weight(1f)) {
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.Top) {
                    // Two Text calls sit side by side so the second half of the word can take the
                    // primary colour.
                    Text("GEO", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "3NEX",
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    "by Examplesoft",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Vertical padding is zero because the brand row above already adds 12dp above and below
        // itself.
        Column(
            modifier = Modifier.padding(horizontal = Dims.Gutter, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Project + coordinate system.
            val p = project
            // project is read through a delegated property, so it is first copied into the local
            // p; that lets p.name be used after the null check.
            if (p == null) {
                NavListItem(
                    title = "No project open",
                    subtitle = "Open or create a project to start",
                    icon = Icons.Filled.FolderOpen,
                    onClick = onOpenProjects,
                )
            } else {
                // With no active system and three points, the subtitle reads "No coordinate system
                // -  3 points".
                NavListItem(
                    title = p.name,
                    subtitle = "${system?.name ?: "No coordinate system"}  -  ${points.size} points",
                    icon = Icons.Filled.FolderOpen,
                    onClick = onOpenProjects,
                )
            }

            // Live GNSS card.
            LiveGnssCard(
                live = survey,
                link = link,
                action = onOpenReceiver,
                reconnectStopped = reconnectStopped,
                status = battery,
            )

            // Easting / Northing / Elevation trio (projected, else "-").
            val ll = survey.position
            // A missing position or a position without a projected value both send every row to
            // "-".
            val proj = ll?.projected
            // Locale.US forces a dot separator whatever the device locale, so an easting of
            // 512345.6789 shows as "512345.679".
            CoordinateCard(
                rows = listOf(
                    "Easting" to (proj?.let { "%.3f".format(Locale.US, it.easting) } ?: "-"),
                    "Northing" to (proj?.let { "%.3f".format(Locale.US, it.northing) } ?: "-"),
                    "Elevation" to (proj?.let { "%.3f m".format(Locale.US, it.elevation) } ?: "-"),
                ),
            )

            // Starts a survey.
            PrimaryActionButton("START SURVEY", onStartSurvey, icon = Icons.Filled.PlayArrow)

            // Quick tiles: jump to the matching workspace module.
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Equal weights split the row width evenly between the two tiles after the 12dp
                // gap.
                QuickTile("Points", Icons.Filled.Place, onOpenPoints, Modifier.weight(1f))
                QuickTile("Map", Icons.Filled.Map, onOpenMap, Modifier.weight(1f))
            }
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                QuickTile("Stakeout", Icons.Filled.GpsFixed, onOpenStakeout, Modifier.weight(1f))
                QuickTile("COGO", Icons.Filled.Calculate, onOpenCogo, Modifier.weight(1f))
            }

            // The "See all" shortcut appears only when at least one point exists; the header is
            // shown either way.
            SectionHeader("Recent points") {
                if (points.isNotEmpty()) {
                    TextButton(onClick = onOpenPoints) { Text("See all") }
                }
            }
            // This sorts the whole list on every recomposition, newest first, and keeps at most
            // five. With eight points only the five latest timestamps remain, and equal timestamps
            // keep their list order.
            val recent = points.sortedByDescending { it.timestamp }.take(5)
            if (recent.isEmpty()) {
                Text(
                    "No points yet.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                GeoCard {
                    // A Hairline is drawn before every row except the first, so dividers appear
                    // only between rows.
                    recent.forEachIndexed { i, pt ->
                        if (i > 0) Hairline()
                        // The stored solution string is resolved through Solution.fromName, which
                        // supplies the row's label and level.
                        val sol = Solution.fromName(pt.solution)
                        SurveyPointRow(
                            name = pt.name,
                            coords = "%.3f, %.3f".format(Locale.US, pt.projectX, pt.projectY),
                            solutionLabel = sol.label,
                            level = sol.level,
                            timeLabel = timeFormat.format(Date(pt.timestamp)),
                            onClick = { onOpenPoint(pt.id) },
                        )
                    }
                }
            }
            // The padding gives the Spacer 8dp of height, which leaves a small gap below the last
            // item once the 12dp spacing is added.
            Spacer(Modifier.padding(bottom = 8.dp))
        }
    }
}
