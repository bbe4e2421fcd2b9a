/*
 * Finds LED controllers on the local IPv4 /24 by fetching /json/info from each host and keeping
 * replies that report a firmware version and a nonzero LED count. The companion picks this
 * device's address and the host string format. start runs a loop on the IO dispatcher: while the
 * node map is empty it sweeps every host, otherwise it re-probes only known hosts and prunes stale
 * ones, then reports a sorted snapshot through onChange. The MAC-keyed map is shared by sweeps,
 * probeSingle and pruning, and up to 254 concurrent probes write to it.
 */
package ca.evratec.wlednativeandroid.suit.net

import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Active subnet scanner. Probes hosts via HTTP `/json/info`.
 *
 * Strategy:
 *   1. Detect the local subnet from the local IP.
 *   2. While no nodes are known: sweep all 254 hosts in parallel, then wait 5 s.
 *   3. Once at least one node exists: re-probe only known IPs, drop stale
 *      nodes, then wait 30 s.
 * Each found device is reported with its ip, name, mac, led count, firmware
 * version and last-seen time.
 */
class WledDiscovery {

    companion object {
        private const val TAG = "WledDiscovery"
        /**
         * Connect timeout; the read timeout adds 300 ms, giving 1500 ms.
         */
        private const val TIMEOUT_MS = 1200
        /**
         * The stable loop waits as long as this before re-probing, so a node's lastSeenMs is
         * usually older than the cutoff by then, and one failed re-probe removes it.
         */
        private const val STALE_AFTER_MS = 30_000L
        private const val SCAN_INTERVAL_MS = 5_000L
        private const val STABLE_INTERVAL_MS = 30_000L

        /** Port of the controllers' HTTP API that subnet sweeps probe; hosts are `ip:port` unless 80. */
        @Volatile var httpPort = 80

        /** When set, this device's address for subnet sweeps instead of the one read from its interfaces. */
        @Volatile var localIp: String? = null

        internal fun hostOnSubnet(ip: String): String = if (httpPort == 80) ip else "$ip:$httpPort"

        fun findLocalIp(): String? {
            // A set override skips the interface scan entirely.
            localIp?.let { return it }
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
            val list = Collections.list(ifaces)
            // Prefer hotspot interfaces (swlanX / apX / wlan1); wlan0 is normal STA, also fine.
            val ordered = list.filter { it.isUp && !it.isLoopback }.let { nis ->
                nis.filter { it.name.startsWith("swlan") || it.name.startsWith("ap") || it.name == "wlan1" } +
                nis.filter { it.name == "wlan0" }
            }
            // Only hotspot-named interfaces and then wlan0 are searched, and the first
            // non-loopback IPv4 address wins; with none, the result is null.
            for (nif in ordered) {
                for (a in Collections.list(nif.inetAddresses)) {
                    if (a is Inet4Address && !a.isLoopbackAddress) {
                        a.hostAddress?.let {
                            Log.i(TAG, "local ip: $it on ${nif.name}")
                            return it
                        }
                    }
                }
            }
            return null
        }
    }

    /**
     * Stored in nodes under its mac; probe replaces the whole value on every successful reply.
     */
    data class Node(
        val ip: String,
        val name: String,
        val mac: String,
        val ledCount: Int,
        val fw: String,
        var lastSeenMs: Long
    )

    /**
     * Keying by MAC means a device that changes address replaces its entry instead of appearing
     * twice; a reply without a mac is keyed by its host string.
     */
    val nodes: MutableMap<String, Node> = ConcurrentHashMap<String, Node>()
    private var scanJob: Job? = null
    private val http = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout((TIMEOUT_MS + 300).toLong(), TimeUnit.MILLISECONDS)
        .dispatcher(Dispatcher().apply { maxRequests = 64; maxRequestsPerHost = 4 })
        .build()

    fun start(scope: CoroutineScope, localIp: String, onChange: (List<Node>) -> Unit) {
        // Cancels any earlier loop so one instance never runs two at once.
        stop()
        Log.i(TAG, "start scan-loop on subnet from $localIp")
        scanJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                if (nodes.isNotEmpty()) {
                    // Copies the hosts first because probing rewrites the map; these re-probes run
                    // one after another.
                    val ips = nodes.values.map { it.ip }
                    for (ip in ips) probe(ip)
                    // Pruning after probing keeps nodes that just answered.
                    pruneStale()
                    val remaining = nodes.values.sortedBy { it.ip }
                    onChange(remaining)
                    delay(STABLE_INTERVAL_MS)
                } else {
                    val t0 = System.currentTimeMillis()
                    scanSubnet(localIp)
                    Log.i(TAG, "full scan done in ${System.currentTimeMillis() - t0}ms, nodes=${nodes.size}")
                    // Called even when the sweep found nothing, so listeners see an empty list.
                    onChange(nodes.values.sortedBy { it.ip })
                    delay(SCAN_INTERVAL_MS)
                }
            }
        }
    }

    fun stop() { scanJob?.cancel(); scanJob = null }

    private suspend fun scanSubnet(localIp: String): Unit = coroutineScope {
        val prefix = localIp.substringBeforeLast('.', "")
        if (prefix.isEmpty()) return@coroutineScope
        (1..254).map { h ->
            async(Dispatchers.IO) { probe(hostOnSubnet("$prefix.$h")) }
        }.awaitAll()
    }

    /**
     * Swallows every failure; its only effect is writing to nodes.
     */
    private fun probe(ip: String) {
        val req = Request.Builder().url("http://$ip/json/info").get().build()
        try {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) {
                    Log.d(TAG, "probe $ip http=${r.code}")
                    return
                }
                val body = r.body?.string() ?: return
                Log.d(TAG, "probe $ip ok, len=${body.length}")
                val j = JSONObject(body)
                val ver = j.optString("ver", "")
                val leds = j.optJSONObject("leds")?.optInt("count", 0) ?: 0
                // Both checks must pass, so devices that answer this path with other JSON are
                // ignored.
                if (ver.isBlank() || leds == 0) return
                val mac = j.optString("mac", ip)
                val name = j.optString("name", "WLED")
                val existing = nodes.put(mac, Node(ip, name, mac, leds, ver, System.currentTimeMillis()))
                if (existing == null) Log.i(TAG, "FOUND WLED @ $ip mac=$mac leds=$leds")
            }
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            // Timeouts and refused or unreachable connections are expected from most hosts during
            // a sweep; only other errors, such as malformed JSON, are logged.
            if (!msg.contains("timeout", true) &&
                !msg.contains("failed to connect", true) &&
                !msg.contains("ECONNREFUSED", true) &&
                !msg.contains("EHOSTUNREACH", true) &&
                !msg.contains("ENETUNREACH", true)) {
                Log.w(TAG, "probe $ip err: $msg")
            }
        }
    }

    /** Probe a single IP and return the fresh node info (or null). */
    suspend fun probeSingle(ip: String): Node? = withContext(Dispatchers.IO) {
        probe(ip)
        // If the probe failed but an older entry with this host is still in the map, that older
        // entry is returned.
        nodes.values.firstOrNull { it.ip == ip }
    }

    private fun pruneStale() {
        val cutoff = System.currentTimeMillis() - STALE_AFTER_MS
        nodes.entries.removeIf { it.value.lastSeenMs < cutoff }
    }
}
