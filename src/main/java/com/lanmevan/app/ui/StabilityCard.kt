/*
 * Displays a StabilityStats snapshot as a card: a status line and progress bar toward the
 * stability target, counters for link drops and data gaps, the last disruption if one is recorded,
 * and a reset button wired to the supplied callback. The card only reads stats; counting and
 * resetting happen wherever the stats and onReset come from.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanmevan.app.debug.StabilityStats
import com.lanmevan.app.formatDuration
import com.lanmevan.app.formatTimestamp

@Composable
fun StabilityCard(stats: StabilityStats, onReset: () -> Unit) {
  SectionCard(title = "Stability (10 minute target)") {
    // Fraction of the target already met, clamped to 0..1; e.g. 300000 of 600000 ms gives 0.5, and
    // any time past the target shows a full bar.
    val progress = (stats.stableForMs.toFloat() / stats.targetMs).coerceIn(0f, 1f)
    val color =
        when {
          stats.passed -> StatusColors.good
          stats.monitoring -> StatusColors.warn
          else -> StatusColors.idle
        }
    StatusRow(
        color,
        when {
          stats.passed ->
              "Stable for ${formatDuration(stats.stableForMs)} - target reached"
          stats.monitoring ->
              "Stable for ${formatDuration(stats.stableForMs)} of " +
                  formatDuration(stats.targetMs)
          else -> "Not running (needs Bluetooth connected AND NTRIP logged in)"
        },
    )
    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    KeyValueRow("Monitored", formatDuration(stats.monitoredMs))
    KeyValueRow("BT drops", "${stats.btDrops}")
    KeyValueRow("NTRIP drops", "${stats.ntripDrops}")
    KeyValueRow(
        "RTCM gaps",
        "${stats.rtcmGaps} (longest ${stats.maxRtcmGapMs / 1000.0} s, limit 5 s)",
    )
    KeyValueRow(
        "GNSS gaps",
        "${stats.ggaGaps} (longest ${stats.maxGgaGapMs / 1000.0} s, limit 3 s)",
    )
    KeyValueRow(
        "Position",
        "${stats.positionJumps} jumps >5 m, max step %.2f m".format(stats.maxPositionStepM),
    )
    stats.lastDisruption?.let { last ->
      Text(
          text = "Last disruption: $last at ${formatTimestamp(stats.lastDisruptionAt)}",
          color = StatusColors.warn,
          style = MaterialTheme.typography.bodySmall,
      )
    }
    OutlinedButton(onClick = onReset, modifier = Modifier.fillMaxWidth()) {
      Text("Reset counters")
    }
  }
}
