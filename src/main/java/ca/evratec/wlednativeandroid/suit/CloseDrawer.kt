/*
 * Suspends until the given Material3 drawer state finishes closing the drawer.
 */
package ca.evratec.wlednativeandroid.suit

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
