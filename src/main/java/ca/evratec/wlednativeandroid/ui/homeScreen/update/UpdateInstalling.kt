/*
 * Shows one device's firmware section. It reads the install state from
 * UpdateInstallingViewModel.states by MAC address and treats a missing entry as Idle. While isBusy
 * holds, it shows an installing message and a progress bar, which is determinate only during
 * Downloading. Otherwise it shows the last result and an install button that passes the reported
 * version to install.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.service.firmware.FirmwareUpdateState

/**
 * The detail pane's firmware section: the version the device reports, an install button, and
 * the install's progress and result.
 */
@Composable
fun UpdateInstalling(
    device: Device,
    installedVersion: String?,
    viewModel: UpdateInstallingViewModel = hiltViewModel(),
) {
    val states by viewModel.states.collectAsStateWithLifecycle()
    // A device with no install started yet has no entry, so Idle is used.
    val state = states[device.macAddress] ?: FirmwareUpdateState.Idle
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A null reported version shows the unknown-firmware text instead.
        Text(
            stringResource(R.string.version_v_num, installedVersion ?: stringResource(R.string.rw_firmware_unknown)),
            style = MaterialTheme.typography.bodyMedium
        )
        // Busy also covers ManifestReady with an update available, so the button stays hidden from
        // the manifest check until Success or Error.
        if (UpdateInstallingViewModel.isBusy(state)) {
            Text(stringResource(R.string.installing_update))
            if (state is FirmwareUpdateState.Downloading) {
                // The bar is filled from the Downloading state's progress. The other busy states
                // get an indeterminate bar.
                LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            Text(
                stringResource(R.string.please_do_not_close_the_app_or_turn_off_the_device),
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // A ManifestReady that reaches here has no update available, so it shows the
            // up-to-date text. Success without a new version shows "?".
            when (state) {
                is FirmwareUpdateState.ManifestReady -> Text(stringResource(R.string.your_device_is_up_to_date))
                is FirmwareUpdateState.Success -> Text(
                    stringResource(R.string.update_completed, state.newVersion ?: "?"),
                    color = MaterialTheme.colorScheme.primary
                )
                is FirmwareUpdateState.Error -> Text(
                    stringResource(R.string.update_failed, state.message),
                    color = MaterialTheme.colorScheme.error
                )
                else -> {}
            }
            // The button stays after success or an up-to-date check, so pressing it runs the check
            // again. install ignores the call while this device is busy.
            Button(onClick = { viewModel.install(device, installedVersion) }) {
                Text(stringResource(R.string.install_update))
            }
        }
    }
}
