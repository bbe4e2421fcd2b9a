// Stands in for the Wi-Fi network that the phone and its suits share (the home network or the phone's
// hotspot): loopback addresses 127.0.7.x, where each suit's light controller serves its HTTP API on one
// common port instead of port 80. Tests point the app's subnet sweeps here through the settings
// WledDiscovery.localIp (= PHONE) and WledDiscovery.httpPort (= port).
package stubs

import java.net.InetAddress
import java.net.ServerSocket

object Lan {
    /** The phone's own address on this network. */
    const val PHONE = "127.0.7.1"

    val port: Int = ServerSocket(0, 1, InetAddress.getByName(PHONE)).use { it.localPort }

    /** Address of host number [n] (2..254). */
    fun host(n: Int) = "127.0.7.$n"

    /** `host:port` of the controller at host number [n], as the app stores it. */
    fun address(n: Int) = "${host(n)}:$port"
}
