/*
 * Shows the splash content for a fixed delay, then starts MainActivity with the incoming intent's
 * data and action, and closes itself.
 */
package ca.evratec.wlednativeandroid.ui

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect

import kotlinx.coroutines.delay

class SplashActivity : ComponentActivity() {

    companion object {
        // Total visible time the launch splash is on screen before handing off.
        private const val SPLASH_MS = 1400L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SplashContent()
            // The Unit key runs this once per composition; if the activity is recreated, the delay
            // starts over.
            LaunchedEffect(Unit) {
                delay(SPLASH_MS)
                // Hand off to the real main activity, preserving any deep-link /
                // intent payload.
                val next = Intent(this@SplashActivity, MainActivity::class.java).apply {
                    data = intent?.data
                    action = intent?.action
                    // CLEAR_TASK with NEW_TASK wipes the current task, so pressing back in
                    // MainActivity cannot return to this splash.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(next)
                @Suppress("DEPRECATION")
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finish()
            }
        }
    }
}
