/*
 * Suspends until the given Material3 drawer state finishes opening the drawer.
 */
package ca.evratec.wlednativeandroid.suit

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
