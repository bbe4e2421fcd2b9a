/*
 * Toggles hidden-device visibility in the view model, then suspends until the drawer closes.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.DrawerState

suspend fun toggleHiddenDevicesAndClose(
    viewModel: DeviceListDetailViewModel,
    drawerState: DrawerState,
) {
    viewModel.toggleShowHiddenDevices()
    drawerState.close()
}
