/*
 * Runs a background loop that finds paired, visible buddies that SuitAutoWatchdog cannot reach,
 * scans BLE for them, and pushes Wi-Fi credentials to each one it finds. Each cycle reads the
 * repository, builds lookup maps by normalized BLE MAC and by station-MAC suffix, scans, matches
 * hits to devices, and picks a network to provision. It then provisions the matched devices over
 * up to three rounds and writes the returned IP and BLE MAC back to the repository. The enabled
 * flag, the UI scan counter and the reconnecting flow are shared with callers, and the watchdog's
 * running, reachable and pairing flags are read or set along the way. Nothing runs until start is
 * called, and stop cancels the loop.
 */
package ca.evratec.wlednativeandroid.suit

import android.content.Context
import android.util.Log
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.suit.net.HotspotManager
import ca.evratec.wlednativeandroid.suit.net.WifiCredentialsStore
import ca.evratec.wlednativeandroid.suit.pairing.RavewearBleProvisioner
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

/**
 * A process-wide singleton, so the loop, the counters and the reconnecting set are shared by every
 * caller.
 */
object BuddyReattachManager {

    private const val TAG = "BuddyReattach"

    /**
     * Checked at the top of each cycle: false skips all work, but the loop keeps waking on its
     * normal cadence.
     */
    @Volatile
    var enabled: Boolean = true

    /**
     * While this is above zero, cycle returns before touching the repository or scanning.
     */
    @Volatile
    private var uiScanRefs = 0

    /**
     * Each call must be balanced by a later onUiScanStopped, or reattach cycles stay skipped.
     */
    fun onUiScanStarted() {
        uiScanRefs++
        Log.d(TAG, "uiScanRefs=$uiScanRefs (started)")
    }

    fun onUiScanStopped() {
        // Clamped at zero, so an unmatched stop turns 0 into 0 rather than -1.
        uiScanRefs = (uiScanRefs - 1).coerceAtLeast(0)
        Log.d(TAG, "uiScanRefs=$uiScanRefs (stopped)")
    }

    private val _reconnecting = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Uppercased station MACs of buddies being provisioned right now; it is empty between cycles.
     */
    val reconnecting: StateFlow<Set<String>> = _reconnecting.asStateFlow()

    private fun markReconnecting(macs: Collection<String>) {
        // Blank entries are dropped, and the set ignores a MAC that is already present.
        _reconnecting.value = _reconnecting.value + macs.map { it.uppercase() }.filter { it.isNotBlank() }
    }

    private fun clearReconnecting(macs: Collection<String>) {
        // Uses the same uppercase form as markReconnecting, so the entries it removes match the
        // ones that were added.
        val drop = macs.map { it.uppercase() }.filter { it.isNotBlank() }.toSet()
        _reconnecting.value = _reconnecting.value - drop
    }

    private const val CYCLE_MS = 8_000L
    private const val CYCLE_RUNNING_MS = 5_000L
    private const val SCAN_TIMEOUT_MS = 4_000L

    /**
     * Kept so a repeated start can detect a live loop and stop can cancel it.
     */
    private var job: Job? = null
    private var scope: CoroutineScope? = null

    fun start(appContext: Context) {
        // A second start while the loop is alive does nothing; after stop, a fresh scope and loop
        // are created.
        if (job?.isActive == true) return
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = s
        job = s.launch {
            while (isActive) {
                // A failing cycle is only logged, and the loop goes on to its delay and the next
                // pass.
                try {
                    cycle(appContext)
                } catch (t: Throwable) {
                    Log.w(TAG, "cycle failed: ${t.message}")
                }
                // The cadence is re-read on every pass: 5 s while the watchdog is running,
                // otherwise 8 s.
                val delayMs = if (SuitAutoWatchdog.running.value) CYCLE_RUNNING_MS else CYCLE_MS
                delay(delayMs)
            }
        }
        Log.i(TAG, "reattach-manager started")
    }

    fun stop() {
        // Cancelling interrupts an in-flight cycle at its next suspension point, and that cycle's
        // finally block still clears the pairing flag and the reconnecting set.
        job?.cancel()
        job = null
        scope = null
        Log.i(TAG, "reattach-manager stopped")
    }

    private suspend fun cycle(ctx: Context) {
        if (!enabled) return
        if (uiScanRefs > 0) {
            Log.d(TAG, "skip cycle - ui scan active (refs=$uiScanRefs)")
            return
        }
        // The repository comes from the Hilt entry point on each cycle, because this object is not
        // injected.
        val repo = EntryPointAccessors.fromApplication(ctx, Deps::class.java).deviceRepository()
        // first() takes one snapshot of the current device list.
        val paired = repo.allDevices.first().filter { !it.isHidden }
        if (paired.isEmpty()) return

        val reachable = SuitAutoWatchdog.reachableAddresses.value
        // A device counts as missing when its stored address is absent from the watchdog's
        // reachable set.
        val missingDevices = paired.filter { it.address !in reachable }
        if (missingDevices.isEmpty()) return

        // Maps each normalized BLE MAC to its device; a stored value that does not normalize to 12
        // characters yields an empty string and the device is left out.
        val missingByBleMac = missingDevices
            .mapNotNull { d -> normalizeMac(d.bleMacAddress).takeIf { it.isNotBlank() }?.let { it to d } }
            .toMap()

        // Buddies without a stored BLE MAC fall back to matching by the last six hex digits
        // of their station MAC, plus the next three values after it.
        val missingBySuffix = mutableMapOf<String, Device>()
        missingDevices
            .filter { it.bleMacAddress.isBlank() }
            .forEach { d ->
                val flat = d.macAddress.lowercase().replace(":", "").replace("-", "")
                if (flat.length >= 6) {
                    val observed = flat.takeLast(6)
                    missingBySuffix[observed] = d
                    val long = observed.toLongOrNull(16)
                    if (long != null) {
                        // Worked example: observed "fffffe" also registers "ffffff", then "000000"
                        // and "000001", because the mask wraps within six hex digits.
                        for (delta in 1..3) {
                            val siblingHex = ((long + delta) and 0xFFFFFF).toString(16).padStart(6, '0')
                            missingBySuffix.putIfAbsent(siblingHex, d)
                        }
                    }
                }
            }
        if (missingByBleMac.isEmpty() && missingBySuffix.isEmpty()) return
        val needSuffixes = (missingByBleMac.keys.map { it.takeLast(6) } + missingBySuffix.keys).toSet()

        // The Bluetooth and permission checks come after the cheap map building, so a cycle with
        // nothing missing never queries the adapter.
        if (!RavewearBleProvisioner.isBluetoothEnabled(ctx)) {
            Log.d(TAG, "BT off - skip cycle")
            return
        }
        if (!RavewearBleProvisioner.hasBlePermissions(ctx)) {
            Log.d(TAG, "no BLE permissions - skip cycle")
            return
        }

        // While a rave is running, the scan uses low latency off and a 6 s window; otherwise it
        // uses low latency on and the 4 s default.
        val raveActive = SuitAutoWatchdog.running.value
        val lowLatency = !raveActive
        val scanTimeout = if (raveActive) 6_000L else SCAN_TIMEOUT_MS
        Log.i(TAG, "scanning BLE for ${missingDevices.size} missing buddy(s), " +
                "bleMacs=${missingByBleMac.keys} suffixFallback=${missingBySuffix.keys} " +
                "raveActive=$raveActive lowLat=$lowLatency timeout=$scanTimeout")
        val hits = collectScan(ctx, needSuffixes, lowLatency, scanTimeout)
        Log.i(TAG, "scan produced ${hits.size} hits: ${hits.map { "${it.name}/${it.macAddress}" }}")

        val matched = hits.mapNotNull { hit ->
            val byBleMac = missingByBleMac[normalizeMac(hit.macAddress)]
            // Lookup order: exact BLE MAC first, then the suffix of the advertised name, then the
            // suffix of the hit's MAC.
            val device = byBleMac ?: missingBySuffix[suffixOf(hit.name)] ?: missingBySuffix[suffixOf(hit.macAddress)]
            if (device == null) {
                Log.d(TAG, "no match for hit name='${hit.name}' mac='${hit.macAddress}'")
                null
            } else hit to device
        }.distinctBy { it.second.macAddress }
        if (matched.isEmpty()) return

        // Network to provision: an already active hotspot, else the current Wi-Fi when its
        // credentials are stored, else a hotspot started here (needs permission).
        val active = HotspotManager.activeConfig()
        // A non-null result is a pair whose first element is logged as the SSID; both elements
        // build the Config.
        val currentWifi = WifiCredentialsStore.matchesCurrent(ctx)
        val cfg: HotspotManager.Config
        val bootstrappedHotspot: Boolean
        when {
            active != null -> {
                Log.i(TAG, "reattach via active hotspot ssid=${active.ssid}")
                cfg = active
                bootstrappedHotspot = false
            }
            currentWifi != null -> {
                Log.i(TAG, "reattach via current wifi ssid=${currentWifi.first}")
                cfg = HotspotManager.Config(currentWifi.first, currentWifi.second)
                bootstrappedHotspot = false
            }
            HotspotManager.hasHotspotPermission(ctx) -> {
                Log.i(TAG, "found ${matched.size} missing buddy(s) - bootstrapping hotspot")
                val started = when (val s = HotspotManager.start(ctx)) {
                    is HotspotManager.Result.Started -> s
                    is HotspotManager.Result.Failed -> {
                        Log.w(TAG, "hotspot bootstrap failed: ${s.reason} - retry next cycle")
                        // Returns before any flags are raised, so the next cycle simply tries
                        // again.
                        return
                    }
                }
                cfg = started.config
                bootstrappedHotspot = true
                // Let the freshly started hotspot settle before provisioning.
                delay(4_000)
            }
            else -> {
                Log.i(TAG, "found ${matched.size} missing buddy(s) but no hotspot permission and no known wifi - skipping")
                return
            }
        }

        // The pairing flag and the reconnecting set are raised before provisioning, and the
        // finally block lowers both even on failure or cancellation.
        SuitAutoWatchdog.setPairingInProgress(true)
        markReconnecting(matched.map { it.second.macAddress })
        if (!bootstrappedHotspot) {
            Log.i(TAG, "network ready (ssid=${cfg.ssid}) - reattach ${matched.size} buddy(s)")
        }
        // Up to three provisioning rounds over the buddies still pending; a failed
        // buddy is retried in the next round.
        val pending = matched.toMutableList()
        try {
            // Wait before each round: none for the first, then 1s and 3s.
            val baseBackoffs = longArrayOf(0L, 1_000L, 3_000L)
            // Worked example: with two buddies where one fails twice, round 1 provisions both,
            // round 2 runs after 1 s for the failing one only, and round 3 runs after a further 3
            // s.
            for ((round, baseBackoffMs) in baseBackoffs.withIndex()) {
                if (pending.isEmpty()) break
                if (baseBackoffMs > 0) {
                    delay(baseBackoffMs)
                }
                // An explicit iterator lets successful buddies be removed during the pass.
                val iter = pending.iterator()
                while (iter.hasNext()) {
                    val (hit, d) = iter.next()
                    Log.i(TAG, "reattach round ${round + 1}: ${d.customName} (${d.macAddress}) -> ssid=${cfg.ssid}")
                    // Provisions through the hit's BLE MAC, not the stored one.
                    when (val r = RavewearBleProvisioner.provision(ctx, hit.macAddress, cfg.ssid, cfg.psk)) {
                        is RavewearBleProvisioner.ProvisionResult.Success -> {
                            Log.i(TAG, "reattach ok round ${round + 1}: ${d.customName} -> ${r.ip}")
                            val normHitMac = normalizeMac(hit.macAddress)
                            val alreadyHasMac = d.bleMacAddress.isNotBlank() &&
                                normalizeMac(d.bleMacAddress) == normHitMac
                            if (!alreadyHasMac) {
                                Log.i(TAG, "backfill bleMac ${d.customName}: '${d.bleMacAddress}' -> '$normHitMac'")
                            }
                            // Stores the returned IP as the new address; the BLE MAC is replaced
                            // by the normalized hit MAC unless that normalized to empty.
                            repo.update(
                                d.copy(
                                    address = r.ip,
                                    bleMacAddress = if (normHitMac.isBlank()) d.bleMacAddress else normHitMac,
                                ),
                            )
                            // Cleared per device on success, so observers see it drop out before
                            // the remaining buddies finish.
                            clearReconnecting(listOf(d.macAddress))
                            iter.remove()
                        }
                        is RavewearBleProvisioner.ProvisionResult.Failure -> {
                            // Don't remove - next round retries this one.
                            Log.w(TAG, "reattach round ${round + 1} fail: ${d.customName} -> ${r.reason}")
                        }
                    }
                }
            }
            if (pending.isNotEmpty()) {
                Log.w(TAG, "reattach gave up on ${pending.size} buddy(s) - next cycle retries")
            }
        } finally {
            SuitAutoWatchdog.setPairingInProgress(false)
            // Clears every matched MAC, which also removes the buddies that never succeeded.
            clearReconnecting(matched.map { it.second.macAddress })
        }
    }

    /**
     * Scans for suits until the timeout, returning early once every needed suffix
     * has been seen in a suit's name or MAC.
     */
    private suspend fun collectScan(
        ctx: Context,
        needSuffixes: Set<String>,
        lowLatency: Boolean = true,
        timeoutMs: Long = SCAN_TIMEOUT_MS,
    ): List<RavewearBleProvisioner.DiscoveredSuit> {
        // Each emission replaces the contents of out, so the result is the latest snapshot rather
        // than an accumulation.
        val out = mutableListOf<RavewearBleProvisioner.DiscoveredSuit>()
        // On timeout withTimeoutOrNull yields null, but out still holds the last snapshot
        // received.
        withTimeoutOrNull(timeoutMs) {
            RavewearBleProvisioner.scan(ctx, lowLatency).firstOrNull { snapshot ->
                out.clear()
                out.addAll(snapshot)
                // With no needed suffixes there is no early exit, and the scan runs for the full
                // timeout.
                if (needSuffixes.isEmpty()) return@firstOrNull false
                val allSeen = needSuffixes.all { suffix ->
                    snapshot.any { suffixOf(it.name) == suffix || suffixOf(it.macAddress) == suffix }
                }
                if (allSeen) Log.d(TAG, "collectScan: all ${needSuffixes.size} missing suffixes seen - early exit")
                allSeen
            }
        }
        return out.toList()
    }

    // Last six hex digits of a name or MAC, lowercased; empty if too short.
    private fun suffixOf(s: String): String {
        // Worked example: "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff" and returns "ddeeff"; an
        // input shorter than six characters after stripping returns "".
        val flat = s.lowercase().replace(":", "").replace("-", "")
        return if (flat.length >= 6) flat.takeLast(6) else ""
    }

    // Uppercase colon-separated MAC, or empty if it isn't 12 hex digits long.
    private fun normalizeMac(s: String): String {
        val flat = s.uppercase().replace(":", "").replace("-", "")
        // Only the length is checked: "aa-bb-cc-dd-ee-ff" gives "AA:BB:CC:DD:EE:FF", while 11 or
        // 13 characters give "".
        return if (flat.length != 12) "" else flat.chunked(2).joinToString(":")
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Deps {
        /**
         * Hilt exposes the singleton DeviceRepository through this accessor for code that cannot
         * take constructor injection.
         */
        fun deviceRepository(): DeviceRepository
    }
}
