package ca.evratec.wlednativeandroid.suit.pairing

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.DeviceDiscovery
import ca.evratec.wlednativeandroid.service.DeviceFirstContactService
import ca.evratec.wlednativeandroid.suit.BuddyReattachManager
import ca.evratec.wlednativeandroid.suit.net.HotspotManager
import ca.evratec.wlednativeandroid.suit.net.WifiCredentialsStore
import ca.evratec.wlednativeandroid.suit.net.WledDiscovery
import dagger.hilt.android.lifecycle.HiltViewModel
import org.json.JSONObject
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives buddy onboarding: scan over BLE, AP and mDNS, push Wi-Fi credentials
 * via [RavewearBleProvisioner], and store paired devices in [DeviceRepository].
 */
@HiltViewModel
class PairingViewModel @Inject constructor(
    app: Application,
    internal val deviceRepository: DeviceRepository,
    private val firstContact: DeviceFirstContactService,
) : AndroidViewModel(app) {

    enum class Step { INTRO, SCAN, WIFI, PROGRESS, SUCCESS, MANUAL, ERROR, AUTO_PROGRESS, AUTO_DONE }

    enum class PairStatus { PENDING, RETRYING, OK, FAIL }

    enum class Kind { BLE, AP, MDNS }

    data class ScanHit(
        val kind: Kind,
        /** BLE bluetooth address, AP bssid, or mDNS ip (the stable key). */
        val id: String,
        val name: String,
        val subtitle: String,
        val rssi: Int? = null,
    )

    data class MdnsSuit(val address: String, val macAddress: String?, val name: String?)

    data class State(
        val step: Step = Step.INTRO,
        val scanning: Boolean = false,
        val bleSuits: List<RavewearBleProvisioner.DiscoveredSuit> = emptyList(),
        val apSuits: List<RavewearApProvisioner.DiscoveredAp> = emptyList(),
        // Buddies already on the LAN found via mDNS; they don't need BLE/AP
        // onboarding.
        val mdnsSuits: List<MdnsSuit> = emptyList(),
        val selectedMac: String? = null,
        val selectedName: String? = null,
        val ssid: String = "",
        val psk: String = "",
        val progressMsg: String = "",
        val successIp: String = "",
        val successMac: String = "",
        val successBleMac: String = "",
        // Pre-fill for the final confirmation screen; used when the user
        // saves without entering a name.
        val suggestedName: String = "",
        val errorMsg: String = "",
        val successWarning: String = "",
        val manualAddress: String = "",
        val autoHotspotSsid: String = "",
        val autoResults: List<AutoPairResult> = emptyList(),
        val autoCurrent: String = "",
        // 6-hex-char tails of MAC addresses already in the DB (plus the next
        // three addresses). Used to hide suits that are already added.
        val knownMacSuffixes: Set<String> = emptySet(),
        // True when the BLE adapter was off when the scan started.
        val bluetoothOff: Boolean = false,
    ) {
        /**
         * Order is BLE, then AP, then mDNS; mDNS rows without a probed name show as "ravewear".
         */
        val hits: List<ScanHit>
            get() = filteredBleSuits.map {
                ScanHit(Kind.BLE, it.macAddress, it.name, "BLE - ${it.macAddress}", it.rssi)
            } + apSuits.map {
                ScanHit(Kind.AP, it.bssid, it.ssid, "AP - ${it.ssid}", it.rssi)
            } + filteredMdnsSuits.map {
                ScanHit(Kind.MDNS, it.address, it.name ?: "ravewear", "WiFi - ${it.address}", null)
            }

        // Hide suits already in the DB, unless they still advertise a
        // factory-default name.
        val filteredBleSuits: List<RavewearBleProvisioner.DiscoveredSuit>
            get() {
                // Until the DB snapshot in startScan lands, the set is empty and every scanned
                // suit is shown.
                if (knownMacSuffixes.isEmpty()) return bleSuits
                return bleSuits.filter {
                    // A factory-default name wins over a known MAC: such suits stay visible even
                    // when their address is in the DB.
                    if (isDefaultAdvName(it.name)) true
                    else !hasKnownSuffix(it.name) && !hasKnownSuffix(it.macAddress)
                }
            }

        val filteredMdnsSuits: List<MdnsSuit>
            get() {
                if (knownMacSuffixes.isEmpty()) return mdnsSuits
                return mdnsSuits.filter {
                    if (isDefaultAdvName(it.name ?: "")) true
                    else !hasKnownSuffix(it.macAddress ?: "") && !hasKnownSuffix(it.name ?: "")
                }
            }

        private fun hasKnownSuffix(s: String): Boolean {
            // Compare normalized 6-char hex tails.
            val tail = s.lowercase()
                .replace(":", "")
                .replace("-", "")
                .takeLast(6)
            // Inputs under six characters after stripping separators never count as known, even if
            // a short tail happens to be in the set.
            if (tail.length < 6) return false
            return tail in knownMacSuffixes
        }

        private fun isDefaultAdvName(name: String): Boolean {
            val n = name.trim().lowercase()
            if (n == "ravewear" || n == "wled") return true
            // Matches e.g. "ravewear-a1b2" or "wled-0f3c9e"; four to six lowercase hex digits
            // only, so "wled-1234567" is not a default name.
            return Regex("""^(ravewear|wled)-[0-9a-f]{4,6}$""").matches(n)
        }

        // Filtered BLE suits plus unprovisioned APs.
        val provisionableCount: Int
            get() = filteredBleSuits.size + apSuits.size
    }

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var bleScanJob: Job? = null
    private var apScanJob: Job? = null
    private var mdnsJob: Job? = null
    private var mdnsDiscovery: DeviceDiscovery? = null

    fun toIntro() {
        stopScan()
        // stopScan first so reattach is resumed before the state is reset to a fresh INTRO.
        _state.value = State()
    }

    fun startScan() {
        val ctx: Application = getApplication()
        // Log permission + radio state to help diagnose scans with no hits.
        val hasPerm = RavewearBleProvisioner.hasBlePermissions(ctx)
        val btOn = RavewearBleProvisioner.isBluetoothEnabled(ctx)
        Log.i("PairingVM", "startScan: hasBlePerm=$hasPerm btEnabled=$btOn")
        _state.value = _state.value.copy(
            step = Step.SCAN,
            scanning = true,
            bleSuits = emptyList(),
            apSuits = emptyList(),
            mdnsSuits = emptyList(),
            errorMsg = "",
            bluetoothOff = !btOn,
        )
        // Snapshot the MAC tails of devices already in the DB, plus the next
        // three addresses after each, so the scan UI can hide already-added
        // suits.
        viewModelScope.launch(Dispatchers.IO) {
            val known = mutableSetOf<String>()
            for (d in deviceRepository.getAllDevices()) {
                val clean = d.macAddress.lowercase().replace(":", "").replace("-", "")
                // Same six-character minimum as hasKnownSuffix, so short addresses never enter the
                // set.
                if (clean.length < 6) continue
                val tail = clean.takeLast(6)
                known.add(tail)
                // A tail that isn't valid hex is still kept as-is above; it just gets no
                // neighbouring addresses.
                val base = tail.toLongOrNull(16) ?: continue
                for (delta in 1..3) {
                    // Wraps within 24 bits, so tail "fffffe" adds "ffffff", "000000" and "000001";
                    // "a1b2c3" adds "a1b2c4", "a1b2c5" and "a1b2c6". padStart keeps small values
                    // at six characters to match hasKnownSuffix.
                    val vMac = (base + delta) and 0xFFFFFF
                    known.add(vMac.toString(16).padStart(6, '0'))
                }
            }
            _state.value = _state.value.copy(knownMacSuffixes = known)
        }
        // Cancels any previous BLE scan so repeated startScan calls don't run two scans.
        bleScanJob?.cancel()
        // Pause buddy keep-alive reattach while the UI scan runs.
        BuddyReattachManager.onUiScanStarted()
        bleScanJob = viewModelScope.launch(Dispatchers.IO) { startScanBle(ctx) }
        apScanJob?.cancel()
        apScanJob = viewModelScope.launch(Dispatchers.IO) {
            RavewearApProvisioner.scanForAps(ctx).collect { _state.value = _state.value.copy(apSuits = it) }
        }
        // Also look for already-onboarded suits via mDNS. If the hotspot is
        // running but its network isn't available yet, poll for it for up to
        // 4s so discovery can bind to it.
        mdnsJob?.cancel()
        mdnsJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Stops a discovery left from an earlier startScan before replacing it.
                mdnsDiscovery?.stop()
                var network = HotspotManager.hotspotNetwork()
                var waited = 0
                if (network == null && HotspotManager.isRunning()) {
                    HotspotManager.ensureNetworkPolled(ctx)
                    // Up to 4000 ms in 150 ms steps (27 polls); if nothing appears, discovery
                    // starts unbound.
                    while (network == null && waited < 4000) {
                        delay(150)
                        waited += 150
                        network = HotspotManager.hotspotNetwork()
                    }
                    Log.i("PairingVM", "hotspot network wait: bound=${network != null} waited=${waited}ms")
                }
                Log.i("PairingVM", "starting mDNS discovery bound=${network != null}")
                val discovery = DeviceDiscovery(
                    ctx,
                    { ip, mac ->
                        viewModelScope.launch { notifyMdnsFound(ip, mac) }
                    },
                    network,
                )
                discovery.start()
                mdnsDiscovery = discovery
            } catch (_: Throwable) {
                // mDNS is advisory; don't crash the scan if Android declines it.
            }
        }
    }

    internal suspend fun onMdnsFound(ip: String, macAddress: String?) {
        // Already in DB by MAC? Skip.
        if (macAddress != null && deviceRepository.findDeviceByMacAddress(macAddress) != null) {
            return
        }
        // Probe the device info to confirm it's a ravewear buddy and get its
        // name for the row label.
        val info = runCatching { firstContact.probeInfo(ip) }.getOrNull() ?: return
        // Case- and whitespace-insensitive; a missing brand rejects the device.
        if (info.brand?.trim()?.lowercase() != "ravewear") return
        // Prefers the MAC reported by the device over the one from mDNS.
        val hit = MdnsSuit(ip, info.macAddress ?: macAddress, info.name)
        val current = _state.value.mdnsSuits.toMutableList()
        // Deduplicated by IP; a second hit on the same address is dropped.
        if (current.none { it.address == ip }) {
            current.add(hit)
            _state.value = _state.value.copy(mdnsSuits = current)
        }
    }

    fun stopScan() {
        // onUiScanStopped is called only when a BLE scan job existed, so a second stopScan doesn't
        // resume reattach again.
        val wasScanning = bleScanJob != null
        bleScanJob?.cancel()
        bleScanJob = null
        apScanJob?.cancel()
        apScanJob = null
        mdnsJob?.cancel()
        try { mdnsDiscovery?.stop() } catch (_: Throwable) { /* best-effort */ }
        mdnsDiscovery = null
        if (wasScanning) {
            BuddyReattachManager.onUiScanStopped()
        }
        _state.value = _state.value.copy(scanning = false)
    }

    fun selectBle(mac: String, name: String) {
        stopScan()
        _state.value = _state.value.copy(
            step = Step.WIFI,
            selectedMac = mac,
            selectedName = name,
        )
    }

    /**
     * Adds a buddy already on the LAN directly, skipping BLE pairing and
     * credential entry. The user names it on the post-success prompt.
     */
    fun selectMdns(ip: String) {
        // An IP not in the scan list is ignored and the scan keeps running.
        val hit = _state.value.mdnsSuits.firstOrNull { it.address == ip } ?: return
        stopScan()
        _state.value = _state.value.copy(step = Step.PROGRESS, progressMsg = "Fetching buddy…")
        viewModelScope.launch {
            try {
                val device = firstContact.fetchAndUpsertDevice(ip)
                val suggested = pickSuggestedName(
                    existingCustom = device.customName,
                    espName = device.originalName,
                    oneBasedIndex = deviceRepository.getAllDevices().size,
                )
                _state.value = _state.value.copy(
                    step = Step.SUCCESS,
                    selectedName = device.originalName.ifBlank { hit.name ?: "ravewear" },
                    successIp = device.address,
                    successMac = device.macAddress,
                    suggestedName = suggested,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(step = Step.ERROR, errorMsg = e.message ?: "add failed")
            }
        }
    }

    fun openManual() {
        stopScan()
        _state.value = _state.value.copy(step = Step.MANUAL)
    }

    fun updateManualAddress(a: String) {
        _state.value = _state.value.copy(manualAddress = a)
    }

    fun submitManual() {
        val ip = _state.value.manualAddress.trim()
        // A blank address leaves the screen unchanged.
        if (ip.isBlank()) return
        _state.value = _state.value.copy(step = Step.PROGRESS, progressMsg = "Contacting $ip…")
        viewModelScope.launch {
            try {
                val device = firstContact.fetchAndUpsertDevice(ip)
                val suggested = pickSuggestedName(
                    existingCustom = device.customName,
                    espName = device.originalName,
                    oneBasedIndex = deviceRepository.getAllDevices().size,
                )
                _state.value = _state.value.copy(
                    step = Step.SUCCESS,
                    selectedName = device.originalName.ifBlank { "ravewear" },
                    successIp = device.address,
                    successMac = device.macAddress,
                    suggestedName = suggested,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(step = Step.ERROR, errorMsg = e.message ?: "manual add failed")
            }
        }
    }

    fun updateWifi(ssid: String, psk: String) {
        _state.value = _state.value.copy(ssid = ssid, psk = psk)
        // Credentials are persisted on every edit, not only on submit.
        WifiCredentialsStore.save(getApplication<Application>(), ssid, psk)
    }

    fun provision() {
        val s = _state.value
        // Without a selected BLE suit there is nothing to provision.
        val mac = s.selectedMac ?: return
        _state.value = s.copy(step = Step.PROGRESS, progressMsg = "Sending WiFi credentials…")
        viewModelScope.launch {
            val result = RavewearBleProvisioner.provision(
                getApplication<Application>(),
                mac,
                s.ssid,
                s.psk,
            )
            when (result) {
                is RavewearBleProvisioner.ProvisionResult.Success -> {
                    // We have the device's identity from the BLE info read,
                    // so resolve everything we need to *show* the confirmation
                    // screen here. Actual DB insert is deferred to saveDevice()
                    // so the user can rename before persisting.
                    val info = runCatching { JSONObject(result.infoJson) }.getOrNull()
                    // Without a "mac" in the info JSON, the BLE address is used with colons
                    // removed and uppercased, e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
                    val realMac = info?.optString("mac", "")?.takeIf { it.isNotBlank() }
                        ?: mac.replace(":", "").uppercase()
                    // When the JSON parsed, a missing "name" gives "" rather than the fallbacks;
                    // pickSuggestedName then treats it as blank.
                    val espName = info?.optString("name", "") ?: s.selectedName ?: "ravewear buddy"
                    val existing = deviceRepository.findDeviceByMacAddress(realMac)
                    val suggested = pickSuggestedName(
                        existingCustom = existing?.customName,
                        espName = espName,
                        oneBasedIndex = deviceRepository.getAllDevices().size + (if (existing == null) 1 else 0),
                    )
                    _state.value = _state.value.copy(
                        step = Step.SUCCESS,
                        selectedName = espName,
                        successIp = result.ip,
                        successMac = realMac,
                        // BLE address the credentials were just written to.
                        successBleMac = mac.uppercase(),
                        suggestedName = suggested,
                        successWarning = if (result.ip.isBlank())
                            "Connected but address pending - will appear when the buddy joins the network."
                        else "",
                    )
                }
                is RavewearBleProvisioner.ProvisionResult.Failure -> {
                    _state.value = _state.value.copy(step = Step.ERROR, errorMsg = result.reason)
                }
            }
        }
    }

    // Persists the device from the success state under the confirmed name,
    // or the suggested one when the user left it blank.
    fun saveDevice(finalName: String, onDone: () -> Unit) {
        // Uses the success state as it was when saveDevice was called.
        val s = _state.value
        viewModelScope.launch {
            val existing = deviceRepository.findDeviceByMacAddress(s.successMac)
            // A blank entry falls back to the suggested name.
            val name = finalName.ifBlank { s.suggestedName }
            val updated = (existing ?: Device(address = s.successIp, macAddress = s.successMac))
                .copy(
                    address = s.successIp,
                    originalName = s.selectedName ?: "",
                    customName = name,
                    bleMacAddress = s.successBleMac.ifBlank { existing?.bleMacAddress ?: "" },
                )
            // A MAC already in the DB is updated in place instead of duplicated.
            if (existing == null) deviceRepository.insert(updated) else deviceRepository.update(updated)
            // Post-save follow-up runs in a child coroutine so onDone isn't held up.
            launch { saveDeviceEspName(s, name) }
            // Called only after the insert or update has returned.
            onDone()
        }
    }

    // Builds the default name for a newly-paired suit:
    //   1. An existing custom name, unless blank or a default ESP name.
    //   2. Else the firmware's name, unless blank or a default ESP name.
    //   3. Else the default buddy name for the given index (at least 1).
    internal fun pickSuggestedName(
        existingCustom: String?,
        espName: String?,
        oneBasedIndex: Int,
    ): String {
        existingCustom?.takeIf { it.isNotBlank() && !isDefaultEspName(it) }?.let { return it }
        espName?.takeIf { it.isNotBlank() && !isDefaultEspName(it) }?.let { return it }
        // An empty DB gives index 0; the floor makes the first default name use 1.
        return defaultBuddyName(oneBasedIndex.coerceAtLeast(1))
    }

    // Same as pickSuggestedName, but only asks for the index when it's needed.
    private inline fun pickSuggestedNameLazy(
        existingCustom: String?,
        espName: String?,
        defaultIdxProvider: () -> Int,
    ): String {
        existingCustom?.takeIf { it.isNotBlank() && !isDefaultEspName(it) }?.let { return it }
        espName?.takeIf { it.isNotBlank() && !isDefaultEspName(it) }?.let { return it }
        // The provider runs only when neither name is usable, so a reserved index is consumed only
        // by suits that actually take a default name.
        return defaultBuddyName(defaultIdxProvider().coerceAtLeast(1))
    }

    fun autoPairAllBle() {
        val ctx: Application = getApplication()
        // Snapshot before stopScan; later scan changes don't alter the batch.
        val suits = _state.value.filteredBleSuits
        if (suits.isEmpty()) return
        if (!HotspotManager.hasHotspotPermission(ctx)) {
            _state.value = _state.value.copy(step = Step.ERROR, errorMsg = "hotspot permission missing")
            return
        }
        stopScan()
        _state.value = _state.value.copy(
            step = Step.AUTO_PROGRESS,
            progressMsg = "Starting hotspot…",
            autoResults = emptyList(),
            autoCurrent = "",
        )
        viewModelScope.launch(Dispatchers.IO) { AutoPairAllBleCoroutine(ctx, this@PairingViewModel, suits).run() }
    }

    fun retryOne(mac: String) {
        // A retry needs a running hotspot to send the suit to.
        val cfg = HotspotManager.activeConfig() ?: run {
            Log.w("PairingVM", "retryOne($mac) skipped: no active hotspot")
            return
        }
        val current = _state.value.autoResults.toMutableList()
        val idx = current.indexOfFirst { it.mac == mac }
        if (idx < 0) return
        val prior = current[idx]
        // Ignores retries for a row already in flight, so one suit never has two provisioning runs
        // at once.
        if (prior.status == PairStatus.PENDING || prior.status == PairStatus.RETRYING) return
        current[idx] = prior.copy(error = "retry…", status = PairStatus.RETRYING)
        _state.value = _state.value.copy(autoResults = current.toList())
        viewModelScope.launch(Dispatchers.IO) { retryOne(mac, prior, cfg) }
    }

    // Provisions one suit over BLE. "connect failed" and "timeout" are
    // retried after the next backoff; any other failure ends the attempt.
    // On success the device is stored and named.
    internal suspend fun provisionWithRetries(
        ctx: Application,
        suit: RavewearBleProvisioner.DiscoveredSuit,
        ssid: String,
        psk: String,
        backoffs: LongArray = longArrayOf(0L, 1500L, 3500L, 6000L),
        reserveDefaultIndex: (() -> Int)? = null,
    ): AutoPairResult {
        var lastFail: String? = null
        // Four attempts: immediately, then after 1.5 s, 3.5 s and 6 s, about 11 s of waiting in
        // all.
        for ((attempt, backoff) in backoffs.withIndex()) {
            if (backoff > 0L) {
                Log.i(
                    "PairingVM",
                    "provisionWithRetries(${suit.macAddress}) attempt=${attempt + 1} after ${backoff}ms backoff (last=$lastFail)",
                )
                delay(backoff)
            }
            when (val r = RavewearBleProvisioner.provision(ctx, suit.macAddress, ssid, psk)) {
                is RavewearBleProvisioner.ProvisionResult.Success -> {
                    val info = runCatching { JSONObject(r.infoJson) }.getOrNull()
                    val deviceMac = info?.optString("mac", "")?.takeIf { it.isNotBlank() }
                        ?: suit.macAddress.replace(":", "").uppercase()
                    // Same rule as in provision(): suit.name is used only when infoJson fails to
                    // parse.
                    val original = info?.optString("name", "") ?: suit.name
                    val existing = deviceRepository.findDeviceByMacAddress(deviceMac)
                    val chosenName = pickSuggestedNameLazy(existing?.customName, original) {
                        if (reserveDefaultIndex != null) reserveDefaultIndex()
                        else deviceRepository.getAllDevices().size + (if (existing == null) 1 else 0)
                    }
                    val dev = (existing ?: Device(address = r.ip, macAddress = deviceMac))
                        .copy(
                            address = r.ip,
                            originalName = original,
                            customName = chosenName,
                            bleMacAddress = suit.macAddress.uppercase(),
                        )
                    if (existing == null) deviceRepository.insert(dev) else deviceRepository.update(dev)
                    viewModelScope.launch { writeChosenName(r, chosenName) }
                    return AutoPairResult(suit.macAddress, chosenName, r.ip, true)
                }
                is RavewearBleProvisioner.ProvisionResult.Failure -> {
                    lastFail = r.reason
                    // Only these two reasons are retried; any other failure returns at once
                    // without further attempts.
                    if (r.reason != "connect failed" && r.reason != "timeout") {
                        return AutoPairResult(suit.macAddress, suit.name, "", false, r.reason)
                    }
                }
            }
        }
        // Reached only when every attempt hit a retryable failure; "unknown" covers an empty
        // backoffs array.
        return AutoPairResult(suit.macAddress, suit.name, "", false, lastFail ?: "unknown")
    }

    fun autoPairAllAp() {
        val ctx: Application = getApplication()
        val aps = _state.value.apSuits
        if (aps.isEmpty()) return
        if (!HotspotManager.hasHotspotPermission(ctx)) {
            _state.value = _state.value.copy(step = Step.ERROR, errorMsg = "hotspot permission missing")
            return
        }
        stopScan()
        _state.value = _state.value.copy(
            step = Step.AUTO_PROGRESS,
            progressMsg = "Starting hotspot…",
            autoResults = emptyList(),
            autoCurrent = "",
        )
        viewModelScope.launch(Dispatchers.IO) { autoPairAllApBody(ctx, aps) }
    }

    // After AP provisioning the buddies rejoin the hotspot; scan the local
    // subnet for up to 30s and fill in the address of each successful row.
    internal suspend fun rediscoverAfterAp(results: MutableList<AutoPairResult>) {
        val discovery = WledDiscovery()
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // Gives provisioned buddies time to leave their AP and join the hotspot before the subnet
        // scan starts.
        delay(4000L)
        val localIp = WledDiscovery.findLocalIp()
        if (localIp == null) {
            Log.w("PairingVM", "rediscover: no local hotspot ip")
            return
        }
        Log.i("PairingVM", "rediscover: localIp=$localIp - scanning subnet")
        val deadline = System.currentTimeMillis() + 30000L
        val seenMacs = mutableSetOf<String>()
        discovery.start(scope, localIp) { nodes ->
            for (node in nodes) {
                // Each MAC is handled once even if discovery reports it again.
                if (!seenMacs.add(node.mac)) continue
                // "AA:BB:CC:DD:EE:FF" gives "ddeeff", compared against row names such as an AP
                // ssid ending in that tail.
                val macTail = node.mac.replace(":", "").takeLast(6).lowercase()
                // Prefer the row whose name ends with the node's MAC tail,
                // else the first successful row still missing an address.
                val byName = results.firstOrNull {
                    it.ip.isBlank() && it.ok && it.name.lowercase().endsWith(macTail)
                }
                val fallback = results.firstOrNull { it.ip.isBlank() && it.ok }
                val row = byName ?: fallback ?: continue
                val idx = results.indexOf(row)
                if (idx >= 0) {
                    results[idx] = row.copy(name = node.name.ifBlank { row.name }, ip = node.ip)
                    viewModelScope.launch(Dispatchers.IO) { rediscoverAfterApDevice(node, row) }
                    _state.value = _state.value.copy(autoResults = results.toList())
                }
            }
        }
        // Polls every 1.5 s and stops early once no successful row lacks an address, otherwise
        // after 30 s.
        try {
            while (System.currentTimeMillis() < deadline) {
                delay(1500L)
                val remaining = results.count { it.ok && it.ip.isBlank() }
                _state.value = _state.value.copy(progressMsg = "Waiting for buddies… ($remaining pending)")
                if (remaining == 0) break
            }
        } finally {
            discovery.stop()
            // Cancels the private scope so discovery work doesn't outlive this call, even when the
            // screen closes during the wait.
            scope.coroutineContext[Job]?.cancel()
        }
    }

    data class AutoPairResult(
        val mac: String,
        val name: String,
        val ip: String,
        val ok: Boolean,
        val error: String? = null,
        val status: PairStatus = if (ok) PairStatus.OK else PairStatus.FAIL,
    )

    /**
     * Stops any running scan so buddy reattach is not left paused after the screen goes away.
     */
    override fun onCleared() {
        stopScan()
        super.onCleared()
    }
}
