/*
 * Closes the drawer, then calls onOpenSettings; if close throws, onOpenSettings is skipped.
 */
package ca.evratec.wlednativeandroid.suit

import androidx.compose.material3.DrawerState

suspend fun closeDrawerThenOpenSettings(
    drawerState: DrawerState,
    onOpenSettings: () -> Unit
) {
    drawerState.close()
    onOpenSettings()
}
