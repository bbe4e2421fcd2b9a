/*
 * Builds the home screen: a modal drawer wraps a list/detail pane scaffold. The scaffold's
 * navigator holds the selected device's MAC address as destination content. Device lists and flags
 * come from DeviceListDetailViewModel flows. Socket states come from DeviceWebsocketListViewModel,
 * which is handed the listed devices each time they change. The detail pane resolves the MAC
 * against all stored devices and shows the edit and update sections for the match. Back presses
 * close an open drawer first, then step the navigator back.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.navigation.rememberListDetailPaneScaffoldNavigator
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClient
import ca.evratec.wlednativeandroid.ui.NavigationEvent
import ca.evratec.wlednativeandroid.ui.homeScreen.deviceAdd.DeviceAdd
import ca.evratec.wlednativeandroid.ui.homeScreen.deviceAdd.DeviceAddViewModel
import ca.evratec.wlednativeandroid.ui.homeScreen.deviceEdit.DeviceEdit
import ca.evratec.wlednativeandroid.ui.homeScreen.deviceEdit.DeviceEditViewModel
import ca.evratec.wlednativeandroid.ui.homeScreen.list.DeviceList
import ca.evratec.wlednativeandroid.ui.homeScreen.list.DeviceWebsocketListViewModel
import ca.evratec.wlednativeandroid.ui.homeScreen.update.UpdateInstalling
import ca.evratec.wlednativeandroid.ui.homeScreen.update.UpdateInstallingViewModel
import kotlinx.coroutines.launch

/** The name shown for a device: its custom name, else the name it reports, else its address. */
val Device.displayName: String
    get() = customName.ifBlank { originalName }.ifBlank { address }

/**
 * The home screen: a drawer over a list/detail pane pair. The detail pane shows the device whose
 * MAC address the navigator holds; [startDeviceAddress] opens that device's detail on arrival.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
@Composable
fun DeviceListDetail(
    startDeviceAddress: NavigationEvent?,
    goToSettings: () -> Unit,
    goToSuit: () -> Unit,
    viewModel: DeviceListDetailViewModel = hiltViewModel(),
    websocketViewModel: DeviceWebsocketListViewModel = hiltViewModel(),
    addViewModel: DeviceAddViewModel = hiltViewModel(),
    editViewModel: DeviceEditViewModel = hiltViewModel(),
    updateViewModel: UpdateInstallingViewModel = hiltViewModel(),
) {
    // Drawer and navigator calls suspend, so they run in this scope. The scope is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Content is typed Any, but both navigateTo calls here pass a device's macAddress string,
    // which the detail pane then compares with stored devices.
    val navigator = rememberListDetailPaneScaffoldNavigator<Any>()
    val allDevices by viewModel.allDevices.collectAsStateWithLifecycle()
    val listedDevices by viewModel.listedDevices.collectAsStateWithLifecycle()
    val showHiddenDevices by viewModel.showHiddenDevices.collectAsStateWithLifecycle()
    val isAddDeviceDialogVisible by viewModel.isAddDeviceDialogVisible.collectAsStateWithLifecycle()
    val deviceStates by websocketViewModel.deviceStates.collectAsStateWithLifecycle()

    // Keyed on the list, so the effect restarts whenever the shown devices change, including when
    // hidden devices are toggled.
    LaunchedEffect(listedDevices) { websocketViewModel.update(listedDevices) }
    // NavigationEvent compares by identity, so a second deep link to the same MAC is a new key and
    // navigates again. A null event or an unknown MAC returns without navigating. Navigation uses
    // the stored device's macAddress, not the link's text. For example, a link with "AA:BB"
    // matching a stored "aa:bb" navigates with "aa:bb", which the detail pane's exact comparison
    // then finds.
    LaunchedEffect(startDeviceAddress) {
        val device = startDeviceAddress?.let { viewModel.findDevice(it.macAddress) } ?: return@LaunchedEffect
        navigator.navigateTo(ListDetailPaneScaffoldRole.Detail, device.macAddress)
    }
    // The two conditions never hold together. With the drawer open, back closes it. With the
    // drawer closed and navigator history present, back pops the detail. Otherwise neither handler
    // is enabled, and back passes to the next handler.
    BackHandler(drawerState.isOpen) { scope.launch { closeDrawerOnBack(drawerState) } }
    BackHandler(drawerState.isClosed && navigator.canNavigateBack()) { scope.launch { navigateBackOnBackOrDelete(navigator) } }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // weight(1f) lets the title take the free width, pushing the close button to the
                // row's end.
                Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.app_name),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = { scope.launch { closeDrawerOnDismiss(drawerState) } }) {
                        Icon(Icons.Filled.Close, stringResource(R.string.dismiss))
                    }
                }
                // goToSuit runs at once, then the close animation suspends in the item's own
                // scope. If the navigation removes this screen from composition, that scope is
                // cancelled and the close stops there.
                DrawerItem(stringResource(R.string.rw_rave_mode)) {
                    goToSuit()
                    closeDrawerOnRaveMode(drawerState)
                }
                DrawerItem(stringResource(R.string.add_a_device)) {
                    showAddDeviceDialogAndClose(viewModel, drawerState)
                }
                DrawerItem(
                    stringResource(if (showHiddenDevices) R.string.hide_hidden_devices else R.string.show_hidden_devices)
                ) {
                    toggleHiddenDevicesAndClose(viewModel, drawerState)
                }
                DrawerItem(stringResource(R.string.settings)) {
                    openSettingsAndClose(goToSettings, drawerState)
                }
            }
        }
    ) {
        ListDetailPaneScaffold(
            directive = navigator.scaffoldDirective,
            value = navigator.scaffoldValue,
            listPane = {
                AnimatedPane {
                    // The list shows listedDevices. Selecting a device navigates with its MAC, the
                    // same key the detail pane looks up.
                    DeviceList(
                        devices = listedDevices,
                        onMenu = { scope.launch { openDrawer(drawerState) } },
                        onSelect = { navigator.navigateTo(ListDetailPaneScaffoldRole.Detail, it.macAddress) },
                        viewModel = websocketViewModel
                    )
                }
            },
            detailPane = {
                AnimatedPane {
                    // The lookup uses allDevices, not listedDevices, so an open hidden device
                    // stays shown after hidden devices are switched off. The result is null with
                    // no destination or after the device is deleted, and the placeholder text is
                    // shown instead.
                    val device = allDevices.find { it.macAddress == navigator.currentDestination?.content }
                    if (device == null) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(stringResource(R.string.select_a_device_from_the_list))
                        }
                    } else {
                        // onBack is null when the navigator has nothing to go back to, which hides
                        // the back arrow. onDeleted always steps back, so a deleted device's
                        // detail does not stay open.
                        DeviceDetail(
                            device = device,
                            deviceState = deviceStates[device.macAddress],
                            onBack = if (navigator.canNavigateBack()) {
                                { scope.launch { navigateBackOnBackButton(navigator) } }
                            } else null,
                            onDeleted = { scope.launch { navigateBackOnBackOrDelete(navigator) } },
                            editViewModel = editViewModel,
                            updateViewModel = updateViewModel
                        )
                    }
                }
            }
        )
    }
    // Dismissing clears the flag through hideAddDeviceDialog. DeviceAdd also calls it itself once
    // a device is added.
    if (isAddDeviceDialogVisible) {
        DeviceAdd(onDismiss = viewModel::hideAddDeviceDialog, viewModel = addViewModel)
    }
}

@Composable
private fun DrawerItem(label: String, onClick: suspend () -> Unit) {
    // Each item has its own scope, so a suspending click action, such as a drawer close, can run
    // to completion after the click.
    val scope = rememberCoroutineScope()
    // selected is always false: these items trigger actions and do not mark a current destination.
    NavigationDrawerItem(
        label = { Text(label) },
        selected = false,
        onClick = { scope.launch { onClick() } },
        modifier = Modifier.padding(horizontal = 12.dp)
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeviceDetail(
    device: Device,
    deviceState: WebsocketClient.DeviceState?,
    onBack: (() -> Unit)?,
    onDeleted: () -> Unit,
    editViewModel: DeviceEditViewModel,
    updateViewModel: UpdateInstallingViewModel,
) {
    // Null when the device has no socket state or that state has no info yet. The update section
    // then receives a null installed version.
    val stateInfo = deviceState?.stateInfo?.collectAsStateWithLifecycle()?.value
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(device.displayName) },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.description_back_button))
                        }
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            // Both sections share one scrolling column, so a long edit form and the update section
            // scroll together.
            DeviceEdit(device = device, onDeleted = onDeleted, viewModel = editViewModel)
            UpdateInstalling(device = device, installedVersion = stateInfo?.info?.version, viewModel = updateViewModel)
        }
    }
}
