/*
 * Draws the body of a caster profile editor form: text fields, a mountpoint lookup, two switches
 * and a Save button. All form values live in MutableState holders passed in by the caller, so
 * typing writes straight into shared state and recomposition redraws from it. portBad and portNum
 * are plain values fixed for this instance, so they reflect the port as it stood when the instance
 * was built. Lookups and saves run as coroutines on the caller's scope, and the outcome is
 * reported back through the same state holders or through onBack.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.data.db.CorsProfileEntity
import com.lanmevan.app.ntrip.MountpointInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountCorsEditorLambda2(
    private val nameDelegate: MutableState<String>,
    private val hostDelegate: MutableState<String>,
    private val portBad: Boolean,
    private val portDelegate: MutableState<String>,
    private val userDelegate: MutableState<String>,
    private val passDelegate: MutableState<String>,
    private val mountDelegate: MutableState<String>,
    private val scope: CoroutineScope,
    private val existing: CorsProfileEntity?,
    private val ws: WorkspaceViewModel,
    private val portNum: Int?,
    private val ggaDelegate: MutableState<Boolean>,
    private val autoDelegate: MutableState<Boolean>,
    private val id: Long?,
    private val onBack: () -> Unit,
    private val submittedDelegate: MutableState<Boolean>,
    private val showPassDelegate: MutableState<Boolean>,
    private val searchingDelegate: MutableState<Boolean>,
    private val discoveryErrorDelegate: MutableState<String?>,
    private val discoveredDelegate: MutableState<List<MountpointInfo>>,
) {
  /**
   * Ignores columnScope and emits its children in call order, so the form's visual order is the
   * order of the calls below.
   */
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
      // The name is kept untrimmed, but isBlank still marks an all-space name as an error. Field
      // errors only appear once submittedDelegate is true, which only the Save button sets.
      OutlinedTextField(
          value =
              nameDelegate.value,
          onValueChange = { v -> nameDelegate.value = v },
          modifier = Modifier.fillMaxWidth(),
          label =
              { Text("Name") },
          isError =
              submittedDelegate.value &&
                  nameDelegate.value.isBlank(),
          singleLine = true,
      )
      // Trimming on every keystroke makes a typed space vanish at once, so "  caster " is stored
      // as "caster".
      OutlinedTextField(
          value =
              hostDelegate.value,
          onValueChange = { v ->
            hostDelegate.value = v.trim()
          },
          modifier = Modifier.fillMaxWidth(),
          label =
              { Text("Caster host") },
          isError =
              submittedDelegate.value &&
                  hostDelegate.value.isBlank(),
          singleLine = true,
      )
      // Input such as "12a34567" keeps only its digits "1234567" and then the first five, giving
      // "12345". The error flag reads portBad rather than re-parsing this text.
      OutlinedTextField(
          value =
              portDelegate.value,
          onValueChange = { v ->
            // Keep digits only, at most five of them
            portDelegate.value = v.filter { ch -> ch.isDigit() }.take(5)
          },
          modifier = Modifier.fillMaxWidth(),
          label =
              { Text("Port") },
          isError = submittedDelegate.value &&
              portBad,
          singleLine = true,
          keyboardOptions =
              KeyboardOptions(
                  keyboardType = KeyboardType.Number),
      )
      // The username is trimmed but never checked, so a blank username is allowed by both lookup
      // and save.
      OutlinedTextField(
          value =
              userDelegate.value,
          onValueChange = { v ->
            userDelegate.value = v.trim()
          },
          modifier = Modifier.fillMaxWidth(),
          label =
              { Text("Username") },
          singleLine = true,
      )
      // The trailing icon and supporting text are built from showPassDelegate and existing;
      // toggling showPassDelegate switches between masked and plain text.
      OutlinedTextField(
          value =
              passDelegate.value,
          onValueChange = { v -> passDelegate.value = v },
          modifier = Modifier.fillMaxWidth(),
          label =
              { Text("Password") },
          visualTransformation =
              if (showPassDelegate.value) VisualTransformation.None
              else PasswordVisualTransformation(),
          singleLine = true,
          keyboardOptions =
              KeyboardOptions(
                  keyboardType = KeyboardType.Password),
          trailingIcon =
              { AccountCorsEditorLambda6(showPassDelegate)() },
          supportingText =
              { AccountCorsEditorLambda7(existing)() },
      )
      // Like the host, the mountpoint is trimmed per keystroke and required on save.
      OutlinedTextField(
          value =
              mountDelegate.value,
          onValueChange = { v ->
            mountDelegate.value = v.trim()
          },
          modifier = Modifier.fillMaxWidth(),
          label =
              { Text("Mountpoint") },
          isError =
              submittedDelegate.value &&
                  mountDelegate.value.isBlank(),
          singleLine = true,
      )
      // Clearing the error first removes any stale message before a new attempt. The button is
      // disabled while searchingDelegate is true, so only one lookup can run at a time.
      OutlinedButton(
          onClick =
              {
                discoveryErrorDelegate.value = null
                if (hostDelegate.value.isBlank() ||
                    portBad) {
                  discoveryErrorDelegate.value = "Enter a valid caster host and port"
                  return@OutlinedButton
                }
                searchingDelegate.value = true
                scope.launch {
                  // The try covers the network call only; the finally block always resets the
                  // spinner, including after an exception.
                  try {
                    // Reads host, user and password at launch time and passes existing along with
                    // them, so saved profile data is available to the fetch.
                    val list =
                        ws.corsManager.fetchSourceTable(
                            existing,
                            hostDelegate.value,
                            portNum,
                            userDelegate.value,
                            passDelegate.value,
                        )
                    // An empty result leaves any earlier discoveredDelegate list in place and only
                    // shows the message.
                    if (list.isEmpty()) {
                      discoveryErrorDelegate.value = "No mountpoints offered by this caster"
                    } else {
                      discoveredDelegate.value = list
                    }
                  } catch (e: Exception) {
                    // Falls back to a fixed text when the exception has no message.
                    discoveryErrorDelegate.value = e.message ?: "Could not reach the caster"
                  } finally {
                    searchingDelegate.value = false
                  }
                }
              },
          enabled = !searchingDelegate.value,
          modifier = Modifier.fillMaxWidth(),
      ) {
        Text("Find mountpoints")
      }
      // The spinner is shown from the moment the button is pressed until the finally block runs.
      if (searchingDelegate.value) {
          CircularProgressIndicator()
      }
      val error = discoveryErrorDelegate.value
      if (error != null) {
          Text(
              text = error,
              color =
                  MaterialTheme.colorScheme.error,
          )
        }
      // Both switches write straight into their state and are only read when Save runs.
      SwitchRow(
          title = "Send GGA position",
          description = "Most networks (VRS / nearest-base) need the rover position sent as NMEA GGA",
          checked = ggaDelegate.value,
          onCheckedChange = { v -> ggaDelegate.value = v },
      )
      SwitchRow(
          title = "Connect automatically",
          description = "Use this profile for auto-connect",
          checked = autoDelegate.value,
          onCheckedChange = { v ->
            autoDelegate.value = v
          },
      )
      Text(
          "The password is stored encrypted on this device and never written to logs.",
          color = MaterialTheme.colorScheme.secondary,
          style = MaterialTheme.typography.bodySmall,
      )
      // Pressing Save first turns on field error display, then stops if name, host or mountpoint
      // is blank or portBad is true, so nothing is saved until those are fixed.
      OutlinedButton(
          onClick =
              {
                submittedDelegate.value = true
                val name = nameDelegate.value
                val host = hostDelegate.value
                val mount = mountDelegate.value
                if (name.isBlank() || host.isBlank() ||
                    mount.isBlank() || portBad) {
                  return@OutlinedButton
                }
                scope.launch {
                  // name, host and mount are captured before launch, while the username, password
                  // and switch values are read when the coroutine runs. portNum!! relies on
                  // portBad being true whenever portNum is null.
                  val saveError = ws.saveCorsProfile(
                      id = id,
                      name = name,
                      host = host,
                      port = portNum!!,
                      mountpoint = mount,
                      username = userDelegate.value,
                      // An empty password is passed as null
                      password =
                          passDelegate.value.ifEmpty { null },
                      sendGga = ggaDelegate.value,
                      autoConnect = autoDelegate.value,
                  )
                  // Null means saved; otherwise the reason is shown and the form stays open.
                  if (saveError == null) onBack() else ws.postMessage(saveError)
                }
              },
          modifier = Modifier.fillMaxWidth(),
      ) {
          // The Save button is never disabled; repeated presses each launch a separate save.
          Text("Save")
      }
  }
}
