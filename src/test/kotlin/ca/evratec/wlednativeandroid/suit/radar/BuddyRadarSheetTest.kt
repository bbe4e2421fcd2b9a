package ca.evratec.wlednativeandroid.suit.radar

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.suit.SuitAutoWatchdog
import ca.evratec.wlednativeandroid.suit.SuitTestApp
import kotlinx.coroutines.runBlocking
import org.junit.After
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
class BuddyRadarSheetTest {

    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as SuitTestApp
    /**
     * Started when the test object is built and closed in tearDown.
     */
    private val known = LightController("Buddy K", "a0b1c2d3e4f5", ledCount = 30).start()

    @After fun tearDown() {
        // The watchdog and the radar are global, so they are stopped after each test to keep later
        // tests from seeing them.
        SuitAutoWatchdog.stop()
        BuddyRadar.stop()
        known.close()
    }

    /** Shows the frames of the next [ms] of the test clock (the sheet redraws every frame). */
    private fun frames(ms: Long = 200) = compose.mainClock.advanceTimeBy(ms)

    /** Runs the watchdog's cycle over the stored devices until [reachable] holds. */
    private fun awaitWatchdog(reachable: (Set<String>) -> Boolean) {
        // Polls reachableAddresses every 20 ms and fails the test after 5 s.
        SuitAutoWatchdog.start(app)
        val end = System.currentTimeMillis() + 5_000
        while (!reachable(SuitAutoWatchdog.reachableAddresses.value)) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun row(text: String) = compose.onNodeWithText(text, substring = true).assertExists()

    @Test
    fun listsNearbySuitsFromTheScanWithDistanceAndStatus() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // A first run over the empty repository must report nothing. The watchdog is then stopped
        // before the two devices are stored.
        awaitWatchdog { it.isEmpty() }
        SuitAutoWatchdog.stop()
        runBlocking {
            app.repo.insert(Device(known.mac, known.address))
            app.repo.insert(Device("a0b1c2000099", "127.0.0.1:1"))
        }

        // With autoAdvance off, frames() controls how far the redrawing sheet moves on.
        compose.mainClock.autoAdvance = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { BuddyRadarSheet(onDismiss = {}) }
        frames()
        row("No suits nearby")

        val scans = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        // The first MAC ends in D3:E4:F5, like known.mac a0b1c2d3e4f5. The third ends in 00:00:99,
        // like the stored a0b1c2000099, and the middle matches no stored device. So the rows read
        // Known, Foreign and Known.
        for ((mac, rssi) in listOf("11:22:33:D3:E4:F5" to -59, "66:77:88:99:AA:BB" to -86, "11:22:33:00:00:99" to -70)) {
            val device = adapter.getRemoteDevice(mac).also { shadowOf(it).setName("ravewear") }
            // Every registered scan callback gets each result.
            scans.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, rssi, 0)) }
        }
        frames()
        row("Known · offline  ·  11:22:33:D3:E4:F5  ·  -59 dBm")
        // −59 dBm is shown as 1.0 m and −86 dBm below as 10 m.
        row("1.0 m")
        row("Foreign  ·  66:77:88:99:AA:BB  ·  -86 dBm")
        row("10 m")

        awaitWatchdog { it == setOf(known.address) }
        frames()
        row("Online  ·  11:22:33:D3:E4:F5")
        row("Known · offline  ·  11:22:33:00:00:99")
    }
}
