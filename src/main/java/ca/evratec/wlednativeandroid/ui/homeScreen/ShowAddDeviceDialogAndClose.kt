/*
 * Asks the view model to show the add-device dialog, then suspends while the drawer closes.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.DrawerState

suspend fun showAddDeviceDialogAndClose(
    viewModel: DeviceListDetailViewModel,
    drawerState: DrawerState,
) {
    viewModel.showAddDeviceDialog()
    drawerState.close()
}
