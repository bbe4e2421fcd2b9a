/*
 * Draws the home list pane: a top bar with a menu button, then either an empty-state message or a
 * lazy list with one row per device. Each row's connection status and power state come from
 * DeviceWebsocketListViewModel.deviceStates, looked up by MAC address. A row with no entry shows
 * as disconnected with a disabled switch. Toggling a switch calls setOn, which sends the change
 * over that device's client if one exists.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClient
import ca.evratec.wlednativeandroid.service.websocket.WebsocketStatus
import ca.evratec.wlednativeandroid.ui.homeScreen.displayName

/** The list pane: the listed devices, each with its live connection status and on/off switch. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceList(
    devices: List<Device>,
    onMenu: () -> Unit,
    onSelect: (Device) -> Unit,
    viewModel: DeviceWebsocketListViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so the map is not read while the screen is stopped.
    val deviceStates by viewModel.deviceStates.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                navigationIcon = {
                    IconButton(onClick = onMenu) {
                        Icon(Icons.Filled.Menu, stringResource(R.string.description_menu_button))
                    }
                }
            )
        }
    ) { padding ->
        if (devices.isEmpty()) {
            // Shown when the list passed in is empty. The text is the only content.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.you_dont_have_any_visible_devices))
            }
        } else {
            LazyColumn(contentPadding = padding) {
                // Rows are keyed by MAC address, so a row keeps its state when devices reorder.
                // LazyColumn keys must be unique, so two devices with the same MAC address cannot
                // both be listed.
                items(devices, key = { it.macAddress }) { device ->
                    DeviceRow(
                        device = device,
                        deviceState = deviceStates[device.macAddress],
                        onClick = { onSelect(device) },
                        onPower = { viewModel.setOn(device, it) }
                    )
                }
            }
        }
    }
}

/**
 * A single row showing the display name, the address and the connection status, with a power
 * switch at the end.
 */
@Composable
private fun DeviceRow(
    device: Device,
    deviceState: WebsocketClient.DeviceState?,
    onClick: () -> Unit,
    onPower: (Boolean) -> Unit,
) {
    // A row drawn before its client exists shows as disconnected.
    val status = deviceState?.websocketStatus?.collectAsStateWithLifecycle()?.value
        ?: WebsocketStatus.DISCONNECTED
    // Null until the client reports state, and also when no client exists for this device.
    val stateInfo = deviceState?.stateInfo?.collectAsStateWithLifecycle()?.value
    // The switch shows on only when a reported state has isOn true. It can be used only while
    // connected with a state present; for example, CONNECTED with no state yet gives a disabled
    // switch that shows off. onPower receives the new checked value.
    ListItem(
        headlineContent = { Text(device.displayName) },
        supportingContent = {
            Column {
                Text(device.address)
                Text(
                    stringResource(
                        when (status) {
                            // The when has no else branch, so it must cover every status value;
                            // adding a status needs a branch here.
                            WebsocketStatus.CONNECTED -> R.string.websocket_connected
                            WebsocketStatus.CONNECTING -> R.string.websocket_connecting
                            WebsocketStatus.DISCONNECTED -> R.string.websocket_disconnected
                        }
                    )
                )
            }
        },
        trailingContent = {
            Switch(
                checked = stateInfo?.state?.isOn == true,
                onCheckedChange = onPower,
                enabled = status == WebsocketStatus.CONNECTED && stateInfo != null
            )
        },
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 4.dp)
    )
}
