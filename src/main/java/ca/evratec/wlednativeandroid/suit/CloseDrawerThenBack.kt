/*
 * Closes the drawer first, then runs onBack once the close call returns.
 */
package ca.evratec.wlednativeandroid.suit

import androidx.compose.material3.DrawerState

suspend fun closeDrawerThenBack(
    drawerState: DrawerState,
    onBack: () -> Unit
) {
    drawerState.close()
    onBack()
}
