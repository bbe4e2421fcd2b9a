/*
 * Runs the settings callback first, then suspends while the drawer closes.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.DrawerState

suspend fun openSettingsAndClose(
    openSettings: () -> Unit,
    drawerState: DrawerState,
) {
    openSettings()
    drawerState.close()
}
