/*
 * Base class for the pairing screen tests. It builds a real PairingViewModel on a fresh database
 * repository and the real HTTP API factory, and hosts PairingScreen in a Robolectric
 * ComponentActivity. show grants the permissions, clears the Wi-Fi scan results and points
 * WledDiscovery at Lan before it sets the content. close stops the scan and the hotspot, closes
 * every stub registered with kept, and puts WledDiscovery back to its defaults so the next test
 * starts from them. Subclasses drive the screen through tap and await, and read what was stored
 * through devices.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import android.net.wifi.WifiManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ca.evratec.wlednativeandroid.AppContainer
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.DeviceFirstContactService
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import ca.evratec.wlednativeandroid.suit.net.HotspotManager
import ca.evratec.wlednativeandroid.suit.net.WledDiscovery
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Lan

/** The pairing screen on a real PairingViewModel and a fresh database, with the app's subnet sweeps on `Lan`. */
@Config(qualifiers = "w411dp-h891dp")
abstract class PairingScreenHarness {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app = RuntimeEnvironment.getApplication()
    protected val repo = DeviceRepository(AppContainer.provideDeviceDao(AppContainer.provideDevicesDatabase(app)))
    private val api = DeviceApiFactory(AppContainer.provideOkHttpClient(), AppContainer.provideMoshi())
    /**
     * The ViewModel is stored in the activity's ViewModelStore under "pairing", so destroying the
     * activity in leaveScreen clears it too.
     */
    private val vm = PairingViewModel(app, repo, DeviceFirstContactService(repo, api))
    private val open = mutableListOf<AutoCloseable>()
    private val screen = Robolectric.buildActivity(ComponentActivity::class.java)
    /**
     * Volatile because onClose sets it from the UI while awaitClosed reads it inside the wait
     * condition.
     */
    @Volatile private var closed = false

    @Before fun show() {
        shadowOf(app).grantPermissions(
            *RavewearBleProvisioner.requiredPermissions(), *RavewearApProvisioner.requiredScanPermissions().toTypedArray(),
            HotspotManager.requiredPermission(),
        )
        // No real scan results, so only the stubs offer networks.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(emptyList())
        // The subnet sweeps use these static values. close resets them to null and port 80.
        WledDiscovery.localIp = Lan.PHONE
        WledDiscovery.httpPort = Lan.port
        screen.setup().get().also { it.viewModelStore.put("pairing", vm) }
            .setContent { PairingScreen(onClose = { closed = true }, viewModel = vm) }
    }

    @After fun close() {
        // Scanning and the hotspot stop before the stubs close, so no late request reaches a
        // closed stub.
        vm.stopScan()
        HotspotManager.stop()
        HotspotManager.unregisterNetworkCallback(app)
        open.forEach { it.close() }
        WledDiscovery.localIp = null
        WledDiscovery.httpPort = 80
    }

    /**
     * Registers the receiver to be closed in close() and returns it unchanged, so it can be
     * chained right after a stub is built.
     */
    protected fun <T : AutoCloseable> T.kept() = also { open += it }
    protected fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Polls the semantics tree until a node shows the text. substring allows partial matches, and
     * the default wait is 10 s.
     */
    protected fun await(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /** Leaves the screen for good: the activity is destroyed and the ViewModel cleared with it. */
    protected fun leaveScreen() { screen.pause().stop().destroy() }
    /**
     * waitForIdle inside the condition lets pending recomposition run before closed is read.
     */
    protected fun awaitClosed() = compose.waitUntil(5_000) { compose.waitForIdle(); closed }
    protected fun devices() = runBlocking { repo.getAllDevices() }
}
