/*
 * Calls onBack only after close returns, so the drawer is shut first.
 */
package ca.evratec.wlednativeandroid.suit

import androidx.compose.material3.DrawerState

suspend fun closeDrawerThenBack2(
    drawerState: DrawerState,
    onBack: () -> Unit
) {
    drawerState.close()
    onBack()
}
