/*
 * Tests first contact, the websocket client and mDNS discovery. The first two run against a
 * LightController on loopback, and discovery runs against Robolectric's shadow NsdManager. The
 * shared fields build the HTTP client, Moshi and a DeviceRepository from AppContainer. waitFor
 * polls real time every 20 ms for up to 5 s, because the websocket work runs on other threads.
 */
package ca.evratec.wlednativeandroid.service

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import ca.evratec.wlednativeandroid.AppContainer
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClient
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClientFactory
import ca.evratec.wlednativeandroid.service.websocket.WebsocketStatus
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
class DeviceServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val http = AppContainer.provideOkHttpClient()
    private val moshi = AppContainer.provideMoshi()
    private val repo = DeviceRepository(AppContainer.provideDeviceDao(AppContainer.provideDevicesDatabase(app)))
    private val controller = LightController("Buddy 1", "a0b1c2d3e4f5", ledCount = 60).start()

    @After fun close() = controller.close()

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun firstContactAddsThenMovesTheDeviceAndReportsSilence() = runBlocking {
        val service = DeviceFirstContactService(repo, DeviceApiFactory(http, moshi))
        // Queries the controller at this address, stores it, and returns the stored device.
        val added = service.fetchAndUpsertDevice(controller.address)
        assertEquals("a0b1c2d3e4f5", added.macAddress)
        assertEquals("Buddy 1", added.originalName)
        assertEquals(listOf(added), repo.getAllDevices())

        // A second controller answers at a new address with the same MAC in upper case. After the
        // upsert there is still one row, now holding the new address.
        val moved = LightController("Buddy 1", "A0B1C2D3E4F5", ledCount = 60).start()
        try {
            service.fetchAndUpsertDevice(moved.address)
            assertEquals(listOf(moved.address), repo.getAllDevices().map { it.address })
        } finally {
            moved.close()
        }

        // The address is captured before closing, so the call targets a port where nothing answers
        // anymore.
        val silent = controller.address.also { controller.close() }
        try {
            service.fetchAndUpsertDevice(silent)
            fail("no controller answers there")
        } catch (e: Exception) {
            // The error message must contain the address that failed.
            assertTrue(e.message!!, e.message!!.contains(silent))
        }
    }

    @Test
    fun websocketFollowsTheControllersState() {
        val client = WebsocketClientFactory(http, moshi).create(Device("a0b1c2d3e4f5", controller.address))
        client.connect()
        waitFor("connection") { client.deviceState.websocketStatus.value == WebsocketStatus.CONNECTED }
        waitFor("pushed state") { client.deviceState.stateInfo.value != null }
        assertEquals(60, client.deviceState.stateInfo.value!!.info.leds!!.count)
        // connectedAddresses is read from the WebsocketClient type rather than from this client.
        assertTrue(controller.address in WebsocketClient.connectedAddresses)

        // The controller applies the change and pushes its new state back, and the client's
        // stateInfo shows brightness 40 from that push.
        assertTrue(client.sendRawJson("""{"on":false,"bri":40}"""))
        waitFor("state change") { client.deviceState.stateInfo.value!!.state.brightness == 40 }
        assertFalse(controller.state.getBoolean("on"))
        assertEquals(false, client.deviceState.stateInfo.value!!.state.isOn)

        // Drops the open connections, after which the client must report DISCONNECTED, drop the
        // address and then reconnect on its own.
        controller.closeSockets()
        waitFor("close answered") { client.deviceState.websocketStatus.value == WebsocketStatus.DISCONNECTED }
        assertFalse(controller.address in WebsocketClient.connectedAddresses)
        waitFor("reconnection") { client.deviceState.websocketStatus.value == WebsocketStatus.CONNECTED }

        client.destroy()
        // destroy removes the address at once. The controller notices the close later, hence the
        // wait that follows.
        assertFalse(controller.address in WebsocketClient.connectedAddresses)
        waitFor("socket closed") { controller.openSockets == 0 }
    }

    @Test
    fun discoveryReportsResolvedControllersAndStops() {
        val found = mutableListOf<Pair<String, String?>>()
        val discovery = DeviceDiscovery(app, { ip, mac -> found += ip to mac })
        discovery.start()
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // single() requires exactly one listener registered for "_wled._tcp.".
        val listener = nsd.getDiscoveryListeners("_wled._tcp.")!!.single()
        val service = NsdServiceInfo().apply { serviceName = "buddy-1"; serviceType = "_wled._tcp." }
        // The NSD callbacks are invoked by hand: first found, then resolved. The resolved info
        // carries the host, the port and a "mac" attribute.
        listener.onServiceFound(service)
        nsd.getResolveListeners(service)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "buddy-1"
            host = InetAddress.getByName("192.168.4.7")
            port = 80
            setAttribute("mac", "a0b1c2d3e4f5")
        })
        // The callback receives the host's address string without the port, plus the mac
        // attribute.
        assertEquals(listOf("192.168.4.7" to "a0b1c2d3e4f5"), found)

        discovery.stop()
        // After stop, no discovery listener remains for this type.
        assertTrue(nsd.getDiscoveryListeners("_wled._tcp.").isNullOrEmpty())
    }
}
