/*
 * Moves the three-pane scaffold navigator back one step and suspends while the scaffold moves.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator

/**
 * The opt-in is required because ThreePaneScaffoldNavigator is an experimental adaptive API.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
suspend fun navigateBackOnBackOrDelete(navigator: ThreePaneScaffoldNavigator<Any>) {
    navigator.navigateBack()
}
