/*
 * Row label that lists one station's chainage in metres, then its easting and northing, each to
 * three decimals.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanmevan.app.domain.stakeout.LineStation
import java.util.Locale

internal class StationChainageLabel(
    private val station: LineStation,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        // Locale.US fixes the dot as the decimal separator: chainage 12.5, E 100 and N 200 give
        // "12.500 m → E 100.000 N 200.000".
        androidx.compose.material3.Text(
            String.format(
                Locale.US,
                "%.3f m → E %.3f N %.3f",
                station.chainage,
                station.point.e,
                station.point.n,
            ),
        )
    }
}
