package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator

/**
 * Same as navigateBackA: suspends, so it must run inside a coroutine.
 */
suspend fun navigateBackB(navigator: ThreePaneScaffoldNavigator<Any>) {
    navigator.navigateBack()
}
