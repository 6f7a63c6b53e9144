/*
 * Turns the live survey state, the Bluetooth link state and the battery status into the title,
 * level, caption and text lines that GnssStatusCard shows. Each extension reduces one source to
 * display text and falls back to placeholders when data is missing. LiveGnssCard calls them all
 * and passes the results straight to the card.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.Composable
import com.lanmevan.app.SurveyLive
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.chc.formatBattery
import com.lanmevan.app.describe
import com.lanmevan.app.domain.survey.SolutionLevel
import com.lanmevan.app.nmea.PositionFreshness
import com.lanmevan.app.nmea.formatDop
import com.lanmevan.app.nmea.formatPrecisionMeters
import com.lanmevan.app.ui.design.GnssStatusCard
import java.util.Locale

/**
 * A null solution gives the title NO DATA, and statusLevel falls back to SolutionLevel.NONE in the
 * same case.
 */
fun SurveyLive.statusTitle() = solution?.label ?: "NO DATA"
fun SurveyLive.statusLevel() = solution?.level ?: SolutionLevel.NONE
fun SurveyLive.statusCaption(): String =
    when (freshness) {
        PositionFreshness.LIVE -> "Position available"
        PositionFreshness.AGING -> "Position aging"
        // LOST and NO_DATA share one caption, so the card does not tell them apart.
        PositionFreshness.LOST,
        PositionFreshness.NO_DATA,
        -> "Receiver data unavailable"
    }

/**
 * The reconnect-stopped text is used only when the link is also Disconnected. Otherwise the
 * describe text is lowercased and its first character capitalised.
 */
fun ConnectionState.bluetoothLine(reconnectStopped: Boolean = false): String =
    if (reconnectStopped && this is ConnectionState.Disconnected) {
        "Bluetooth: Connection lost — reconnect stopped"
    } else {
        "Bluetooth: " + describe(this).lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }
    }

/**
 * A missing position or field shows "-". HDOP and correction age use one decimal under Locale.US,
 * so the decimal separator does not follow the device locale.
 */
fun SurveyLive.readings(): List<Pair<String, String>> {
    val p = position
    return listOf(
        "Sats" to (p?.fix?.satellitesUsed?.toString() ?: "-"),
        "HDOP" to (p?.fix?.hdop?.let { "%.1f".format(Locale.US, it) } ?: "-"),
        "VDOP" to formatDop(p?.vdop),
        "PDOP" to formatDop(p?.pdop),
        "HRMS" to formatPrecisionMeters(p?.hrmsM),
        "VRMS" to formatPrecisionMeters(p?.vrmsM),
        "Age" to (p?.fix?.ageOfDiffCorrSeconds?.let { "%.1fs".format(Locale.US, it) } ?: "-"),
    )
}

fun com.lanmevan.app.chc.BatteryStatus.line(): String =
    "Battery 1: ${formatBattery(battery1Percent)}   Battery 2: ${formatBattery(battery2Percent)}"

/** The design-system GNSS card fed by the real survey state. */
@Composable
fun LiveGnssCard(
    live: SurveyLive,
    link: ConnectionState,
    action: (() -> Unit)? = null,
    reconnectStopped: Boolean = false,
    status: com.lanmevan.app.chc.BatteryStatus = com.lanmevan.app.chc.BatteryStatus.UNKNOWN,
) =
    GnssStatusCard(
        title = live.statusTitle(),
        level = live.statusLevel(),
        caption = live.statusCaption(),
        readings = live.readings(),
        bluetooth = link.bluetoothLine(reconnectStopped),
        battery = status.line(),
        action = action,
    )
