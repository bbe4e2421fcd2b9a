/*
 * Hosts the Compose UI. The intent that launched the activity, and any later one delivered to it,
 * goes to MainViewModel.handleIntent. MainNavHost renders inside RavewearTheme and takes the start
 * device collected from the ViewModel's flow.
 */
package ca.evratec.wlednativeandroid.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ca.evratec.wlednativeandroid.ui.theme.RavewearTheme
import dagger.hilt.android.AndroidEntryPoint

/** Hosts the app's screens ([MainNavHost]) in its theme; SplashActivity hands on to it. */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Skipped after recreation, because the retained ViewModel already holds the event.
        // Re-handling the same intent would emit a new NavigationEvent and reopen the device.
        if (savedInstanceState == null) viewModel.handleIntent(intent)
        setContent {
            // Collection pauses while the activity is below STARTED, and the latest value is read
            // again on return.
            val startDevice by viewModel.startDevice.collectAsStateWithLifecycle()
            RavewearTheme {
                MainNavHost(startDeviceAddress = startDevice)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        viewModel.handleIntent(intent)
    }
}
