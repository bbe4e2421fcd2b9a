/*
 * Runs the pairing screen from PairingScreenHarness against stub suits, with the local-only
 * hotspot and the access point network shadowed, to check pairing several suits at once. In the
 * first test three Bluetooth suits are sent to the hotspot: one refuses Wi-Fi, succeeds on Retry,
 * and all three end up stored with their addresses, MACs and names. The other tests pair a suit
 * through its own access point and check that it is found again on the LAN. They also check that
 * leaving the screen stops the search for it.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import androidx.compose.ui.test.onNodeWithText
import java.net.InetAddress
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ApNetwork
import stubs.BleSuit
import stubs.Lan
import stubs.LocalOnlyHotspot
import stubs.SuitAccessPoint

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalOnlyHotspot::class, ApNetwork::class])
class AutoPairTest : PairingScreenHarness() {
    @Test
    fun everySuitIsSentToTheHotspotAndTheOneThatFailedIsRetried() {
        val suits = listOf(
            BleSuit("C8:2E:18:00:00:13", "ravewear-000011", lanHost = 51),
            BleSuit("C8:2E:18:00:00:23", "ravewear-000021", lanHost = 52),
            BleSuit("C8:2E:18:00:00:33", "Cape", lanHost = 53).apply { acceptsWifi = false },
        ).onEach { it.kept() }
        tap("Look for suits")
        await("Cape")
        tap("Connect all (3)")
        await("2 suits online, 1 failed")
        suits[2].acceptsWifi = true
        tap("Retry")
        await("3 suits online")
        // Three pairs in total, all the hotspot's SSID and PSK, one per suit. So the refused first
        // attempt for the Cape added no entry, and the retry added one.
        assertEquals(List(3) { LocalOnlyHotspot.SSID to LocalOnlyHotspot.PSK }, suits.flatMap { it.credentials })
        assertEquals(
            suits.map { Triple(it.address, it.bleMac, it.wifiMac) }.toSet(),
            devices().map { Triple(it.address, it.bleMacAddress, it.macAddress) }.toSet(),
        )
        // The two suits with default ravewear-NNNNNN names are stored as Buddy 1 and Buddy 2,
        // while the Cape keeps its own name.
        assertEquals(setOf("Buddy 1", "Buddy 2", "Cape"), devices().map { it.customName }.toSet())
    }

    private fun pairOverAccessPoint(ap: SuitAccessPoint) = ap.also {
        // RavewearApProvisioner.apHost is global. Each test points it at its stub access point
        // before scanning, so the provisioner talks to that stub.
        RavewearApProvisioner.apHost = ap.apAddress
        tap("Look for suits")
        await(ap.ssid)
        tap("Pair over Wi-Fi access points (1)")
    }

    @Test
    fun accessPointSuitIsSentToTheHotspotAndFoundAgainOnTheNetwork() {
        val ap = pairOverAccessPoint(SuitAccessPoint("10b41da1b2c3", lanHost = 61).kept())
        // Uses a 20 s timeout instead of await's 10 s default.
        await("1 suit online", timeoutMs = 20_000)
        // The access point got exactly one config post.
        assertEquals(1, ap.cfgPosts.size)
        compose.waitUntil(5_000) { devices().isNotEmpty() }
        // The suit is stored with the LAN address of host 61 and an empty BLE MAC, since it was
        // paired over Wi-Fi and never seen over Bluetooth.
        assertEquals(listOf(Triple("10b41da1b2c3", Lan.address(61), "")),
            devices().map { Triple(it.macAddress, it.address, it.bleMacAddress) })
        compose.onNodeWithText("at ${Lan.address(61)}").assertExists()
    }

    @Test
    fun leavingTheScreenWhileWaitingForTheSuitStopsTheSubnetSearch() {
        val ap = pairOverAccessPoint(SuitAccessPoint("10b41da1b2c4", lanHost = 62).kept())
        // Waits until the stub has a controller, then closes it. The suit then never answers on
        // the LAN and stays pending.
        compose.waitUntil(20_000) { ap.controller != null }
        ap.controller!!.close()
        await("(1 pending)", substring = true)
        leaveScreen()
        // After the screen is gone, a server is opened on the suit's LAN address and port. No
        // request in the next 8 s shows that the subnet search ended with the screen.
        val late = MockWebServer().apply { start(InetAddress.getByName(Lan.host(62)), Lan.port) }
        Thread.sleep(8_000)
        late.shutdown()
        assertEquals(0, late.requestCount)
    }
}
