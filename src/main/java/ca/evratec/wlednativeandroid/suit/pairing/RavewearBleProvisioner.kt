/*
 * Provisions Wi-Fi credentials onto a nearby BLE device and then locates that device on the local
 * network over HTTP. The scan flow passes each advertisement through handle and emits the
 * accumulated list of accepted devices. provision connects over GATT, and Session's callback
 * completes one CompletableDeferred per step, so the suspending caller awaits each callback in
 * turn: connect, discover services, enable status notifications, read INFO, then write the
 * credential JSON. Once the write is acknowledged, BLE is released and discoverBuddyIp repeatedly
 * sweeps the phone's /24 until a /json/info reply reports the device's MAC or one of its two lower
 * neighbours. The permission helpers let callers check or request access before scanning or
 * provisioning.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log

import androidx.core.content.ContextCompat

import ca.evratec.wlednativeandroid.suit.net.WledDiscovery

import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

// Client for the ravewear Buddy's BLE provisioning GATT service.
//
// Flow:
//   1. Scan for devices advertising SERVICE_UUID (or with a suit-like name).
//   2. Connect, discover services, subscribe to STATUS notifications, read INFO.
//   3. Write WIFI char with {"ssid":..., "psk":...}.
//   4. Release BLE and find the Buddy's IP on the local subnet by its MAC.
object RavewearBleProvisioner {

    private const val TAG = "RavewearBLE"

    /**
     * SERVICE_UUID is matched against advertised service lists during the scan and used to look up
     * the GATT service. The three characteristic UUIDs are looked up inside that service, and the
     * callbacks test them to route each completion to its step.
     */
    val SERVICE_UUID: UUID        = UUID.fromString("52c50000-1234-5678-9abc-def012345678")
    val CHAR_INFO_UUID: UUID      = UUID.fromString("52c50001-1234-5678-9abc-def012345678")
    val CHAR_WIFI_UUID: UUID      = UUID.fromString("52c50002-1234-5678-9abc-def012345678")
    val CHAR_STATUS_UUID: UUID    = UUID.fromString("52c50003-1234-5678-9abc-def012345678")

    // Client Characteristic Configuration descriptor — needed for notify subscribe.
    private val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * One entry per device address during a scan; rssi comes from the most recent result for that
     * address.
     */
    data class DiscoveredSuit(
        val macAddress: String,   // AA:BB:CC:DD:EE:FF
        val name: String,
        val rssi: Int,
    )

    /**
     * Success.ip is an empty string when the subnet sweep found nothing. infoJson is empty when
     * the INFO read reported a non-success status, because provision does not stop on that.
     */
    sealed class ProvisionResult {
        data class Success(val ip: String, val infoJson: String) : ProvisionResult()
        data class Failure(val reason: String) : ProvisionResult()
    }

    // On Android <12 BLE scanning requires ACCESS_FINE_LOCATION; on 12+ the
    // dedicated BLUETOOTH_SCAN / BLUETOOTH_CONNECT runtime perms. Callers
    // should request whatever this returns before calling scan()/provision().
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * True only when every permission returned by requiredPermissions is granted. Before Android
     * 12 that means location alone.
     */
    fun hasBlePermissions(ctx: Context): Boolean = requiredPermissions().all {
        ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns false instead of throwing when the Bluetooth service or its adapter is unavailable.
     */
    fun isBluetoothEnabled(ctx: Context): Boolean {
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        return mgr.adapter?.isEnabled == true
    }

    // Emits the growing list of discovered suits. Caller must hold the BLE scan
    // permissions; the scan stops when the flow collection is cancelled.
    @SuppressLint("MissingPermission")
    fun scan(
        ctx: Context,
        lowLatency: Boolean = true,
    ): Flow<List<DiscoveredSuit>> = callbackFlow {
        Log.i(TAG, "scan(): entering, hasPerm=${hasBlePermissions(ctx)} lowLatency=$lowLatency")
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = mgr.adapter
        // Closing the channel before returning lets the producer end without awaitClose, and the
        // collector receives the exception.
        if (adapter == null) { Log.w(TAG, "no BT adapter"); close(IllegalStateException("no BT adapter")); return@callbackFlow }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) { Log.w(TAG, "bluetoothLeScanner null (BT off?)"); close(IllegalStateException("BT off")); return@callbackFlow }

        // Keyed by address. Insertion order keeps the emitted list in first-seen order, and a
        // device seen again is updated in place without moving.
        val found = LinkedHashMap<String, DiscoveredSuit>()
        val cb = object : ScanCallback() {
            // Each single result goes through handle, which may emit a new snapshot.
            override fun onScanResult(callbackType: Int, result: ScanResult) = handle(found, this@callbackFlow, result)
            // With a report delay of 0, results normally arrive one at a time; a batch is still
            // handled entry by entry.
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                Log.d(TAG, "onBatchScanResults: ${results.size} results")
                for (r in results) handle(found, this@callbackFlow, r)
            }
            // Closing the flow with the error code ends collection, and awaitClose then stops the
            // scan.
            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "scan failed $errorCode")
                close(IllegalStateException("scan failed $errorCode"))
            }
        }
        // SCAN_MODE_LOW_LATENCY (2) when lowLatency is requested, else LOW_POWER (0).
        val mode = if (lowLatency) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_LOW_POWER
        // CALLBACK_TYPE_ALL_MATCHES reports every advertisement rather than only the first, so
        // each device's rssi keeps refreshing.
        val settings = ScanSettings.Builder()
            .setScanMode(mode)
            .setReportDelay(0)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
        // The filter runs below the app, so cb receives only advertisements that list
        // SERVICE_UUID; handle then applies its own check.
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build())
        scanner.startScan(filters, settings, cb)
        Log.i(TAG, "BLE scan started (filter=$SERVICE_UUID mode=$mode)")

        // Suspends until the collector cancels or close is called. runCatching keeps any exception
        // from stopScan from escaping the close handler.
        awaitClose {
            runCatching { scanner.stopScan(cb) }
            Log.i(TAG, "BLE scan stopped")
        }
    }

    /**
     * Merges one scan result into found and emits a snapshot of the list when the device is
     * accepted.
     */
    @SuppressLint("MissingPermission")
    private fun handle(
        found: LinkedHashMap<String, DiscoveredSuit>,
        scope: ProducerScope<List<DiscoveredSuit>>,
        result: ScanResult,
    ) {
        // Results without a device or address are dropped.
        val dev = result.device ?: return
        val addr = dev.address ?: return
        // Reading dev.name can throw SecurityException when the connect permission is missing. The
        // code then falls back to the advertised name, and finally to an empty string.
        val name = (try { dev.name } catch (_: SecurityException) { null })
            ?: result.scanRecord?.deviceName ?: ""
        // Used only in the log line below.
        val svcs = result.scanRecord?.serviceUuids?.joinToString { it.uuid.toString() } ?: ""
        Log.d(TAG, "scan: $addr name='$name' rssi=${result.rssi} svcs=[$svcs]")
        // Accept anything that either advertises our service UUID OR looks
        // like a ravewear suit by name.
        val hasSvc = result.scanRecord?.serviceUuids?.any { it.uuid == SERVICE_UUID } == true
        // The true argument makes both prefix checks case-insensitive.
        val looksLikeSuit = name.startsWith("ravewear", true) || name.startsWith("wled", true)
        if (!hasSvc && !looksLikeSuit) return
        // A blank name is shown as a default label, so the UI never gets an empty name.
        val display = name.ifBlank { "ravewear buddy" }
        // Replacing by address keeps one entry per device while refreshing its rssi and name.
        found[addr] = DiscoveredSuit(addr, display, result.rssi)
        // trySend does not suspend, which suits the scan callback thread. toList sends a copy, so
        // later changes to found cannot alter a list already emitted. If the send fails, for
        // example after the channel has closed, the result is ignored.
        scope.trySend(found.values.toList())
    }

    // Main entry point: provision credentials into a target Buddy. On success
    // returns the IP found on the local subnet (empty if none was found) and
    // the INFO characteristic's JSON.
    @SuppressLint("MissingPermission")
    suspend fun provision(
        ctx: Context,
        macAddress: String,
        ssid: String,
        psk: String,
    ): ProvisionResult = withContext(Dispatchers.IO) {
        // Only the PSK's length is logged, never its value.
        Log.i(TAG, "provision($macAddress) ssid='$ssid' pskLen=${psk.length} - begin")
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = mgr.adapter ?: return@withContext ProvisionResult.Failure("no BT adapter")
        // getRemoteDevice throws IllegalArgumentException for a malformed address. That exception
        // reaches the caller before any GATT exists.
        val device = adapter.getRemoteDevice(macAddress)

        // The Session is created before connectGatt so that its callback and deferreds exist
        // before the first callback can fire.
        val session = Session()
        Log.i(TAG, "provision: calling connectGatt($macAddress)")
        // autoConnect=false makes a direct connection attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices.
        val gatt = device.connectGatt(ctx, false, session.callback, BluetoothDevice.TRANSPORT_LE)
            ?: return@withContext ProvisionResult.Failure("connectGatt returned null")
        session.gatt = gatt

        // The catch below also sees CancellationException, so the GATT is closed when the caller's
        // coroutine is cancelled.
        try {
            // Budget 60s end-to-end.
            withTimeoutOrNull(60_000L) {
                Log.d(TAG, "provision: awaiting connect")
                // Returns false when a disconnect arrived first or the connect status was not
                // success.
                if (!session.connected.await()) {
                    Log.w(TAG, "provision: connect failed (state=DISCONNECTED before CONNECTED)")
                    return@withTimeoutOrNull ProvisionResult.Failure("connect failed")
                }
                Log.i(TAG, "provision: GATT connected, discovering services")
                gatt.discoverServices()
                if (!session.servicesDiscovered.await()) {
                    Log.w(TAG, "provision: service discovery failed")
                    return@withTimeoutOrNull ProvisionResult.Failure("service discovery failed")
                }
                Log.i(TAG, "provision: services discovered, count=${gatt.services.size}")
                val svc = gatt.getService(SERVICE_UUID)
                if (svc == null) {
                    // Dump the services that were discovered.
                    val present = gatt.services.joinToString { it.uuid.toString() }
                    Log.w(TAG, "provision: SERVICE_UUID $SERVICE_UUID not present. present=$present")
                    return@withTimeoutOrNull ProvisionResult.Failure("service not present")
                }
                val statusChar = svc.getCharacteristic(CHAR_STATUS_UUID)
                    ?: return@withTimeoutOrNull ProvisionResult.Failure("status char missing")

                // Subscribe to status before writing wifi.
                Log.d(TAG, "provision: enabling notify on status")
                // Android allows only one outstanding GATT operation, so each step waits for its
                // callback before the next one starts. The short-circuit skips the await when
                // writeDescriptor did not start.
                if (!enableNotify(gatt, statusChar) || !session.notifyEnabled.await())
                    return@withTimeoutOrNull ProvisionResult.Failure("notify enable failed")

                // Read INFO.
                val infoChar = svc.getCharacteristic(CHAR_INFO_UUID)
                    ?: return@withTimeoutOrNull ProvisionResult.Failure("info char missing")
                Log.d(TAG, "provision: reading info")
                gatt.readCharacteristic(infoChar)
                // A failed read yields an empty string, and provisioning continues with it.
                val info = session.infoRead.await()
                Log.i(TAG, "provision: info='${info.take(120)}'")

                // Write WiFi credentials.
                val wifiChar = svc.getCharacteristic(CHAR_WIFI_UUID)
                    ?: return@withTimeoutOrNull ProvisionResult.Failure("wifi char missing")
                // JSONObject handles escaping. For example, ssid Home and psk abc produce
                // {"ssid":"Home","psk":"abc"}.
                val json = JSONObject().put("ssid", ssid).put("psk", psk).toString()
                wifiChar.value = json.toByteArray(Charsets.UTF_8)
                // WRITE_TYPE_DEFAULT asks the device for a response, so onCharacteristicWrite
                // reports the device's acknowledgement.
                wifiChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                Log.i(TAG, "provision: writing wifi credentials (ssid='$ssid' pskLen=${psk.length})")
                gatt.writeCharacteristic(wifiChar)
                if (!session.wifiWritten.await())
                    return@withTimeoutOrNull ProvisionResult.Failure("write failed")

                // BLE has done its part: release it and look for the Buddy on
                // the local subnet by its MAC.
                Log.i(TAG, "provision: wifi write ACKed - releasing BLE, switching to WLAN discovery")
                // BLE is released before the HTTP sweep; exceptions from disconnect or close are
                // swallowed.
                runCatching { gatt.disconnect() }
                runCatching { gatt.close() }

                // For example, AA:BB:CC:DD:EE:0F becomes aabbccddee0f, the form compared against
                // /json/info.
                val macNorm = macAddress.replace(":", "").lowercase()
                // A null result becomes an empty string, so Success is still returned. The sweep
                // can take up to 40s inside the 60s budget, so if the BLE steps took more than
                // 20s, the timeout cancels the sweep and the result is a timeout.
                val ip = discoverBuddyIp(macNorm) ?: ""
                Log.i(TAG, "provision: discovered ip='$ip' for mac=$macNorm")
                ProvisionResult.Success(ip, info)
            } ?: run {
                // Log which steps did or didn't complete before the timeout.
                val c = session.connected.isCompleted
                val s = session.servicesDiscovered.isCompleted
                val i = session.infoRead.isCompleted
                val w = session.wifiWritten.isCompleted
                val p = session.connectedIp.isCompleted
                // isCompleted is true even for a deferred completed with false or an empty string.
                // These flags therefore show which callbacks fired, not which succeeded.
                Log.w(TAG, "provision($macAddress): TIMEOUT after 60s (connected=$c svc=$s info=$i wifi=$w ip=$p)")
                ProvisionResult.Failure("timeout")
            }.also {
                // Runs for every result of the timed block, whether success, failure or timeout.
                Log.i(TAG, "provision($macAddress) result=$it")
                runCatching { gatt.disconnect() }
                runCatching { gatt.close() }
            }
        } catch (t: Throwable) {
            // Releases the GATT and then rethrows, so both errors and cancellation still
            // propagate.
            runCatching { gatt.disconnect() }
            runCatching { gatt.close() }
            throw t
        }
    }

    // Sweep the local /24 for an HTTP server whose /json/info reports
    // the Buddy's expected MAC. Runs all 254 probes in parallel per round.
    // Returns the first match, or null if nothing matched within 40s.
    private suspend fun discoverBuddyIp(macNorm: String): String? {
        // Short timeouts bound each probe: an unreachable host costs at most the 350ms connect
        // timeout.
        val http = OkHttpClient.Builder()
            .connectTimeout(350, TimeUnit.MILLISECONDS)
            .readTimeout(500, TimeUnit.MILLISECONDS)
            .dispatcher(Dispatcher().apply { maxRequests = 32; maxRequestsPerHost = 4 })
            .build()

        // With no local IP there is no subnet to sweep, so the method returns null at once.
        val localIp = WledDiscovery.findLocalIp() ?: return null
        val prefix = localIp.substringBeforeLast('.', "")
        Log.i(TAG, "discoverBuddyIp: scanning $prefix.1-254 for mac=$macNorm")

        // Retry the whole sweep for up to 40s.
        val deadline = System.currentTimeMillis() + 40_000L
        var round = 0
        // The deadline is checked only between rounds, so a round that starts just before it still
        // runs to completion.
        while (System.currentTimeMillis() < deadline) {
            round++
            val hit = coroutineScope {
                // Each probe blocks a thread of Dispatchers.IO. With that dispatcher's default
                // limit of 64, one round of 254 probes against silent hosts runs in about four
                // waves of up to 350ms.
                val jobs = (1..254).map { host ->
                    async(Dispatchers.IO) { probeMac(http, WledDiscovery.hostOnSubnet("$prefix.$host"), macNorm) }
                }
                // awaitAll waits for every probe, so a round ends when its slowest probe finishes.
                // firstOrNull returns the match with the lowest host number, not the first to
                // answer.
                jobs.awaitAll().firstOrNull { it != null }
            }
            if (hit != null) {
                Log.i(TAG, "discoverBuddyIp: round $round found $hit for mac=$macNorm")
                return hit
            }
            Log.d(TAG, "discoverBuddyIp: round $round done - no match yet")
            // Short pause between rounds.
            delay(400)
        }
        Log.w(TAG, "discoverBuddyIp: no match for mac=$macNorm after 40s")
        return null
    }

    // Returns the MAC with its last octet decreased by n (wrapping at 0xff),
    // or the input unchanged if it isn't 12 hex digits.
    private fun macMinusN(macNorm: String, n: Int): String {
        // Only the last octet changes, and nothing is borrowed from the octet before it. For
        // example, aabbccddee0f with n=1 gives aabbccddee0e, and aabbccddee01 with n=2 gives (1-2)
        // and 0xff = 255, so aabbccddeeff.
        if (macNorm.length != 12) return macNorm
        return try {
            val last = macNorm.substring(10, 12).toInt(16)
            val prev = (last - n) and 0xff
            macNorm.substring(0, 10) + String.format("%02x", prev)
        } catch (_: Exception) {
            macNorm
        }
    }

    // Probe a single IP; return the ip if its /json/info reports our
    // mac, or that mac minus 1 or 2 in the last octet (see macMinusN).
    private fun probeMac(http: OkHttpClient, ip: String, macNorm: String): String? {
        val req = Request.Builder().url("http://$ip/json/info").get().build()
        return try {
            // use closes the response on every path. The return null inside it returns from
            // probeMac, which is allowed because use is inline.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                // A missing mac field becomes an empty string. Lowercasing matches the lowercase
                // form of macNorm.
                val got = JSONObject(body).optString("mac", "").lowercase()
                // Accepts the BLE MAC itself or the values one and two below it in the last octet.
                if (got == macNorm || got == macMinusN(macNorm, 1) || got == macMinusN(macNorm, 2)) ip else null
            }
        } catch (_: Exception) { null }
    }

    /**
     * setCharacteristicNotification only enables local delivery, and writing the CCC descriptor
     * asks the device to send notifications. Returns false when the descriptor is missing or the
     * write was not started. The outcome of the write arrives later in onDescriptorWrite.
     */
    @SuppressLint("MissingPermission")
    private fun enableNotify(gatt: BluetoothGatt, c: BluetoothGattCharacteristic): Boolean {
        gatt.setCharacteristicNotification(c, true)
        val ccc = c.getDescriptor(CCC_UUID) ?: return false
        ccc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return gatt.writeDescriptor(ccc)
    }

    // State holder for one provisioning session. BLE callbacks arrive on a
    // binder thread, so each step is gated with a CompletableDeferred.
    private class Session {
        var gatt: BluetoothGatt? = null
        /**
         * Each deferred completes at most once, and later complete calls are ignored. That is why
         * the disconnect branch can complete everything unconditionally without overwriting
         * results already delivered.
         */
        val connected = CompletableDeferred<Boolean>()
        val servicesDiscovered = CompletableDeferred<Boolean>()
        val notifyEnabled = CompletableDeferred<Boolean>()
        val infoRead = CompletableDeferred<String>()
        val wifiWritten = CompletableDeferred<Boolean>()
        /**
         * Filled from STATUS notifications, or with an empty string on a failed state or a
         * disconnect.
         */
        val connectedIp = CompletableDeferred<String>()

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                Log.i(TAG, "onConnectionStateChange status=$status newState=$newState (2=CONNECTED,0=DISCONNECTED)")
                when (newState) {
                    // Only a success status counts as connected.
                    BluetoothProfile.STATE_CONNECTED    -> connected.complete(status == BluetoothGatt.GATT_SUCCESS)
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // A disconnect after a successful connect leaves connected true. The
                        // pending steps complete with false or an empty string, so any await in
                        // provision returns promptly instead of waiting for the timeout.
                        if (!connected.isCompleted)      connected.complete(false)
                        if (!connectedIp.isCompleted)    connectedIp.complete("")
                        // A link lost mid-session ends each pending step at once.
                        servicesDiscovered.complete(false); notifyEnabled.complete(false)
                        infoRead.complete(""); wifiWritten.complete(false)
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                Log.i(TAG, "onServicesDiscovered status=$status")
                servicesDiscovered.complete(status == BluetoothGatt.GATT_SUCCESS)
            }

            override fun onCharacteristicRead(
                gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int,
            ) {
                Log.i(TAG, "onCharacteristicRead uuid=${c.uuid} status=$status len=${c.value?.size ?: 0}")
                // Filters by UUID so that a read of any other characteristic cannot complete
                // infoRead.
                if (c.uuid == CHAR_INFO_UUID) {
                    infoRead.complete(if (status == BluetoothGatt.GATT_SUCCESS) String(c.value ?: ByteArray(0), Charsets.UTF_8) else "")
                }
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int,
            ) {
                Log.i(TAG, "onDescriptorWrite uuid=${d.uuid} status=$status")
                // Any CCC descriptor write completes this step; provision writes only the one on
                // STATUS.
                if (d.uuid == CCC_UUID) notifyEnabled.complete(status == BluetoothGatt.GATT_SUCCESS)
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int,
            ) {
                // Completes only for the Wi-Fi characteristic, using the device's acknowledgement
                // status.
                if (c.uuid == CHAR_WIFI_UUID) wifiWritten.complete(status == BluetoothGatt.GATT_SUCCESS)
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt, c: BluetoothGattCharacteristic,
            ) {
                // Notifications from other characteristics, and payloads that are not valid JSON,
                // are ignored.
                if (c.uuid != CHAR_STATUS_UUID) return
                val json = try { JSONObject(String(c.value ?: ByteArray(0), Charsets.UTF_8)) } catch (_: Exception) { return }
                val state = json.optString("state", "")
                val ip    = json.optString("ip", "")
                Log.i(TAG, "status notify: $state ip=$ip")
                when (state) {
                    "connected" -> if (!connectedIp.isCompleted) connectedIp.complete(ip)
                    "failed"    -> if (!connectedIp.isCompleted) connectedIp.complete("")
                }
            }
        }
    }
}
