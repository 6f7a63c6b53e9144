/*
 * Shows Point B's easting and northing to three decimals, or SELECT while no endpoint is set.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanmevan.app.domain.stakeout.LineEndpoint
import java.util.Locale

internal class PointBLabel(
    private val endpoint: MutableState<LineEndpoint?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        val point = endpoint.value
        // Locale.US keeps a dot as the decimal separator: e 1234.5 and n 98.7654 give "1234.500 E,
        // 98.765 N", and a null endpoint gives "SELECT".
        val readout = point?.let { String.format(Locale.US, "%.3f E, %.3f N", it.e, it.n) } ?: "SELECT"
        androidx.compose.material3.Text("POINT B: " + readout)
    }
}
