/*
 * Shows a bottom sheet for picking a Bluetooth receiver, driven by state flows read from
 * SurveyViewModel: radio readiness, the chosen manufacturer, scanned devices, scan progress and
 * scan errors. The sheet wrapper starts a scan once the radio is READY and a manufacturer is set,
 * and stops the scan when the sheet leaves composition. The content branches on readiness, and
 * only the READY branch offers the manufacturer picker. The search field, scan status and device
 * list appear only after a manufacturer is picked. Tapping Connect on a row calls vm.connect and
 * then onDismiss, so the sheet closes as soon as a connection is requested.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanmevan.app.SurveyViewModel
import com.lanmevan.app.bluetooth.BluetoothReadiness
import com.lanmevan.app.bluetooth.DiscoveredDevice
import com.lanmevan.app.bluetooth.ReceiverManufacturer

/**
 * The "Select receiver" sheet: a required manufacturer choice followed by a scrollable, searchable
 * device list. Device names and addresses are matched case-insensitively.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiverSelectSheet(
    vm: SurveyViewModel,
    connectedAddress: String?,
    onDismiss: () -> Unit,
    onRequestPermissions: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onOpenAppSettings: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // These are collected here as well as in the content because the scan effect below needs them
    // as keys.
    val readiness by vm.readiness.collectAsState()
    val manufacturer by vm.selectedManufacturer.collectAsState()

    // Start a scan automatically once the radio is ready and a manufacturer is chosen.
    LaunchedEffect(readiness, manufacturer) {
        // The effect re-runs whenever either key changes, so choosing a different manufacturer
        // while READY calls startScan again.
        if (readiness == BluetoothReadiness.READY && manufacturer != null) vm.startScan()
    }
    // Stop any in-flight scan when the sheet is abandoned.
    DisposableEffect(Unit) { onDispose { vm.stopScan() } }

    // skipPartiallyExpanded so the sheet opens directly in its full state.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // The same callbacks are passed through unchanged, so dismissing from inside the content
        // closes the sheet the same way a swipe or outside tap does.
        ReceiverSelectContent(vm, connectedAddress, onDismiss, onRequestPermissions, onEnableBluetooth, onOpenAppSettings)
    }
}

/** Body of [ReceiverSelectSheet], usable on its own. */
@Composable
fun ReceiverSelectContent(
    vm: SurveyViewModel,
    connectedAddress: String?,
    onDismiss: () -> Unit,
    onRequestPermissions: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onOpenAppSettings: () -> Unit = {},
) {
    // The content collects its own copies of the flows so it works without the sheet; used alone
    // it has no auto-scan or stop-on-dispose, so a scan starts only from "Scan again".
    val devices by vm.devices.collectAsState()
    val scanning by vm.scanning.collectAsState()
    val scanError by vm.scanError.collectAsState()
    val readiness by vm.readiness.collectAsState()
    val manufacturer by vm.selectedManufacturer.collectAsState()

    // A GeoMeasure shows all matching devices in one group instead of paired / discovered groups.
    val isGeoMeasure = manufacturer == ReceiverManufacturer.GEOMEASURE

    // The query is kept only in this composition and not in the view model; an empty or blank
    // query leaves the list unfiltered.
    var query by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Select receiver", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)

        // Each non-ready state shows only its own guidance and action button, and the picker,
        // search and list exist only under READY.
        when (readiness) {
            BluetoothReadiness.NO_ADAPTER -> Text("This device has no Bluetooth adapter.", color = StatusColors.bad)
            BluetoothReadiness.NO_PERMISSION -> {
                // This is collected inside the branch, so the flow is observed only while
                // permission is missing.
                val permanentlyDenied by vm.permissionPermanentlyDenied.collectAsState()
                if (permanentlyDenied) {
                    // Android won't re-show the permission prompt, so app settings is the only path left.
                    Text(
                        "The Bluetooth (nearby devices) permission was denied permanently, so Android " +
                            "will not show the prompt again. Enable it in app settings to use a receiver.",
                        color = StatusColors.bad,
                    )
                    Button(onClick = onOpenAppSettings, modifier = Modifier.fillMaxWidth()) { Text("Open app settings") }
                } else {
                    // When the permission is not permanently denied, the prompt can still be
                    // shown, so the button asks for it again.
                    Text("GEO3NEX needs the Bluetooth (nearby devices) permission to find and connect to your receiver.")
                    Button(onClick = onRequestPermissions, modifier = Modifier.fillMaxWidth()) { Text("Grant Bluetooth permission") }
                }
            }
            BluetoothReadiness.DISABLED -> {
                Text("Bluetooth is turned off.")
                Button(onClick = onEnableBluetooth, modifier = Modifier.fillMaxWidth()) { Text("Enable Bluetooth") }
            }
            BluetoothReadiness.READY -> {
                // ── Step 1: manufacturer filter (required) ─
                ReceiverManufacturerField(vm)

                // Until a manufacturer is chosen, only the picker is shown and no search, status
                // or list is composed.
                if (manufacturer != null) {
                    // ── Step 2: search ─
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        label = { Text("Search by name, or type a full address") },
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // ── Step 3: scan status ────────────────────
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // When scanning is false, "Scan finished." is shown, which also covers the
                        // state before any scan has run.
                        if (scanning) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text("Scanning for nearby devices...", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                        } else {
                            Text(
                                "Scan finished.",
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                            // A function reference is used, so each tap calls startScan directly
                            // with no extra wrapping.
                            OutlinedButton(onClick = vm::startScan) { Text("Scan again") }
                        }
                    }
                    // The !! is needed because a delegated property cannot be smart-cast after the
                    // null check.
                    if (scanError != null) Text(scanError!!, color = StatusColors.bad, style = MaterialTheme.typography.bodySmall)

                    // ── Step 4: the device list ─
                    val filtered = devices.filter {
                        // A blank query keeps every device. A null name is matched as an empty
                        // string, so an unnamed device can only match by address, and matching
                        // ignores case: "a4:c1" matches "A4:C1:…".
                        query.isBlank() ||
                            (it.name ?: "").contains(query, ignoreCase = true) ||
                            it.address.contains(query, ignoreCase = true)
                    }
                    // Both lists come from one flag, so every filtered device lands in exactly one
                    // of bonded or unbonded.
                    val bonded = filtered.filter { it.bonded }
                    val unbonded = filtered.filter { !it.bonded }

                    // The list has a bounded height and scrolls on its own.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 380.dp),
                    ) {
                        // Bonded group header + rows.
                        if (!isGeoMeasure) {
                            // The paired group is shown, with its header and empty hint, only for
                            // manufacturers other than GeoMeasure.
                            item { GroupHeader("Paired devices") }
                            if (bonded.isEmpty()) item { EmptyHint("No paired devices are visible yet.") }
                            // Compose rejects duplicate keys in one LazyColumn, so addresses must
                            // be unique. The bonded and unbonded lists are disjoint, so together
                            // they never repeat a key.
                            items(bonded, key = { it.address }) { d ->
                                DeviceRow(d, connectedAddress) { vm.connect(it); onDismiss() }
                            }
                        }

                        // Unpaired devices found by the scan, or every match for a GeoMeasure.
                        item { GroupHeader(if (isGeoMeasure) "Paired instruments" else "Discovered nearby") }
                        // For GeoMeasure the second group holds every filtered device, paired or
                        // not, so the empty check uses that list. Otherwise it checks only the
                        // unpaired devices.
                        if ((if (isGeoMeasure) filtered else unbonded).isEmpty()) {
                            // While a scan runs, an empty group reads as still searching rather
                            // than as a final "No devices found."
                            item { EmptyHint(if (scanning) "Scanning for nearby devices..." else "No devices found.") }
                        }
                        // Only one group is rendered for GeoMeasure, so passing the whole filtered
                        // list here cannot clash with the bonded keys.
                        items(if (isGeoMeasure) filtered else unbonded, key = { it.address }) { d ->
                            DeviceRow(d, connectedAddress) { vm.connect(it); onDismiss() }
                        }
                    }
                }
            } // READY ->
        }

        // This sits outside the readiness branch, so Close is present in every state and only
        // calls onDismiss.
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Close") }
    } // outer Column
}

// ── Device list pieces ────────────────────────────────────────────────────────

@Composable
private fun GroupHeader(label: String) {
    // Labels are uppercased at display time, so callers pass normal-case text.
    Text(
        label.uppercase(),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.secondary,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
    )
}

@Composable
private fun EmptyHint(text: String) {
    // The hint shares the secondary color with the group headers, so empty states read as notes
    // and not as errors.
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(vertical = 6.dp))
}

/**
 * The second line shows the address, plus the signal strength when rssi is known, e.g.
 * "AA:BB:CC:DD:EE:FF   -62 dBm".
 */
@Composable
private fun DeviceRow(d: DiscoveredDevice, connectedAddress: String?, onConnect: (DiscoveredDevice) -> Unit) {
    Column {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(d.name ?: "Unknown device", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text(
                    "${d.address}${if (d.rssi != null) "   ${d.rssi} dBm" else ""}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            // The address is compared by exact, case-sensitive equality, unlike the search. A null
            // connectedAddress never matches, so every row then shows Connect.
            if (d.address == connectedAddress) {
                Text("Connected", fontWeight = FontWeight.SemiBold, color = StatusColors.good)
            } else {
                // The row hands its own device to the callback; both callers connect and then
                // dismiss the sheet.
                Button(onClick = { onConnect(d) }) { Text("Connect") }
            }
        }
        HorizontalDivider()
    }
}

/**
 * A full-width button opens a dropdown of manufacturers. The choice is written to the view model
 * and read back through selectedManufacturer, so the sheet's scan effect and the list react to it.
 * Only the menu's open flag is kept locally.
 */
@Composable
fun ReceiverManufacturerField(vm: SurveyViewModel) {
    val selected by vm.selectedManufacturer.collectAsState()
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // The enum constant's name is shown as is, e.g. GEOMEASURE, with "Select" shown while
            // nothing is chosen.
            Text("Instrument Manufacturer \u00b7 ${selected?.name ?: "Select"}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The menu lists every manufacturer in enum declaration order, and picking the current
            // one again still calls selectManufacturer.
            ReceiverManufacturer.entries.forEach { mfr ->
                DropdownMenuItem(text = { Text(mfr.name) }, onClick = {
                    vm.selectManufacturer(mfr)
                    expanded = false
                })
            }
        }
    }
}
