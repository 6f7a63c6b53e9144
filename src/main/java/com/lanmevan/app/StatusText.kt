package com.lanmevan.app

import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.bluetooth.MAX_AUTO_RECONNECT_ATTEMPTS
import com.lanmevan.app.ntrip.NtripLinkState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Upper-case description of the receiver link state, e.g. "CONNECTED" or
 * "RECONNECTING (attempt 2 of 5): Connection failed (IOException)".
 */
fun describe(state: ConnectionState): String = when (state) {
    ConnectionState.Disconnected -> "DISCONNECTED"
    ConnectionState.Connecting -> "CONNECTING"
    ConnectionState.Connected -> "CONNECTED"
    ConnectionState.Disconnecting -> "DISCONNECTING"
    is ConnectionState.Reconnecting ->
        "RECONNECTING (attempt ${state.attempt} of $MAX_AUTO_RECONNECT_ATTEMPTS)" +
            (state.lastError?.let { ": $it" } ?: "")
    is ConnectionState.Error -> "ERROR: ${state.message}"
}

/**
 * Upper-case description of the NTRIP link state, e.g. "LOGGED IN" or
 * "UNAUTHORIZED: 401 Unauthorized - check username/password".
 */
fun describe(state: NtripLinkState): String = when (state) {
    NtripLinkState.Disconnected -> "DISCONNECTED"
    NtripLinkState.Connecting -> "CONNECTING"
    NtripLinkState.LoggedIn -> "LOGGED IN"
    is NtripLinkState.Unauthorized -> "UNAUTHORIZED: ${state.message}"
    is NtripLinkState.Reconnecting ->
        "RECONNECTING (attempt ${state.attempt})" + (state.lastError?.let { ": $it" } ?: "")
    is NtripLinkState.Error -> "ERROR: ${state.message}"
}

/** Local wall-clock time of [epochMs] as HH:mm:ss; "-" when nothing was recorded. */
fun formatTimestamp(epochMs: Long?): String =
    epochMs?.let { SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(it)) } ?: "-"

/** A duration in milliseconds as "1h 02m 03s", "2m 05s" or "45s" (whole seconds, rounded down). */
fun formatDuration(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return when {
        hours > 0 -> String.format(Locale.US, "%dh %02dm %02ds", hours, minutes, seconds)
        minutes > 0 -> String.format(Locale.US, "%dm %02ds", minutes, seconds)
        else -> "${seconds}s"
    }
}
