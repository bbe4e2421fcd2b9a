/*
 * Closes the given drawer, suspending the caller until the close call returns.
 */
package ca.evratec.wlednativeandroid.suit

import androidx.compose.material3.DrawerState

suspend fun closeDrawerOnBrandColors(drawerState: DrawerState) {
    drawerState.close()
}
