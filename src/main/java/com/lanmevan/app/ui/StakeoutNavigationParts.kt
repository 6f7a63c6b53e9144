package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanmevan.app.StakeoutLive
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.nmea.GgaFix
import com.lanmevan.app.nmea.PositionFreshness
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Pieces of the stakeout navigation screen's receiver readout.

/** Three decimals with a dot and a unit, e.g. 1.2 gives "1.200 m"; null and NaN show "-". */
fun formatMeters(v: Double?): String =
    if (v == null || v.isNaN()) "-" else "%.3f m".format(Locale.US, v)

/**
 * Shown while no live position arrives but an earlier fix is known: when that fix was taken and
 * what the receiver link is doing now.
 */
@Composable
internal fun LastKnownFixNotice(fixAt: Long?, link: ConnectionState) {
    val linkText = when (link) {
        ConnectionState.Connected -> "connected, no position in the latest data"
        ConnectionState.Connecting -> "connecting"
        is ConnectionState.Reconnecting -> "reconnecting (attempt ${link.attempt})"
        ConnectionState.Disconnecting, ConnectionState.Disconnected -> "disconnected"
        is ConnectionState.Error -> "error: ${link.message}"
    }
    Column {
        Text(
            "No current position. Last fix at " +
                (fixAt?.let { SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(it)) } ?: "-") + ".",
            color = StatusColors.warn,
        )
        Text("Receiver: $linkText", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
    }
}

/** The differential correction of the fix: its age and the reference station, as the GGA reports them. */
@Composable
internal fun RawCorrectionKeyValueRow(fix: GgaFix?) {
    val age = fix?.ageOfDiffCorrSeconds
    val station = fix?.diffReferenceStationId?.takeIf { it.isNotBlank() }
    KeyValueRow(
        "Correction",
        when {
            fix == null -> "-"
            age == null && station == null -> "none"
            else -> listOfNotNull(age?.let { "%.1f s".format(Locale.US, it) }, station?.let { "station $it" })
                .joinToString(", ")
        },
    )
}

/**
 * How often positions arrive, from the time between the last two fixes: 200 ms gives "5.0 Hz".
 * Shows "-" until two fixes have been seen, and while the position is not live.
 */
@Composable
internal fun recordingSpeedText(live: StakeoutLive): String {
    val fixAt = live.position?.fixAt
    // Plain holder, not state: it only remembers the previous fix between recompositions, which
    // each new fix triggers anyway.
    val seen = remember { LongArray(2) { -1L } } // [0] last fix time, [1] last interval
    if (fixAt != null && fixAt != seen[0]) {
        if (seen[0] in 0 until fixAt) seen[1] = fixAt - seen[0]
        seen[0] = fixAt
    }
    return if (live.freshness != PositionFreshness.LIVE || seen[1] <= 0L) "-"
    else "%.1f Hz".format(Locale.US, 1000.0 / seen[1])
}
