package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator

/**
 * Same as navigateBackOnBackOrDelete: suspends, so it must run inside a coroutine.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
suspend fun navigateBackOnBackButton(navigator: ThreePaneScaffoldNavigator<Any>) {
    navigator.navigateBack()
}
