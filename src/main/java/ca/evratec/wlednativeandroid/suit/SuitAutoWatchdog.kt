package ca.evratec.wlednativeandroid.suit

import android.content.Context
import android.util.Log
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClient
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Live reachability poller for the working-set builder. Every [POLL_MS]
 * iterates all non-hidden devices and updates [reachableAddresses] and
 * [reachableCount]. A device counts as reachable if EITHER:
 *  1. its address is in `WebsocketClient.connectedAddresses`, OR
 *  2. `GET /json/info` returns a 2xx/3xx status within [PING_TIMEOUT_MS].
 *
 * When the suit is not running and no pairing is in progress, devices
 * that newly came online get a rainbow effect pushed to them.
 */
object SuitAutoWatchdog {

    private const val TAG = "SuitAutoWatchdog"
    private const val POLL_MS = 5_000L
    private const val PING_TIMEOUT_MS = 1_200L
    private const val RAINBOW_JSON =
        "{\"on\":true,\"bri\":160,\"seg\":[{\"id\":0,\"fx\":9,\"sx\":100,\"ix\":128,\"pal\":0}]}"

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Deps {
        fun deviceRepository(): DeviceRepository
    }

    @Volatile var enabled: Boolean = true

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _reachableCount = MutableStateFlow(0)
    val reachableCount: StateFlow<Int> = _reachableCount.asStateFlow()

    private val _reachableAddresses = MutableStateFlow<Set<String>>(emptySet())
    val reachableAddresses: StateFlow<Set<String>> = _reachableAddresses.asStateFlow()

    private var scope: CoroutineScope? = null
    private var job: Job? = null

    /**
     * Set true during an active pairing run. The watchdog suppresses any
     * auto-rainbow side effects while this is true so a half-paired
     * buddy doesn't get a color change pushed mid-flow.
     */
    @Volatile private var pairingInProgress: Boolean = false

    fun setPairingInProgress(on: Boolean) {
        pairingInProgress = on
        Log.i(TAG, "pairingInProgress=$on")
    }

    fun start(appContext: Context) {
        // Calling start again while the loop is active does nothing.
        if (job?.isActive == true) return
        val entry = EntryPointAccessors.fromApplication(appContext, Deps::class.java)
        val repo = entry.deviceRepository()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        job = scope!!.launch {
            while (isActive) {
                // A failing cycle is only logged and polling continues. If cycle throws,
                // lastReachable keeps its old value, so the next successful cycle compares against
                // that.
                runCatching { cycle(appContext, repo) }
                    .onFailure { Log.w(TAG, "cycle failed: ${it.message}") }
                delay(POLL_MS)
            }
        }
        Log.i(TAG, "watchdog started")
    }

    fun stop() {
        job?.cancel()
        job = null
        // The reachability flows and lastReachable are left unchanged, so a later start compares
        // against the pre-stop set.
        scope = null
        Log.i(TAG, "watchdog stopped")
    }

    /**
     * Track whether the suit is currently intended to be running. A stop
     * also records that the user wants the suit off.
     */
    @Volatile
    private var userWantsOff: Boolean = false

    fun markManualRunning(on: Boolean) {
        val prev = _running.value
        _running.value = on
        missCycles = 0
        // A stop records that the user wants the suit off; a start clears it.
        userWantsOff = !on
        // Include caller stack frames so we can attribute unexpected
        // false-flips to the offending path.
        val caller = Thread.currentThread().stackTrace
            .drop(3).take(6)
            .joinToString("|") { "${it.className.substringAfterLast('.')}.${it.methodName}" }
        Log.i(TAG, "markManualRunning prev=$prev -> $on userWantsOff=${!on} via[$caller]")
    }

    @Volatile private var missCycles: Int = 0

    /**
     * Last set of addresses we observed reachable. Compared to the new
     * set on each cycle so we can detect "newly came online" events and
     * auto-push rainbow when the suit is idle.
     */
    @Volatile private var lastReachable: Set<String> = emptySet()

    private suspend fun cycle(@Suppress("UNUSED_PARAMETER") ctx: Context, repo: DeviceRepository) {
        // Disabling skips the work but keeps the loop alive, so the reachability flows hold their
        // last values.
        if (!enabled) return
        // Takes the current device list once per cycle. Hidden devices are never polled or pushed.
        val devices = repo.allDevices.first().filter { !it.isHidden }
        val addresses = devices.map { it.address }
        if (addresses.isEmpty()) {
            _reachableAddresses.value = emptySet()
            _reachableCount.value = 0
            missCycles = 0
            // Clearing this means that when devices reappear in the list, every reachable one
            // counts as newly online and gets a rainbow.
            lastReachable = emptySet()
            return
        }
        val reachableSet = filterReachable(addresses)
        _reachableAddresses.value = reachableSet
        _reachableCount.value = reachableSet.size
        // Running state is user-controlled; the watchdog never flips it
        // and only tracks reachability.
        missCycles = 0

        // While idle and not pairing, push a rainbow to devices that just
        // came online.
        if (!_running.value && !pairingInProgress) {
            // Set difference against the previous cycle. For example, last {a, b} and now {b, c}
            // pushes a rainbow to c only.
            val newlyOnline = reachableSet - lastReachable
            if (newlyOnline.isNotEmpty()) {
                Log.i(TAG, "idle-rainbow push for ${newlyOnline.size} newly online buddy(s): $newlyOnline")
                withContext(Dispatchers.IO) {
                    for (ip in newlyOnline) {
                        runCatching { pushRainbow(ip) }
                    }
                }
            }
        }

        // Updated on every non-empty cycle, even while running or pairing, so a device that came
        // online during a run is not pushed a rainbow once the suit goes idle.
        lastReachable = reachableSet
    }

    private fun pushRainbow(address: String): Boolean {
        // An address that already starts with "http" (including "https") is used as given;
        // otherwise plain http is assumed.
        val base = if (address.startsWith("http")) address else "http://$address"
        val url = "$base/json/state"
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 1500
                readTimeout = 2000
                doOutput = true
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(RAINBOW_JSON.toByteArray()) }
            val code = conn.responseCode
            conn.disconnect()
            // Any 2xx or 3xx status counts as success. Exceptions and other codes return false.
            code in 200..399
        }.getOrDefault(false)
    }

    private suspend fun filterReachable(addresses: List<String>): Set<String> =
        withContext(Dispatchers.IO) {
            val out = mutableSetOf<String>()
            // Pull the in-memory websocket-connected set once per cycle.
            val connected = WebsocketClient.connectedAddresses
            for (a in addresses) {
                // A live websocket connection counts as reachable without an HTTP request.
                if (a in connected) { out += a; continue }
                // Addresses are checked one at a time, so each unreachable device adds up to its
                // connect and read timeouts to the cycle before the next POLL_MS delay starts.
                val ok = withTimeoutOrNull(PING_TIMEOUT_MS) { pingJsonInfo(a) } ?: false
                if (ok) out += a
            }
            out
        }

    private fun pingJsonInfo(address: String): Boolean {
        val base = if (address.startsWith("http")) address else "http://$address"
        val url = "$base/json/info"
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 1000
                readTimeout = 1000
                requestMethod = "GET"
            }
            val code = conn.responseCode
            conn.disconnect()
            code in 200..399
        }.getOrDefault(false)
    }
}
