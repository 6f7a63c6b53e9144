/*
 * Shows a target's easting and northing to three decimals and its elevation via m3, or "not set"
 * when null.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.Composable

import com.lanmevan.app.data.db.StakeoutTargetEntity

import java.util.Locale

@Composable
internal fun StakeoutTargetDetails(target: StakeoutTargetEntity) {
    KeyValueRow("Easting", "%.3f".format(Locale.US, target.easting))
    KeyValueRow("Northing", "%.3f".format(Locale.US, target.northing))
    KeyValueRow("Elevation", target.elevation?.let { m3(it) } ?: "not set")
}
