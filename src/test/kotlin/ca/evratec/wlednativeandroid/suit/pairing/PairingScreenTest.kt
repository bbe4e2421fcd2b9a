/*
 * Tests the single-suit paths of the pairing screen: Bluetooth sending with a failed connect and a
 * retry, service discovery that hides other brands, adding by IP with an error when nothing
 * answers, and the suggested Buddy name. Each test drives the UI by its text, waits for the stubs
 * to answer, and then checks what the repository stored. Stubs are registered with kept so the
 * harness closes them after the test.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ca.evratec.wlednativeandroid.model.Device
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BleSuit
import stubs.Lan
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
class PairingScreenTest : PairingScreenHarness() {
    @Test
    fun bluetoothSuitGetsTheWifiAndIsStoredWhereItAnswers() {
        // Hood refuses the connection, so the first attempt ends in "connect failed".
        BleSuit("C8:2E:18:A1:B2:D5", "Hood", lanHost = 12).kept().connects = false
        val suit = BleSuit("C8:2E:18:A1:B2:C5", "Jacket", lanHost = 11).kept()
        tap("Look for suits")
        await("Jacket")
        tap("Hood")
        // The Wi-Fi name and password are typed once. The later attempt on Jacket reuses them
        // without typing again.
        compose.onNodeWithText("Network name").performTextInput("HomeNet")
        compose.onNodeWithText("Password").performTextInput("secret-42")
        tap("Send to suit")
        await("connect failed")
        tap("Try again")
        await("Jacket")
        tap("Jacket")
        tap("Send to suit")
        await("Online at ${suit.address}")
        // Jacket received exactly the typed pair, once.
        assertEquals(listOf("HomeNet" to "secret-42"), suit.credentials)
        tap("Save")
        // Save closes the screen through onClose. The screen then shows its start state with "Look
        // for suits" again.
        awaitClosed()
        await("Look for suits")
        val stored = devices().single()
        // The stored row combines the Wi-Fi MAC and LAN address from the suit's answer with the
        // BLE MAC and name from the scan.
        assertEquals(listOf(suit.wifiMac, suit.address, suit.bleMac, "Jacket"),
            listOf(stored.macAddress, stored.address, stored.bleMacAddress, stored.customName))
    }

    @Test
    fun serviceDiscoveryOffersOnlyOwnBrandAndStoresTheChosenOne() {
        LightController("Sleeves", "d4d4da0a0b0c", 60).start(Lan.host(21), Lan.port).kept()
        // The foreign controller returns one info JSON whose brand is "Acme". Only one response is
        // queued, since it is expected to be asked only once.
        val foreign = MockWebServer().kept()
        foreign.enqueue(MockResponse().setBody(
            """{"ver":"0.15.0","name":"Porch","mac":"0a0b0c0d0e0f","brand":"Acme","leds":{"count":30}}""",
        ))
        // Port 0 lets the system pick a free port, which announce then passes on.
        foreign.start(InetAddress.getByName("127.0.0.1"), 0)
        tap("Look for suits")
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Waits until the screen has registered its NSD discovery listener for _wled._tcp.
        compose.waitUntil(5_000) { !nsd.getDiscoveryListeners("_wled._tcp.").isNullOrEmpty() }
        // Fakes NSD: reports the service to the discovery listener, then answers the resolve
        // listener the app opened for it with host and port.
        fun announce(name: String, host: String, port: Int) {
            val service = NsdServiceInfo().apply { serviceName = name; serviceType = "_wled._tcp." }
            nsd.getDiscoveryListeners("_wled._tcp.")!!.single().onServiceFound(service)
            nsd.getResolveListeners(service)!!.single().onServiceResolved(NsdServiceInfo().apply {
                serviceName = name
                this.host = InetAddress.getByName(host)
                this.port = port
            })
        }
        announce("porch", "127.0.0.1", foreign.port)
        // Porch must be queried, so its absence below comes from its brand in the reply, not from
        // never being reached.
        assertNotNull(foreign.takeRequest(5, TimeUnit.SECONDS))
        announce("sleeves", Lan.host(21), Lan.port)
        await("Sleeves")
        compose.onNodeWithText("Porch").assertDoesNotExist()
        tap("Sleeves")
        await("Online at ${Lan.address(21)}")
        tap("Save")
        awaitClosed()
        assertEquals(listOf("d4d4da0a0b0c" to Lan.address(21)), devices().map { it.macAddress to it.address })
    }

    @Test
    fun manualAddStoresTheControllerAndShowsWhenNothingAnswers() {
        LightController("Gloves", "d4d4da0a0b0d", 60).start(Lan.host(31), Lan.port).kept()
        tap("Look for suits")
        tap("Add by IP")
        compose.onNodeWithText("IP address").performTextInput(Lan.address(32))
        tap("Add")
        // Nothing listens on host 32, so the screen shows an error that names the address.
        await("No light controller answered at ${Lan.address(32)}", substring = true)
        tap("Try again")
        tap("Add by IP")
        // The field still holds the failed address, so it is replaced instead of appended.
        compose.onNodeWithText("IP address").performTextReplacement(Lan.address(31))
        tap("Add")
        await("Online at ${Lan.address(31)}")
        assertEquals(listOf("d4d4da0a0b0d" to Lan.address(31)), devices().map { it.macAddress to it.address })
    }

    @Test
    fun defaultNamedSuitIsOfferedTheNextBuddyNameAndKeepsTheChosenOne() {
        // Buddy 1 is already taken, so the next name offered is Buddy 2.
        runBlocking { repo.insert(Device(macAddress = "aa0000000001", address = Lan.address(40), customName = "Buddy 1")) }
        // WLED-1a2b is a default-style name, so the screen offers a Buddy name instead.
        LightController("WLED-1a2b", "d4d4da0a0b0e", 60).start(Lan.host(41), Lan.port).kept()
        tap("Look for suits")
        tap("Add by IP")
        compose.onNodeWithText("IP address").performTextInput(Lan.address(41))
        tap("Add")
        await("Buddy 2")
        // The suggestion sits in an editable field. Replacing it makes Save store the user's own
        // name.
        compose.onNodeWithText("Buddy 2").performTextReplacement("Left arm")
        tap("Save")
        awaitClosed()
        assertEquals("Left arm", runBlocking { repo.findDeviceByMacAddress("d4d4da0a0b0e") }!!.customName)
    }
}
