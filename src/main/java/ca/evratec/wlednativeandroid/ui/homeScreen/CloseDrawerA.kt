package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.DrawerState

/**
 * Suspends until the close animation ends, so callers need a coroutine scope.
 */
suspend fun closeDrawerA(drawerState: DrawerState) {
    drawerState.close()
}
