package ca.evratec.wlednativeandroid.suit.net

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Thin wrapper around [WifiManager.startLocalOnlyHotspot] for Ravewear.
 *
 * Besides holding the hotspot reservation, it tracks the [android.net.Network]
 * of the local-only hotspot (TRANSPORT_WIFI without INTERNET) and its IPv4
 * subnet prefix, found through a [ConnectivityManager.NetworkCallback] and a
 * background poll of [ConnectivityManager.getAllNetworks].
 */
object HotspotManager {
    private const val TAG = "RavewearHotspot"

    /** SSID + PSK of the currently active SoftAP. */
    @Volatile
    internal var active: Config? = null
        private set

    /** The [WifiManager.LocalOnlyHotspotReservation] handed to us by the system. */
    @Volatile
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    /**
     * The [android.net.Network] that represents our local-only hotspot
     * (TRANSPORT_WIFI without NET_CAPABILITY_INTERNET). Set by the network
     * callback or the poll; cleared when the network is lost or the callback
     * is unregistered.
     */
    @Volatile
    internal var hotspotNet: android.net.Network? = null
        private set

    /**
     * SoftAP subnet prefix (the IPv4 address up to its last dot) taken from
     * [hotspotNet]'s LinkProperties. Null while unknown.
     */
    @Volatile
    internal var hotspotPrefix: String? = null
        private set

    /** Retained so we can unregister it cleanly. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Returns the currently-active hotspot config, or null. */
    fun activeConfig(): Config? = active

    /** True while a reservation is held. */
    fun isRunning(): Boolean = reservation != null

    /**
     * The [android.net.Network] representing our local-only hotspot, or null
     * if not available. Set asynchronously after [start] returns; [isRunning]
     * may be true before this is non-null.
     */
    fun hotspotNetwork(): android.net.Network? = hotspotNet

    /**
     * Check whether [ip] lies inside our SoftAP subnet. Returns false
     * when the hotspot prefix is unknown.
     */
    fun isHotspotIp(ip: String): Boolean {
        val p = hotspotPrefix ?: return false
        return ip.startsWith("$p.")
    }

    /**
     * Starts a background poll for the hotspot network if the hotspot is
     * running but [hotspotNet] has not been found yet. Returns immediately.
     */
    fun ensureNetworkPolled(ctx: Context) {
        if (hotspotNet == null && isRunning()) {
            pollLocalOnlyNetwork(ctx.applicationContext)
        }
    }

    /**
     * Returns true if the caller holds the runtime permission required to start
     * a local-only hotspot: `NEARBY_WIFI_DEVICES` on API 33+, otherwise
     * `ACCESS_FINE_LOCATION`.
     */
    fun hasHotspotPermission(ctx: Context): Boolean {
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The manifest [android.Manifest.permission] string the caller must hold
     * before invoking [start].
     */
    fun requiredPermission(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.NEARBY_WIFI_DEVICES
    } else {
        Manifest.permission.ACCESS_FINE_LOCATION
    }

    /**
     * Result of [start]: either the active config or a failure with a reason
     * and, when the system gave one, its error code.
     */
    sealed class Result {
        data class Started(val config: Config) : Result()
        data class Failed(val reason: String, val code: Int = -1) : Result()
    }

    /**
     * Start the SoftAP. Suspends until the system reports the outcome.
     *
     * Calling [start] while a reservation is already live returns an immediate
     * [Result.Started] with the cached config — it does NOT attempt to start a
     * second, overlapping hotspot.
     */
    suspend fun start(ctx: Context): Result = suspendCancellableCoroutine { cont ->
        if (!hasHotspotPermission(ctx)) {
            cont.resume(Result.Failed("permission missing: ${requiredPermission()}"))
            return@suspendCancellableCoroutine
        }
        val existing = active
        if (existing != null && reservation != null) {
            Log.i(TAG, "reuse existing hotspot ssid=${existing.ssid}")
            cont.resume(Result.Started(existing))
            return@suspendCancellableCoroutine
        }

        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Listen for the hotspot network before starting the hotspot so the
        // first address assignment isn't missed.
        val appCtx = ctx.applicationContext
        registerNetworkCallback(appCtx)
        val cb = object : WifiManager.LocalOnlyHotspotCallback() {
            override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
                // The caller gave up before the hotspot came up: release it at once.
                if (cont.isCancelled) { runCatching { res.close() }; return }
                reservation = res
                val cfg = extractConfig(res)
                active = cfg
                Log.i(TAG, "hotspot up ssid=${cfg?.ssid}${cfg?.psk?.length ?: 0}")
                // Fallback poll: look for a transport-wifi-not-internet
                // network carrying an IPv4, up to ~6s, and populate
                // hotspotPrefix.
                pollLocalOnlyNetwork(ctx.applicationContext)
                if (cfg != null) {
                    cont.resume(Result.Started(cfg))
                } else {
                    cont.resume(Result.Failed("hotspot up but config null"))
                }
            }

            override fun onStopped() {
                Log.i(TAG, "hotspot stopped by system")
                reservation = null
                active = null
                unregisterNetworkCallback(ctx.applicationContext)
            }

            override fun onFailed(reason: Int) {
                Log.w(TAG, "hotspot failed code=$reason")
                reservation = null
                active = null
                unregisterNetworkCallback(appCtx)
                cont.resume(Result.Failed(reasonToString(reason), reason))
            }
        }

        try {
            @Suppress("MissingPermission")
            wifi.startLocalOnlyHotspot(cb, null)
        } catch (e: SecurityException) {
            Log.w(TAG, "startLocalOnlyHotspot SecurityException", e)
            unregisterNetworkCallback(appCtx)
            cont.resume(Result.Failed(e.message ?: "SecurityException"))
        } catch (e: IllegalStateException) {
            Log.w(TAG, "startLocalOnlyHotspot IllegalStateException", e)
            unregisterNetworkCallback(appCtx)
            cont.resume(Result.Failed(e.message ?: "IllegalStateException"))
        }

        cont.invokeOnCancellation {
            runCatching { reservation?.close() }
        }
    }

    /**
     * Tear down the reservation. Safe to call even when no hotspot is live.
     * The network callback stays registered.
     */
    fun stop() {
        runCatching { reservation?.close() }
        reservation = null
        active = null
    }

    /**
     * Register a [ConnectivityManager.NetworkCallback] that fires when a
     * local-only wifi network (TRANSPORT_WIFI + no INTERNET capability)
     * becomes available, and records it as [hotspotNet] with its
     * [hotspotPrefix].
     */
    private fun registerNetworkCallback(appCtx: Context) {
        if (networkCallback != null) return
        val cm = appCtx.getSystemService(ConnectivityManager::class.java) ?: return
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            /**
             * A network is our local-only hotspot iff it has TRANSPORT_WIFI
             * and is missing NET_CAPABILITY_INTERNET.
             */
            private fun isLocalOnly(caps: NetworkCapabilities?): Boolean {
                if (caps == null) return false
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }

            override fun onAvailable(net: android.net.Network) {
                val caps = runCatching { cm.getNetworkCapabilities(net) }.getOrNull()
                if (!isLocalOnly(caps)) {
                    android.util.Log.d(TAG, "onAvailable: skip non-local-only net=$net caps=$caps")
                    return
                }
                val lp = runCatching { cm.getLinkProperties(net) }.getOrNull()
                val local = lp?.linkAddresses
                    ?.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
                    ?.address?.hostAddress
                if (local != null) {
                    hotspotNet = net
                    hotspotPrefix = local.substringBeforeLast('.', "")
                    android.util.Log.i(TAG, "hotspot network available: local=$local prefix=$hotspotPrefix")
                }
            }

            override fun onLost(net: android.net.Network) {
                if (hotspotNet == net) {
                    android.util.Log.i(TAG, "hotspot network lost")
                    hotspotNet = null
                    hotspotPrefix = null
                }
            }

            override fun onCapabilitiesChanged(net: android.net.Network, caps: NetworkCapabilities) {
                // Fallback: if no hotspot network is known yet, adopt a
                // local-only wifi network once it carries an IPv4 address.
                if (hotspotNet == null && isLocalOnly(caps)) {
                    val lp = runCatching { cm.getLinkProperties(net) }.getOrNull()
                    val local = lp?.linkAddresses
                        ?.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
                        ?.address?.hostAddress
                    if (local != null) {
                        hotspotNet = net
                        hotspotPrefix = local.substringBeforeLast('.', "")
                        android.util.Log.i(TAG, "hotspot via caps-changed: local=$local prefix=$hotspotPrefix")
                    }
                }
            }

            override fun onLinkPropertiesChanged(net: android.net.Network, lp: android.net.LinkProperties) {
                if (hotspotNet != net) return
                val local = lp.linkAddresses
                    .firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
                    ?.address?.hostAddress
                if (local != null) {
                    hotspotPrefix = local.substringBeforeLast('.', "")
                    android.util.Log.i(TAG, "hotspot linkprops: local=$local prefix=$hotspotPrefix")
                }
            }
        }
        networkCallback = cb
        runCatching {
            cm.registerNetworkCallback(req, cb)
        }.onFailure { android.util.Log.w(TAG, "registerNetworkCallback failed", it) }
    }

    /**
     * Poll [ConnectivityManager.getAllNetworks] every 200ms for up to
     * 6 seconds looking for any transport-wifi network without
     * NET_CAPABILITY_INTERNET. Populates [hotspotNet] + [hotspotPrefix]
     * from the first candidate with an IPv4 address. Runs on a background
     * thread so it never blocks the caller.
     */
    private fun pollLocalOnlyNetwork(appCtx: Context) {
        val cm = appCtx.getSystemService(ConnectivityManager::class.java) ?: return
        Thread({
            var tries = 0
            while (tries < 30 && hotspotNet == null) {
                Thread.sleep(200)
                tries++
                val nets = runCatching { cm.allNetworks }.getOrNull() ?: continue
                for (n in nets) {
                    val caps = runCatching { cm.getNetworkCapabilities(n) }.getOrNull() ?: continue
                    val hasWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    val hasInet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    if (!hasWifi || hasInet) continue
                    val lp = runCatching { cm.getLinkProperties(n) }.getOrNull() ?: continue
                    val local = lp.linkAddresses
                        .firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
                        ?.address?.hostAddress ?: continue
                    val iface = lp.interfaceName ?: "?"
                    hotspotNet = n
                    hotspotPrefix = local.substringBeforeLast('.', "")
                    android.util.Log.i(TAG, "hotspot via poll: net=$n iface=$iface local=$local prefix=$hotspotPrefix tries=$tries")
                    return@Thread
                }
            }
            if (hotspotNet == null) {
                android.util.Log.w(TAG, "pollLocalOnlyNetwork: no local-only wifi net after $tries tries")
            }
        }, "HotspotNetPoll").start()
    }

    /**
     * Unregister the ConnectivityManager callback and clear the cached
     * hotspot network handle. Called when the system stops the hotspot.
     */
    internal fun unregisterNetworkCallback(appCtx: Context) {
        val cb = networkCallback ?: return
        val cm = appCtx.getSystemService(ConnectivityManager::class.java) ?: return
        runCatching { cm.unregisterNetworkCallback(cb) }
        networkCallback = null
        hotspotNet = null
        hotspotPrefix = null
    }

    @Suppress("DEPRECATION")
    private fun extractConfig(res: WifiManager.LocalOnlyHotspotReservation): Config? {
        // API 30+ uses SoftApConfiguration; older versions the legacy
        // WifiConfiguration accessor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val soft = res.softApConfiguration
            val ssid = soft.ssid ?: soft.wifiSsid?.toString()?.trim(*charArrayOf()) ?: return null
            val psk = soft.passphrase ?: return null
            Config(ssid = ssid.trim(*charArrayOf()), psk = psk)
        } else {
            val w = res.wifiConfiguration ?: return null
            val ssid = w.SSID?.trim(*charArrayOf()) ?: return null
            val psk = w.preSharedKey?.trim(*charArrayOf()) ?: return null
            Config(ssid = ssid, psk = psk)
        }
    }

    private fun reasonToString(code: Int): String = when (code) {
        WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL -> "no channel available"
        WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC -> "generic error"
        WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE ->
            "incompatible mode (tethering active?)"
        WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED ->
            "tethering disallowed"
        else -> "unknown reason $code"
    }

    /** Immutable credentials snapshot. Contains the PSK: never log directly. */
    data class Config(val ssid: String, val psk: String) {
        override fun toString(): String = "Config(ssid=$ssid)"
    }
}
