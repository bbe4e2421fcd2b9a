/*
 * Wires the app's three screens into one Compose NavHost that opens on the device list/detail
 * screen. From there the user can push settings or the suit screen, and the suit screen can also
 * push settings. Each destination gets lambdas that call navigate or navigateUp on the shared
 * controller, so going back returns to whichever screen pushed it.
 */
package ca.evratec.wlednativeandroid.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import ca.evratec.wlednativeandroid.suit.SuitControlScreen
import ca.evratec.wlednativeandroid.ui.homeScreen.DeviceListDetail
import ca.evratec.wlednativeandroid.ui.settingsScreen.Settings

@Composable
fun MainNavHost(
    navController: NavHostController = rememberNavController(),
    startDeviceAddress: NavigationEvent? = null
) {
    NavHost(navController = navController, startDestination = DeviceListDetailScreen) {
        // Only this start destination receives startDeviceAddress.
        composable<DeviceListDetailScreen> {
            DeviceListDetail(
                startDeviceAddress = startDeviceAddress,
                goToSettings = {
                    navController.navigate(SettingsScreen)
                },
                goToSuit = {
                    navController.navigate(SuitScreen)
                }
            )
        }
        composable<SettingsScreen> {
            Settings(
                onBack = {
                    navController.navigateUp()
                }
            )
        }
        // Settings opened from here stacks above the suit screen, so its back action returns here.
        composable<SuitScreen> {
            SuitControlScreen(
                onBack = { navController.navigateUp() },
                goToSettings = { navController.navigate(SettingsScreen) }
            )
        }
    }
}
