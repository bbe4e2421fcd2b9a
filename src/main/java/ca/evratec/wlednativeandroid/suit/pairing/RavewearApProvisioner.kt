package ca.evratec.wlednativeandroid.suit.pairing

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * Per-segment AP discovery + provisioning:
 *
 * 1. Scans for `ravewear-...` APs.
 * 2. Connects to the segment AP via [WifiNetworkSpecifier].
 * 3. POSTs a `/json/cfg` blob with the target SSID and password,
 *    then `/reset`s the segment.
 * 4. Releases the network request.
 *
 * The AP password is tried from [AP_PSK_CANDIDATES] in order.
 */
object RavewearApProvisioner {

    private const val TAG = "RavewearAP"

    // SSID prefix owned by suit firmware.
    private const val AP_SSID_PREFIX = "ravewear-"

    // AP-mode passwords, tried in order.
    internal val AP_PSK_CANDIDATES = listOf("ravewear", "wled1234")

    // Where WLED serves its HTTP API while in AP mode.
    @Volatile var apHost = "4.3.2.1"

    data class DiscoveredAp(
        val ssid: String,
        /** AP-mode BSSID. */
        val bssid: String,
        val rssi: Int,
    )

    // Scan permissions: fine location always, plus NEARBY_WIFI_DEVICES on
    // Android 13+.
    fun requiredScanPermissions(): List<String> = buildList {
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
    }

    fun hasScanPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Scan for `ravewear-...` APs: a callbackFlow that repeatedly starts a
     * scan, reads the results 1.2 s later, and emits a running snapshot
     * sorted by signal strength.
     *
     * Flow closes when the collector stops collecting (awaitClose cancels the
     * scoped background job).
     */
    fun scanForAps(ctx: Context): Flow<List<DiscoveredAp>> = callbackFlow {
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val found = LinkedHashMap<String, DiscoveredAp>()

        fun emit() {
            trySend(found.values.sortedByDescending { it.rssi })
        }

        fun consumeScan() {
            // scanResults may throw SecurityException — swallow rather than
            // crash the flow.
            val results = try { wifi.scanResults } catch (e: SecurityException) {
                Log.w(TAG, "scanResults SecurityException", e)
                emptyList()
            }
            for (r in results) {
                val ssid = extractSsid(r)
                if (!ssid.startsWith(AP_SSID_PREFIX, ignoreCase = true)) continue
                if (ssid.equals(AP_SSID_PREFIX.trimEnd(*charArrayOf()), ignoreCase = true)) continue
                val bssid = r.BSSID ?: ""
                found[ssid.lowercase()] = DiscoveredAp(ssid, bssid, r.level)
            }
            emit()
        }

        // Seed with anything already in the cache before kicking off a new scan.
        consumeScan()

        val bgScope = kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.Dispatchers.IO + kotlinx.coroutines.SupervisorJob())
        val bgJob = bgScope.launch {
            while (isActive) {
                @Suppress("DEPRECATION")
                runCatching { wifi.startScan() }
                delay(1_200L)
                consumeScan()
                delay(5_000L)
            }
        }

        awaitClose {
            bgJob.cancel()
            bgScope.coroutineContext[kotlinx.coroutines.Job]?.cancel()
            Log.i(TAG, "AP scan flow closed")
        }
    }

    // Get the SSID for one scan result, using WifiSsid on API 33+ and
    // falling back to ScanResult.SSID.
    internal fun extractSsid(r: ScanResult): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            r.wifiSsid?.toString()?.trim(*charArrayOf()) ?: (r.SSID ?: "")
        } else {
            @Suppress("DEPRECATION")
            r.SSID ?: ""
        }
    }

    sealed class ProvisionResult {
        data class Success(val ssid: String, val bssid: String) : ProvisionResult()
        data class Failure(val ssid: String, val reason: String) : ProvisionResult()
    }

    // ── Provisioning ────────────────────────────────────────────────

    /**
     * Connect to the segment's AP, POST cfg with target SSID+PSK, reset the
     * segment, then release the network binding.
     *
     * Tries each candidate PSK in [AP_PSK_CANDIDATES] with a fresh network
     * request. Returns [ProvisionResult.Success] on the first successful
     * credential push, or a [ProvisionResult.Failure] carrying the last
     * failure reason if all candidates fail.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    suspend fun provision(
        ctx: Context,
        ap: DiscoveredAp,
        targetSsid: String,
        targetPsk: String,
    ): ProvisionResult = withContext(Dispatchers.IO) {
        Log.i(TAG, "provision(${ap.ssid}) target='$targetSsid'")

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return@withContext ProvisionResult.Failure(
                ap.ssid, "requires Android 10+")
        }

        var lastErr = "AP connect timeout"
        for (psk in AP_PSK_CANDIDATES) {
            Log.i(TAG, "trying psk=<${psk.length} chars>")
            val res = provisionOnce(ctx, ap, psk, targetSsid, targetPsk)
            if (res is ProvisionResult.Success) return@withContext res
            lastErr = (res as ProvisionResult.Failure).reason
            Log.w(TAG, "${psk.length} chars> failed: $lastErr")
            // Give the AP a beat before we try the next PSK.
            delay(1_500)
        }
        ProvisionResult.Failure(ap.ssid, lastErr)
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    internal suspend fun provisionOnce(
        ctx: Context,
        ap: DiscoveredAp,
        apPsk: String,
        targetSsid: String,
        targetPsk: String,
    ): ProvisionResult {
        val cm = ctx.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val specBuilder = WifiNetworkSpecifier.Builder()
            .setSsid(ap.ssid)
            .setWpa2Passphrase(apPsk)
        if (ap.bssid.isNotBlank() && ap.bssid != "") {
            runCatching { specBuilder.setBssid(MacAddress.fromString(ap.bssid)) }
                .onFailure { Log.w(TAG, "invalid bssid ${ap.bssid}") }
        }

        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specBuilder.build())
            .build()

        val connected = CompletableDeferred<Network?>()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "onAvailable network=$network for ${ap.ssid}")
                if (!connected.isCompleted) connected.complete(network)
            }
            override fun onUnavailable() {
                Log.w(TAG, "onUnavailable ${ap.ssid}")
                if (!connected.isCompleted) connected.complete(null)
            }
            override fun onLost(network: Network) {
                Log.i(TAG, "onLost network=$network for ${ap.ssid}")
            }
        }

        try {
            cm.requestNetwork(req, cb)
        } catch (t: Throwable) {
            return ProvisionResult.Failure(ap.ssid, "requestNetwork: ${t.message}")
        }

        try {
            val net = withTimeoutOrNull(CONNECT_TIMEOUT_MS) { connected.await() }
                ?: return ProvisionResult.Failure(ap.ssid, "AP connect timeout")

            // Once available, HTTP to the AP goes over this network via its
            // socket factory (see pushCredentials).
            Log.i(TAG, "bound network=$net, posting cfg")
            val ok = withTimeoutOrNull(PROVISION_TIMEOUT_MS) {
                pushCredentials(net, targetSsid, targetPsk)
            } ?: false
            return if (ok) ProvisionResult.Success(ap.ssid, ap.bssid)
                   else ProvisionResult.Failure(ap.ssid, "cfg POST failed")
        } finally {
            runCatching { cm.unregisterNetworkCallback(cb) }
        }
    }

    /**
     * POST `/json/cfg` with the target network credentials, then GET `/reset`.
     * The `/reset` request may fail because the segment reboots as soon as
     * it processes it — errors there are logged and still count as success.
     *
     * Returns false only if the cfg POST itself fails (network error or
     * non-2xx response), in which case the caller should NOT treat the
     * segment as provisioned.
     */
    internal fun pushCredentials(net: Network, ssid: String, psk: String): Boolean {
        val client = OkHttpClient.Builder()
            .socketFactory(net.socketFactory)   // bind to the AP network — critical
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()

        val cfgBody = JSONObject().apply {
            put("", JSONObject().apply {
                put("", JSONArray().apply {
                    put(JSONObject().apply {
                        put("ssid", ssid)
                        put("", psk)
                    })
                })
            })
            put("", JSONObject().apply { put("behav", 1) })
        }.toString()

        val cfgRequest = Request.Builder()
            .url("http://$apHost/json/cfg")
            .post(cfgBody.toRequestBody("application/json".toMediaTypeOrNull()))
            .build()

        val cfgOk = try {
            client.newCall(cfgRequest).execute().use { resp ->
                Log.i(TAG, "cfg POST -> ${resp.code}")
                resp.isSuccessful
            }
        } catch (e: Exception) {
            Log.w(TAG, "cfg POST error", e)
            false
        }
        if (!cfgOk) return false

        // The firmware reboots on reset, so we may never see a response.
        // A failure here is expected and fine.
        val resetRequest = Request.Builder()
            .url("http://$apHost/reset")
            .get()
            .build()
        try {
            client.newCall(resetRequest).execute().use { resp ->
                Log.i(TAG, "reset GET -> ${resp.code}")
            }
        } catch (e: Exception) {
            Log.i(TAG, "reset GET connection dropped (expected after reboot): ${e.message}")
        }
        return true
    }

    // Timeouts for joining the AP and for pushing the credentials.
    private const val CONNECT_TIMEOUT_MS   = 15_000L
    private const val PROVISION_TIMEOUT_MS = 20_000L
}
