/*
 * Lists the offsets between fix and target as key/value rows, followed by a move instruction and a
 * note that directions are grid-based, shown only when a delta exists.
 */
package com.lanmevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.lanmevan.app.domain.stakeout.StakeoutCalculator
import com.lanmevan.app.domain.stakeout.StakeoutDelta

import java.util.Locale

@Composable
private fun StakeoutDeltaDetails(delta: StakeoutDelta?) {
    KeyValueRow("dE", signed3(delta?.deltaE))
    KeyValueRow("dN", signed3(delta?.deltaN))
    // A known delta without a vertical component means the target or fix has no elevation
    KeyValueRow("dZ", delta?.deltaZ?.let { signed3(it) } ?: if (delta == null) "-" else "no elevation")
    KeyValueRow("Horizontal", m3(delta?.horizontalM))
    // A missing 3D distance shows "-" whether or not a delta exists, unlike dZ, which tells those
    // two cases apart.
    KeyValueRow("3D distance", delta?.distance3dM?.let { m3(it) } ?: "-")
    KeyValueRow(
        "Azimuth",
        delta?.let {
            "${StakeoutCalculator.formatDms(it.azimuthDeg)}  (%.2f deg)".format(Locale.US, it.azimuthDeg)
        } ?: "-"
    )
    delta?.let {
        Text("Move ${it.moveInstruction()}", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        Text(
            "Directions are grid directions in the project coordinate system. The " +
                "receiver reports no heading, so this is not a device-heading arrow.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary
        )
    }
}
