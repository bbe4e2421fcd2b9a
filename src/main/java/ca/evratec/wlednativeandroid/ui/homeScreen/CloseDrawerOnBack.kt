/*
 * Closes the given drawer and suspends until it is closed, so call it from a coroutine.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.DrawerState

suspend fun closeDrawerOnBack(drawerState: DrawerState) {
    drawerState.close()
}
