/*
 * Discovery runs as a start and stop cycle: start first ends any earlier discovery, every found
 * service is then resolved, and each successful resolution calls onFound on the thread the system
 * delivers it on. The listener field is the state shared between start and stop.
 */
package ca.evratec.wlednativeandroid.service

import android.content.Context
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log

/**
 * Finds light controllers through network service discovery (mDNS). Each resolved controller is
 * reported with its address (plus `:port` when not 80) and the MAC from its TXT record, if any.
 * With a [network], discovery runs on that network only (Android 13+).
 */
class DeviceDiscovery(
    context: Context,
    private val onFound: (ip: String, mac: String?) -> Unit,
    private val network: Network? = null,
) {
    private val appContext = context.applicationContext
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * The listener handed to discoverServices, or null when stopped; stop() must pass this same
     * object back to end discovery.
     */
    private var listener: NsdManager.DiscoveryListener? = null

    fun start() {
        // Ends any running discovery first, so calling start twice leaves only the new listener
        // registered.
        stop()
        val l = object : NsdManager.DiscoveryListener {
            // Every found service is resolved; lost services and stop notifications are ignored.
            override fun onServiceFound(serviceInfo: NsdServiceInfo) = resolve(serviceInfo)
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "discovery failed: $errorCode")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        listener = l
        // The network-bound overload exists only from API 33; below that, or with no network
        // given, discovery uses the default network.
        if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, network, appContext.mainExecutor, l)
        } else {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
        }
    }

    /**
     * resolveService is deprecated on newer Android versions; the warning is suppressed.
     */
    @Suppress("DEPRECATION")
    private fun resolve(serviceInfo: NsdServiceInfo) {
        nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onServiceResolved(info: NsdServiceInfo) {
                // A resolution without a host address reports nothing.
                val host = info.host?.hostAddress ?: return
                val ip = if (info.port > 0 && info.port != 80) "$host:${info.port}" else host
                // The TXT value arrives as bytes and is decoded as UTF-8; a record without a "mac"
                // key passes null.
                onFound(ip, info.attributes["mac"]?.let { String(it) })
            }

            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "resolve ${info.serviceName} failed: $errorCode")
            }
        })
    }

    fun stop() {
        val l = listener ?: return
        listener = null
        // Any error from stopServiceDiscovery is swallowed, so stop() can be called even when
        // discovery never started.
        runCatching { nsdManager.stopServiceDiscovery(l) }
    }

    companion object {
        private const val TAG = "DeviceDiscovery"
        private const val SERVICE_TYPE = "_wled._tcp."
    }
}
