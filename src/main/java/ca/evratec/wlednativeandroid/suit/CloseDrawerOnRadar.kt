/*
 * Closes the drawer and returns only once the close call has finished.
 */
package ca.evratec.wlednativeandroid.suit

import androidx.compose.material3.DrawerState

suspend fun closeDrawerOnRadar(drawerState: DrawerState) {
    drawerState.close()
}
