/*
 * Robolectric UI tests for the Settings screen, built on the app's real repositories: a Room
 * device database, DataStore preferences and an OkHttp/Moshi API factory from AppContainer. View
 * models come from one shared ViewModelStore that is cleared after each test. The first test picks
 * the Dark theme and checks both the rendered background and the stored setting. It then flips the
 * firmware auto-check switch and watches the unique periodic WorkManager job get enqueued and
 * cancelled, turns on auto-install, and presses Back. The second test serves firmware 1.2.0
 * locally to a controller that already runs 1.2.0, and checks that Force update still uploads it
 * once.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ca.evratec.wlednativeandroid.AppContainer
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.di.NetworkModule
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.repository.ThemeSetting
import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository
import ca.evratec.wlednativeandroid.service.DeviceFirstContactService
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import ca.evratec.wlednativeandroid.service.firmware.FirmwareRepository
import ca.evratec.wlednativeandroid.ui.theme.RavewearTheme
import ca.evratec.wlednativeandroid.ui.theme.ThemeViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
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
import stubs.FirmwareServer
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The empty rule owns no activity, which lets each test set its content on an activity built
     * by Robolectric and still query it through the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val http = AppContainer.provideOkHttpClient()
    private val moshi = AppContainer.provideMoshi()
    private val apis = DeviceApiFactory(http, moshi)
    private val repo = DeviceRepository(AppContainer.provideDeviceDao(AppContainer.provideDevicesDatabase(app)))
    private val prefs = UserPreferencesRepository(AppContainer.providePreferencesDataStore(app))
    /**
     * It holds every view model made by vm(), and close() clears it after each test so their
     * onCleared runs.
     */
    private val store = ViewModelStore()

    @After fun close() = store.clear()

    /**
     * The provider caches by class in the store, so a second call for the same T within one test
     * returns the first instance and never calls make.
     */
    private inline fun <reified T : ViewModel> vm(crossinline make: () -> T): T =
        ViewModelProvider.create(store, viewModelFactory { initializer { make() } })[T::class]

    /**
     * get() blocks on the future; singleOrNull gives null when no work or more than one entry
     * exists under the unique name.
     */
    private fun periodicCheck(): WorkInfo.State? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("ravewear.firmware.periodic").get().singleOrNull()?.state

    /**
     * The flow's first value is read only after the UI shows the new switch state, so the check
     * sees the write the click caused.
     */
    private fun toggle(label: String, expect: Boolean, stored: Flow<Boolean>) {
        compose.onNodeWithText(label).performScrollTo().performClick()
        val shown = hasText(label) and if (expect) isOn() else isOff()
        // waitUntil polls until the condition holds and throws if 5,000 ms pass first.
        compose.waitUntil(5_000) { compose.onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(expect, runBlocking { stored.first() })
    }

    @Test
    fun firmwareTogglesAndThemePersistAndBackLeaves() {
        // WorkManager throws if it is initialized twice, so the guard lets this run whether or not
        // it was set up earlier in the process.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // Port 1 on loopback has no firmware server, so this test never receives a manifest.
        NetworkModule.firmwareBaseUrl = "http://127.0.0.1:1/"
        val firmware = FirmwareRepository(app, NetworkModule.provideRavewearApi(http, moshi), apis)
        val settings = vm { SettingsViewModel(prefs, DeviceFirstContactService(repo, apis)) }
        val firmwareOptions = vm { FirmwareViewModel(app, firmware, repo, apis, prefs) }
        val theme = vm { ThemeViewModel(prefs) }
        var background = Color.Unspecified
        var back = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RavewearTheme(theme) {
                background = MaterialTheme.colorScheme.background
                Settings(onBack = { back = true }, viewModel = settings, firmwareViewModel = firmwareOptions)
            }
        }

        compose.waitForIdle()
        // Before any theme is chosen, the background must equal the light scheme's background
        // colour.
        assertEquals(Color(app.getColor(R.color.md_theme_light_background)), background)
        compose.onNodeWithText("Dark").performClick()
        // waitForIdle runs inside the poll so recomposition can update background before each
        // comparison.
        compose.waitUntil(5_000) { compose.waitForIdle(); background == Color(app.getColor(R.color.md_theme_dark_background)) }
        compose.onNodeWithText("Dark").assertIsSelected()
        assertEquals(ThemeSetting.Dark, runBlocking { prefs.themeSetting.first() })

        val autoCheck = "Check for firmware updates automatically"
        // Auto-check starts on, so the first toggle turns it off.
        compose.onNodeWithText(autoCheck).assertIsOn()
        toggle(autoCheck, false, prefs.firmwareAutoCheck)
        toggle(autoCheck, true, prefs.firmwareAutoCheck)
        // Turning auto-check back on must enqueue the unique periodic job.
        compose.waitUntil(5_000) { periodicCheck() == WorkInfo.State.ENQUEUED }
        toggle(autoCheck, false, prefs.firmwareAutoCheck)
        // Disabling leaves the job listed as CANCELLED instead of removing it, so periodicCheck
        // still finds exactly one entry.
        compose.waitUntil(5_000) { periodicCheck() == WorkInfo.State.CANCELLED }
        toggle("Install firmware updates automatically", true, prefs.firmwareAutoInstall)

        compose.onNodeWithContentDescription("Back").performClick()
        assertTrue(back)
    }

    @Test
    fun forceUpdateFlashesASuitThatIsAlreadyUpToDate() {
        val server = FirmwareServer().start()
        // The controller reports version 1.2.0, the same version the server publishes below, so
        // only a forced install would upload anything.
        val controller = LightController("Jacket", "a0b1c2d3e4f5", 60, version = "1.2.0", arch = "esp32-s3").start()
        try {
            // One 4,000-byte binary is published under this target; the manifest's top level
            // copies that entry.
            server.publish("1.2.0", mapOf("ravewear-s3-4M" to ByteArray(4_000) { 3 }))
            NetworkModule.firmwareBaseUrl = server.baseUrl
            // The stored device uses the controller's mac and host:port, so the firmware view
            // model can reach it over HTTP.
            runBlocking { repo.insert(Device(controller.mac, controller.address)) }
            val firmware = FirmwareRepository(app, NetworkModule.provideRavewearApi(http, moshi), apis)
            val settings = vm { SettingsViewModel(prefs, DeviceFirstContactService(repo, apis)) }
            val firmwareOptions = vm { FirmwareViewModel(app, firmware, repo, apis, prefs) }
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
                Settings(onBack = {}, viewModel = settings, firmwareViewModel = firmwareOptions)
            }
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Force update").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Force update").performScrollTo().performClick()
            // The install gets up to 10 s: it covers the download, the hash check and the
            // multipart upload to the controller.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Installed 1.2.0").fetchSemanticsNodes().isNotEmpty() }
            // Exactly one multipart upload must reach the controller for the forced install.
            assertEquals(1, controller.uploads.size)
        } finally {
            server.close()
            controller.close()
        }
    }
}
