// Stands in for a suit's own Wi-Fi access point and for the system joining it. Robolectric's
// ShadowConnectivityManager records network requests but never satisfies one, and ShadowWifiManager lists
// only the scan results it is given. The access point (SSID "ravewear-" + the last six hex digits of the
// suit's MAC) shows in Wi-Fi scans; ApNetwork, a shadow of ConnectivityManager (install it with
// @Config(shadows = [...])), satisfies a request for its SSID and passphrase. The suit's controller on its
// own access point is a loopback server at `apAddress` (the app's AP address setting,
// RavewearApProvisioner.apHost, points there) taking /json/cfg and /reset; after the reset the suit joins
// the network it was given and answers on `Lan` host `lanHost` as a LightController.
package stubs

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

class SuitAccessPoint(val mac: String, private val lanHost: Int, val psk: String = "ravewear") : AutoCloseable {
    val ssid = "ravewear-" + mac.takeLast(6)
    val bssid = mac.chunked(2).joinToString(":")
    val network: Network = ShadowNetwork.newInstance(7000 + lanHost)

    /** Bodies posted to /json/cfg, in order. */
    val cfgPosts = CopyOnWriteArrayList<String>()

    @Volatile var controller: LightController? = null
        private set

    private val server = MockWebServer()

    /** `host:port` of the controller on its own access point. */
    val apAddress: String get() = "127.0.0.1:${server.port}"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/json/cfg" -> MockResponse().setBody("""{"success":true}""").also { cfgPosts += request.body.readUtf8() }
                "/reset" -> MockResponse().setBody("Rebooting...").also { join() }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        accessPoints += this
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        shadowOf(wifi).setScanResults(accessPoints.map { ap ->
            @Suppress("DEPRECATION")
            ScanResult().apply { SSID = ap.ssid; BSSID = ap.bssid; level = -48 }
        })
    }

    @Synchronized private fun join() {
        if (controller == null) controller = LightController(ssid, mac, 60).start(Lan.host(lanHost), Lan.port)
    }

    override fun close() {
        accessPoints -= this
        controller?.close()
        server.shutdown()
    }

    companion object {
        internal val accessPoints = CopyOnWriteArrayList<SuitAccessPoint>()
    }
}

@Implements(ConnectivityManager::class)
class ApNetwork : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, networkCallback)
        val wanted = request.networkSpecifier as? WifiNetworkSpecifier
        val ap = SuitAccessPoint.accessPoints.firstOrNull {
            wanted != null && wanted.ssidPatternMatcher.path.removeSurrounding("\"") == it.ssid &&
                wanted.wifiConfiguration.preSharedKey.removeSurrounding("\"") == it.psk
        }
        if (ap == null) networkCallback.onUnavailable() else networkCallback.onAvailable(ap.network)
    }
}
