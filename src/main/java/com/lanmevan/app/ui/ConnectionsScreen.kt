package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.DiagnosticsReport
import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.bluetooth.ConnectionState
import com.lanmevan.app.debug.HexDump
import com.lanmevan.app.debug.escapedAscii
import com.lanmevan.app.describe
import com.lanmevan.app.formatTimestamp
import com.lanmevan.app.ntrip.NtripLinkState
import com.lanmevan.app.ui.design.SectionHeader

/**
 * Receiver and corrections link: the Bluetooth and NTRIP states with their actions, the stability
 * monitor, and receiver diagnostics (1 Hz GGA request, stream rates, configuration commands with their
 * captured replies, RTK test timeline, a shareable report).
 */
@Composable
fun ConnectionsScreen(
    engine: SurveyViewModel,
    onSelectReceiver: () -> Unit,
    onConnectCompanion: () -> Unit,
) {
    val bt by engine.bluetoothState.collectAsStateWithLifecycle()
    val target by engine.bluetoothTarget.collectAsStateWithLifecycle()
    val lastReceiver by engine.lastReceiver.collectAsStateWithLifecycle()
    val ntripState by engine.ntripState.collectAsStateWithLifecycle()
    val profile by engine.corsProfile.collectAsStateWithLifecycle()
    val stability by engine.stability.collectAsStateWithLifecycle()
    val rtkTest by engine.rtkTest.collectAsStateWithLifecycle()
    val requestOneHzGga by engine.requestOneHzGga.collectAsStateWithLifecycle()
    val ggaRate by engine.ggaRateStatus.collectAsStateWithLifecycle()
    val rates by engine.streamRates.collectAsStateWithLifecycle()
    val command by engine.jCommandDebug.collectAsStateWithLifecycle()
    val context = LocalContext.current

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Connections", style = MaterialTheme.typography.headlineSmall)

        SectionCard("Receiver (Bluetooth)") {
            StatusRow(linkColor(bt), describe(bt))
            KeyValueRow("Device", target?.let { "${it.name} (${it.address})" } ?: "none")
            Button(onClick = onSelectReceiver, modifier = Modifier.fillMaxWidth()) { Text("SELECT RECEIVER") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (bt is ConnectionState.Disconnected || bt is ConnectionState.Error) {
                    // Only offered when a receiver was used before.
                    if (lastReceiver != null) {
                        OutlinedButton(onClick = engine::reconnectLastReceiver, modifier = Modifier.weight(1f)) {
                            Text("Reconnect")
                        }
                    }
                } else {
                    OutlinedButton(onClick = engine::disconnectReceiver, modifier = Modifier.weight(1f)) {
                        Text("Disconnect")
                    }
                }
            }
        }

        SectionCard("Corrections (NTRIP)") {
            StatusRow(ntripColor(ntripState), describe(ntripState))
            KeyValueRow("Profile", profile.name.ifBlank { "-" })
            KeyValueRow("Caster", if (profile.host.isBlank()) "-" else "${profile.host}:${profile.port}")
            KeyValueRow("Mountpoint", profile.mountpoint.ifBlank { "-" })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onConnectCompanion, modifier = Modifier.weight(1f)) { Text("CORS profiles") }
                if (ntripState !is NtripLinkState.Disconnected) {
                    OutlinedButton(onClick = engine::disconnectCors, modifier = Modifier.weight(1f)) { Text("Disconnect") }
                }
            }
        }

        StabilityCard(stability, engine::resetStability)

        SectionHeader("Diagnostics")
        SectionCard("Receiver stream") {
            SwitchRow("Request 1 Hz GGA", "Asked of CHC receivers on every connect", requestOneHzGga, {
                engine.setRequestOneHzGga(it)
                if (it) engine.applyGgaRate(true)
            })
            KeyValueRow("GGA rate", "${ggaRate.state} ${ggaRate.target}")
            KeyValueRow("GGA", "${rates.ggaCount} received, %.1f Hz".format(rates.ggaHz))
            KeyValueRow("Received", "%.1f B/s, %.1f sentences/s".format(rates.rxBytesPerSec, rates.sentencesPerSec))
            KeyValueRow("Parser", "${rates.nmeaChecksumFailures} checksum failures, ${rates.nonNmeaBytes} non-NMEA bytes")
        }
        // Configuration commands go to the receiver as typed, only where it takes them; the reply is captured below.
        val connected = bt is ConnectionState.Connected
        val commands = connected && engine.receiver.supportsChcConfiguration
        OutlinedButton(onClick = { engine.sendQueryConfig() }, enabled = commands, modifier = Modifier.fillMaxWidth()) {
            Text("Query receiver configuration")
        }
        OutlinedButton(onClick = { engine.sendSetDiffSourceThisPort() }, enabled = commands, modifier = Modifier.fillMaxWidth()) {
            Text("Take corrections on this port")
        }
        OutlinedButton(onClick = { engine.sendEnableRtcm3() }, enabled = commands, modifier = Modifier.fillMaxWidth()) {
            Text("Enable RTCM3 input")
        }
        command?.let { cmd ->
            SectionCard("Last command") {
                KeyValueRow("Command", cmd.command)
                KeyValueRow("Sent", HexDump.toHex(cmd.txBytes))
                KeyValueRow("Reply", "${cmd.rxBytes.size} bytes" + if (cmd.complete) "" else ", capturing")
                Text(escapedAscii(cmd.rxBytes), style = MaterialTheme.typography.bodySmall)
            }
        }
        if (rtkTest.running) {
            OutlinedButton(onClick = engine::stopRtkTest, modifier = Modifier.fillMaxWidth()) { Text("Stop RTK test") }
        } else {
            OutlinedButton(onClick = { engine.startRtkTest(10) }, enabled = connected, modifier = Modifier.fillMaxWidth()) {
                Text("Start 10-minute RTK test")
            }
        }
        if (rtkTest.startedAt != null) KeyValueRow("RTK test", rtkTest.phase.label)
        rtkTest.events.forEach { Text("${formatTimestamp(it.at)}  ${it.text}", style = MaterialTheme.typography.bodySmall) }
        rtkTest.summary.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        Button(
            onClick = {
                val report = DiagnosticsReport.build(
                    btState = engine.bluetoothState.value,
                    target = engine.bluetoothTarget.value,
                    bt = engine.bluetoothDebugInfo.value,
                    link = engine.linkStats.value,
                    chc = engine.chcStats.value,
                    framing = engine.activeReceiverProfile.value?.capabilities?.corrections,
                    fix = engine.latestFix.value,
                    lastFixAt = engine.lastFixAt.value,
                    satellites = engine.satelliteCount.value,
                    messageTypeCounts = engine.messageTypeCounts.value,
                    ntripState = engine.ntripState.value,
                    ntrip = engine.ntripDebugInfo.value,
                    ntripStats = engine.ntripStats.value,
                    profile = engine.corsProfile.value,
                    stability = engine.stability.value,
                )
                shareText(context, report)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("SHARE DIAGNOSTICS REPORT") }
    }
}

@Composable
private fun linkColor(state: ConnectionState): Color = when (state) {
    ConnectionState.Connected -> StatusColors.good
    ConnectionState.Connecting, is ConnectionState.Reconnecting -> StatusColors.warn
    is ConnectionState.Error -> StatusColors.bad
    ConnectionState.Disconnected, ConnectionState.Disconnecting -> StatusColors.idle
}

@Composable
private fun ntripColor(state: NtripLinkState): Color = when (state) {
    NtripLinkState.LoggedIn -> StatusColors.good
    NtripLinkState.Connecting, is NtripLinkState.Reconnecting -> StatusColors.warn
    is NtripLinkState.Unauthorized, is NtripLinkState.Error -> StatusColors.bad
    NtripLinkState.Disconnected -> StatusColors.idle
}
