// Stands in for the Wi-Fi local-only hotspot that HotspotManager starts. Robolectric's ShadowWifiManager has
// no startLocalOnlyHotspot; this shadow of WifiManager (install it with @Config(shadows = [...])) starts the
// hotspot at once with the SSID and passphrase below and hands the app its reservation. Suits sent to it
// answer on `Lan`.
package stubs

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class LocalOnlyHotspot : ShadowWifiManager() {
    @RealObject private lateinit var wifi: WifiManager

    @Implementation
    protected fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        val config = SoftApConfiguration.Builder()
            .setSsid(SSID)
            .setPassphrase(PSK, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            .build()
        callback.onStarted(wifi.LocalOnlyHotspotReservation(config))
    }

    companion object {
        const val SSID = "DIRECT-rw-hotspot"
        const val PSK = "neon-7fd2c1"
    }
}
