/*
 * Opens the given drawer and suspends until it is open, so run it in a coroutine.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
