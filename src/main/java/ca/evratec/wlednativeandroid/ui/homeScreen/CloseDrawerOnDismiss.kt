/*
 * Closes the drawer after a dismiss; it suspends until closing completes.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.DrawerState

suspend fun closeDrawerOnDismiss(drawerState: DrawerState) {
    drawerState.close()
}
