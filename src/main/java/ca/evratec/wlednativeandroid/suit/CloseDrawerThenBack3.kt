/*
 * Waits for the drawer to close, then calls onBack; if close throws, onBack is skipped.
 */
package ca.evratec.wlednativeandroid.suit

import androidx.compose.material3.DrawerState

suspend fun closeDrawerThenBack3(
    drawerState: DrawerState,
    onBack: () -> Unit
) {
    drawerState.close()
    onBack()
}
