/*
 * Drives SuitControlScreen in a Robolectric activity, with one live stub controller and one stored
 * device that does not answer. It checks that tempo, dynamics, section and buddy reachability
 * appear on screen, and that the pattern controls change SuitEngine. It then taps Rave mode and
 * denies the microphone request. It expects SuitStreamerService to start anyway and the watchdog
 * to report running, and Stop to stop the service again. The engine, watchdog and streamer are
 * singletons, so tearDown stops all three.
 */
package ca.evratec.wlednativeandroid.suit

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ca.evratec.wlednativeandroid.model.Device
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
@Config(application = SuitTestApp::class)
class SuitControlScreenTest {

    /**
     * An empty rule, because the activity is built by Robolectric and its content is set by hand.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as SuitTestApp
    private val fox = LightController("Neon Fox", "a0b1c2000021", ledCount = 30).start()

    @After fun tearDown() {
        SuitAutoWatchdog.stop()
        SuitAutoWatchdog.markManualRunning(false)
        SuitEngine.stopEverything()
        fox.close()
    }

    /**
     * Waits up to 5 s for at least one node with this exact text; waitUntil throws on timeout.
     */
    private fun shows(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun screenShowsTheEngineAndBuddiesAndDrivesPatternsAndStreaming() {
        runBlocking {
            app.repo.insert(Device(fox.mac, fox.address, originalName = fox.name))
            // Nothing answers at this address, so the device should be listed by its custom name
            // as Offline.
            app.repo.insert(Device("a0b1c2000022", "127.0.0.1:1", customName = "Glow Owl"))
        }
        SuitAutoWatchdog.start(app)
        val viewModel = SuitViewModel(app.repo)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SuitControlScreen(onBack = {}, goToSettings = {}, viewModel = viewModel) }
        // Waits until the composed screen has started the engine, before beats and dynamics are
        // fed into it.
        compose.waitUntil(5_000) { SuitEngine.isInitialized() }

        // A manual beat at 128 BPM, expected on screen as "128 BPM".
        SuitEngine.injectManualBeatSafe(System.currentTimeMillis(), 128)
        // Energy 0.8 with section HIGH, expected on screen as "80% · HIGH".
        SuitEngine.audio.onDynamics(0.8f, 0.6f, "HIGH", -20f)
        shows("128 BPM")
        shows("80% · HIGH")
        // Only the stub controller counts as online.
        shows("1 buddy online")
        shows("Neon Fox")
        shows("Glow Owl")
        shows("Offline")

        // Tapping Beat must switch the engine to a pattern of the beat category.
        compose.onNodeWithText("Beat").performClick()
        assertEquals("beat", patternById(SuitEngine.currentPatternId).category)
        compose.onNodeWithText("Standby patterns").performScrollTo().performClick()
        compose.onNodeWithText("Sine Rest").performScrollTo().performClick()
        assertEquals(47, SuitEngine.currentPatternId)
        // Picking a pattern by hand turns auto mode off.
        assertTrue(!viewModel.autoMode.value)

        compose.onNodeWithText("Rave mode").performScrollTo().performClick()
        // The screen asks for RECORD_AUDIO and nothing else.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // Even with the microphone denied, the streamer service is started and the watchdog
        // reports running.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(SuitStreamerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(SuitAutoWatchdog.running.value)
        compose.onNodeWithText("Stop").performClick()
        // Stop stops the same service, and the button goes back to reading Rave mode.
        assertEquals(SuitStreamerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        shows("Rave mode")
    }
}
