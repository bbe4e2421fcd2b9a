/*
 * Closes the drawer for rave mode; it suspends until the drawer is closed.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.DrawerState

suspend fun closeDrawerOnRaveMode(drawerState: DrawerState) {
    drawerState.close()
}
