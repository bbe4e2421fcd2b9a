/*
 * Shows the edit controls for one device: a custom-name field with a save button, a hidden switch,
 * and a delete button behind a confirmation dialog. Every change goes through DeviceEditViewModel.
 * After a confirmed delete, the caller's onDeleted runs right away, without waiting for the
 * repository call. The field text and the dialog flag are held with rememberSaveable keyed by MAC
 * address, so they survive configuration changes and start fresh for another device.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen.deviceEdit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.ui.settingsScreen.SwitchRow

/** The detail pane's edit section: custom name, hidden flag, and delete after a confirmation. */
@Composable
fun DeviceEdit(
    device: Device,
    onDeleted: () -> Unit,
    viewModel: DeviceEditViewModel = hiltViewModel(),
) {
    // Starts from the stored custom name. Keying by MAC means that switching devices drops any
    // unsaved text.
    var customName by rememberSaveable(device.macAddress) { mutableStateOf(device.customName) }
    var confirmDelete by rememberSaveable(device.macAddress) { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The placeholder shows the device's original name, the name used when the field is left
        // empty.
        OutlinedTextField(
            value = customName,
            onValueChange = { customName = it },
            label = { Text(stringResource(R.string.custom_name)) },
            placeholder = { Text(device.originalName) },
            supportingText = { Text(stringResource(R.string.leave_this_empty_to_use_the_device_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Enabled only when the trimmed text differs from the stored name, matching the trim the
        // view model applies. For example, stored "Desk" and typed "Desk " leave the button
        // disabled.
        Button(
            onClick = { viewModel.saveCustomName(device, customName) },
            enabled = customName.trim() != device.customName
        ) {
            Text(stringResource(R.string.rw_save))
        }
        // The switch shows device.isHidden as passed in, so it flips only once the caller supplies
        // the updated device.
        SwitchRow(stringResource(R.string.hidden_status), device.isHidden) { viewModel.setHidden(device, it) }
        OutlinedButton(onClick = { confirmDelete = true }) {
            Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
        }
    }
    if (confirmDelete) {
        // Confirming closes the dialog, launches the delete in the view model's scope, then calls
        // onDeleted without waiting for it. Cancel, or dismissing the dialog, only clears the
        // flag.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.are_you_sure)) },
            text = { Text(device.address) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    viewModel.delete(device)
                    onDeleted()
                }) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}
