/*
 * Renders the firmware-update settings card from state held by FirmwareViewModel, keeping no state
 * of its own. FirmwareOptions collects five flows (manifest, devices, per-device UI, and the two
 * auto-update flags) and redraws whenever any of them emits. For each device it picks that
 * device's firmware UI state and the manifest, then hands them to DeviceRow. DeviceRow works out a
 * busy flag from the update state, which gates its buttons and picks its status line. Button
 * presses go back to the view model through probeDevice and flashDevice, with a force flag telling
 * the normal update apart from a forced flash.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.service.api.ravewear.RavewearManifest
import ca.evratec.wlednativeandroid.service.firmware.FirmwareUpdateState

/**
 * Settings card for firmware updates: manifest status, auto-update toggles
 * and per-device probe / flash actions.
 */
@Composable
fun FirmwareOptions(viewModel: FirmwareViewModel = hiltViewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // card does not consume updates while the screen is in the background.
    val manifestState by viewModel.manifest.collectAsStateWithLifecycle()
    val devices by viewModel.devices.collectAsStateWithLifecycle()
    val perDevice by viewModel.perDevice.collectAsStateWithLifecycle()
    val autoCheckEnabled by viewModel.autoCheck.collectAsStateWithLifecycle()
    val autoInstall by viewModel.autoInstall.collectAsStateWithLifecycle()

    Card(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = stringResource(R.string.rw_firmware_title),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )

            // Binding the state to m lets each branch smart-cast it. Idle and Loading share the
            // same checking text, and an Error puts its message into the error format string.
            when (val m = manifestState) {
                is FirmwareViewModel.ManifestState.Idle,
                is FirmwareViewModel.ManifestState.Loading ->
                    Text(
                        stringResource(R.string.rw_firmware_checking),
                        style = MaterialTheme.typography.bodySmall
                    )
                is FirmwareViewModel.ManifestState.Ready ->
                    ManifestSummary(m.manifest)
                is FirmwareViewModel.ManifestState.Error ->
                    Text(
                        stringResource(R.string.rw_firmware_manifest_error, m.message),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
            }

            // The result of a refresh is not handled here; it arrives through the manifest flow
            // and re-runs the when above.
            TextButton(onClick = { viewModel.refreshManifest() }) {
                Text(stringResource(R.string.rw_firmware_check))
            }

            Spacer(Modifier.height(4.dp))

            // Toggles are forwarded to the view model setters, and the value passed in is the one
            // collected from the view model's flows.
            SwitchRow(
                stringResource(R.string.rw_firmware_auto_check),
                autoCheckEnabled,
                viewModel::setAutoCheck
            )
            SwitchRow(
                stringResource(R.string.rw_firmware_auto_install),
                autoInstall,
                viewModel::setAutoInstall
            )
            Text(
                stringResource(R.string.rw_firmware_auto_install_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.rw_firmware_devices),
                style = MaterialTheme.typography.labelMedium
            )

            if (devices.isEmpty()) {
                Text(
                    stringResource(R.string.rw_firmware_no_devices),
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                for (device in devices) {
                    // Per-device state is keyed by MAC address. A device with no entry gets a
                    // default DeviceFirmwareUi, so its row still renders before any probe has run.
                    val ui = perDevice[device.macAddress]
                        ?: FirmwareViewModel.DeviceFirmwareUi()
                    // The safe cast gives null for Idle, Loading and Error, and a null manifest
                    // disables that row's Update button.
                    val manifest = (manifestState as? FirmwareViewModel.ManifestState.Ready)?.manifest
                    // Each lambda captures the loop's own device, so a press on one row probes or
                    // flashes only that device.
                    DeviceRow(
                        device = device,
                        ui = ui,
                        manifest = manifest,
                        onProbe = { viewModel.probeDevice(device) },
                        onFlash = { force -> viewModel.flashDevice(device, force) }
                    )
                }
            }
        }
    }
}

@Composable
private fun ManifestSummary(manifest: RavewearManifest) {
    Column {
        Text(
            stringResource(R.string.rw_firmware_server_version, manifest.version),
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            stringResource(R.string.rw_firmware_target, manifest.target),
            style = MaterialTheme.typography.bodySmall
        )
        // A changelog that is null or only whitespace is skipped instead of showing an empty line.
        manifest.changelog?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun DeviceRow(
    device: Device,
    ui: FirmwareViewModel.DeviceFirmwareUi,
    manifest: RavewearManifest?,
    onProbe: () -> Unit,
    onFlash: (force: Boolean) -> Unit
) {
    // Fallback chain: with customName "  " and originalName "Strip", the blank custom name is
    // skipped and "Strip" is shown. If both are null or blank, the address is used.
    val name = device.customName?.takeIf { it.isNotBlank() }
        ?: device.originalName?.takeIf { it.isNotBlank() }
        ?: device.address

    val state = ui.state
    // Only these five in-progress states count as busy. ManifestReady, Success, Error and any
    // other state leave the buttons enabled.
    val busy = state is FirmwareUpdateState.CheckingManifest ||
        state is FirmwareUpdateState.Downloading ||
        state is FirmwareUpdateState.Verifying ||
        state is FirmwareUpdateState.Flashing ||
        state is FirmwareUpdateState.Rebooting

    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.bodyMedium)
                // A null installedVersion shows the localized unknown text after the address.
                Text(
                    text = "${device.address} · ${ui.installedVersion ?: stringResource(R.string.rw_firmware_unknown)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Probing is blocked while an update runs and while a probe for this device is already
            // in flight.
            OutlinedButton(onClick = onProbe, enabled = !busy && !ui.probing) {
                Text(stringResource(R.string.rw_firmware_refresh))
            }
            Spacer(Modifier.width(6.dp))
            // The normal update needs a loaded manifest and passes force = false.
            Button(
                onClick = { onFlash(false) },
                enabled = !busy && manifest != null
            ) {
                Text(stringResource(R.string.rw_firmware_update))
            }
        }

        // Status surface
        when (state) {
            is FirmwareUpdateState.Downloading -> LinearProgressIndicator(
                progress = { state.progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
            )
            is FirmwareUpdateState.ManifestReady -> {
                // When an update is available nothing is printed here; the enabled Update button
                // is the cue.
                if (!state.updateAvailable) {
                    Text(
                        stringResource(R.string.rw_firmware_up_to_date),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            is FirmwareUpdateState.Success ->
                Text(
                    stringResource(R.string.rw_firmware_flashed, state.newVersion ?: "?"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            is FirmwareUpdateState.Error ->
                Text(
                    state.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            else -> {}
        }
        // The separate ui.error is hidden while the state is itself an Error, so that case shows
        // only one error line.
        ui.error?.takeIf { state !is FirmwareUpdateState.Error }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }

        // Force-flash action, shown disabled while an update is in progress.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // The forced flash (force = true) depends only on busy, not on the manifest, so it
            // stays enabled even when no manifest has loaded. While busy, its label switches to
            // the working text.
            TextButton(onClick = { onFlash(true) }, enabled = !busy) {
                Text(stringResource(if (busy) R.string.rw_firmware_working else R.string.rw_firmware_force_flash))
            }
        }
    }
}
