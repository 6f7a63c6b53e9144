/*
 * Shows a Compose licence screen built from a LicenceUiState and passes user actions to a
 * LicenceController. The screen itself keeps only its form text and dialog flags. The activation
 * field and the request form appear only when the state is ready and not allowed, and the verify
 * and deactivate buttons appear once claims exist. Requests and deactivation go through
 * confirmation dialogs drawn after the main column, so they overlay it. The controller is called
 * only from each dialog's confirm button. Every action button is disabled while state.busy is
 * true.
 */
package com.lanmevan.app.licensing

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lanmevan.app.R

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun LicenceScreen(
    state: LicenceUiState,
    controller: LicenceController,
    onCancel: (() -> Unit)? = null,
    canDeactivate: Boolean = true,
) {
    // This text and these flags are held in remember, so they survive recomposition but are lost
    // when the composable leaves composition. None of them reach the controller until a button is
    // pressed.
    var key by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var showRequestForm by remember { mutableStateOf(false) }
    var showConfirmRequest by remember { mutableStateOf(false) }
    var showConfirmDeactivate by remember { mutableStateOf(false) }
    // When onCancel is null, BackHandler is disabled and the system back press passes on to
    // whatever handles it outside this screen.
    BackHandler(enabled = onCancel != null) { onCancel?.invoke() }

    // safeDrawingPadding and imePadding come before verticalScroll, so the scroll viewport itself
    // shrinks when the keyboard opens. The 20dp padding lies inside the scrolled content.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (onCancel != null) {
            TextButton(onClick = onCancel) { Text("Back") }
        }

        Image(
            painter = painterResource(id = R.drawable.geo3nex_logo),
            contentDescription = null,
            modifier = Modifier.size(56.dp),
        )
        Text("GEO3NEX Mobile", style = MaterialTheme.typography.headlineSmall)
        Text(
            if (state.allowed) "GEO3NEX Licence" else "Activate GEO3NEX",
            style = MaterialTheme.typography.titleLarge,
        )
        Text(state.status)
        state.claims?.let { claims ->
            Text("Licence type: ${claims.plan}")
            // Plan and status are compared to exact strings. Any plan other than "Lifetime" shows
            // an expiry, and only an exactly "Active" status shows the offline deadline.
            if (claims.plan != "Lifetime") Text("Expires: ${claims.expires.licenceDate()}")
            if (claims.status == "Active") {
                Text("Online verification required by ${claims.offlineUntil.licenceDate()}.")
            }
        }

        if (state.ready && !state.allowed) {
            // The input is cut to 40 characters on every change and masked with
            // PasswordVisualTransformation. A 50-character paste therefore keeps only its first 40
            // characters, with no warning.
            OutlinedTextField(
                value = key,
                onValueChange = { key = it.take(40) },
                label = { Text("Licence code") },
                enabled = !state.busy,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The key is cleared as soon as activate is called, before any result arrives, so
            // after a failed attempt the code must be typed again.
            Button(
                onClick = { controller.activate(key); key = "" },
                enabled = !state.busy && key.isNotBlank(),
            ) { Text("Activate") }
        }

        if (state.claims != null) {
            OutlinedButton(
                onClick = { controller.verifyNow() },
                enabled = !state.busy,
            ) { Text("Verify now") }
            // Deactivated claims still offer Verify now but hide the other two buttons.
            // Re-activate is the same verifyNow call with the flag set to true.
            if (state.claims.status != "Deactivated") {
                OutlinedButton(
                    onClick = { controller.verifyNow(true) },
                    enabled = !state.busy,
                ) { Text("Re-activate") }
                OutlinedButton(
                    onClick = { showConfirmDeactivate = true },
                    enabled = !state.busy && canDeactivate,
                ) { Text("Deactivate licence") }
            }
        }

        if (state.ready && !state.allowed) {
            // Hiding the form keeps the name and email text, because that state is held outside
            // the if.
            OutlinedButton(
                onClick = { showRequestForm = !showRequestForm },
                enabled = !state.busy,
            ) { Text("Request licence") }
            if (showRequestForm) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(120) },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.take(200) },
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = { showConfirmRequest = true },
                    enabled = !state.busy && name.isNotBlank() && email.isNotBlank(),
                ) { Text("Submit request") }
            }
            // Check approval is offered whenever activation is possible, even when there is no
            // requestId yet.
            OutlinedButton(
                onClick = controller::checkRequest,
                enabled = !state.busy,
            ) { Text("Check approval") }
        }
        state.requestId?.let { id ->
            Text("Request ID: $id")
            // A status of "New" is shown as "Pending approval"; any other status is shown as it
            // is.
            Text("Request status: ${if (state.requestStatus == "New") "Pending approval" else state.requestStatus}")
            // Only the exact strings "Approved" or "Completed" add the note about the code being
            // sent separately.
            if (state.requestStatus in setOf("Approved", "Completed")) {
                Text("O3NEX will provide your licence code separately.")
            }
        }
        if (state.busy) Text("Contacting licence server…")
        state.message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }

    // Confirming closes both the dialog and the form before calling request with the current name
    // and email. The fields are not cleared, so a later request sends the same details again.
    if (showConfirmRequest) {
        AlertDialog(
            onDismissRequest = { showConfirmRequest = false },
            title = { Text("Send licence request") },
            text = { Text("A licence request will be created with the details you entered.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirmRequest = false
                        showRequestForm = false
                        controller.request(name, email)
                    },
                ) { Text("Send") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmRequest = false }) { Text("Cancel") }
            },
        )
    }

    // Tapping outside the dialog or pressing Keep licence only clears the flag. deactivate runs
    // only from the confirm button.
    if (showConfirmDeactivate) {
        AlertDialog(
            onDismissRequest = { showConfirmDeactivate = false },
            title = { Text("Deactivate licence") },
            text = { Text("This licence will stop working on this device and becomes available to another device.") },
            confirmButton = {
                TextButton(
                    onClick = { showConfirmDeactivate = false; controller.deactivate() },
                ) { Text("Deactivate") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDeactivate = false }) { Text("Keep licence") }
            },
        )
    }
}

/**
 * Formats an Instant with a medium date and a short time, using the default locale and the system
 * default zone. The same instant can therefore show a different day on devices set to different
 * zones.
 */
private fun Instant.licenceDate(): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(this)
