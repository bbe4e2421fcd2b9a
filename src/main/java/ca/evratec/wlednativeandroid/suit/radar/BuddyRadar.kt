package ca.evratec.wlednativeandroid.suit.radar

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log

import ca.evratec.wlednativeandroid.suit.pairing.RavewearBleProvisioner

import kotlin.math.pow

/**
 * BLE proximity radar. Scans for devices advertising the ravewear service
 * UUID and presents them as "Buddies". Instead of a numeric RSSI we convert
 * the smoothed RSSI to an estimated distance via the log-distance path-loss
 * model:
 *
 *   d = 10 ^ ((TX_POWER - RSSI) / (10 * N))
 *
 * where TX_POWER is the RSSI at 1 m and N is the path-loss exponent.
 */
object BuddyRadar {

    private const val TAG = "BuddyRadar"

    /** Calibrated RSSI in dBm at 1 metre. */
    private const val TX_POWER_1M = -59.0

    /** Path-loss exponent used for the distance estimate. */
    private const val PATH_LOSS_N = 2.7

    /** A buddy must have been seen within this many ms to stay in the list. */
    private const val STALE_MS = 8_000L

    /** Weight of the newest RSSI sample in the exponential moving average. */
    private const val RSSI_EMA = 0.3

    data class Buddy(
        val macAddress: String,
        val name: String,
        val rssi: Int,
        val distanceMeters: Double,
        val lastSeenMs: Long,
    )

    private data class MutableState(
        var name: String,
        var smoothedRssi: Double,
        var lastMs: Long,
    )

    /**
     * Keyed by MAC address. Every access locks on this map because scan callbacks and snapshot()
     * may run on different threads.
     */
    private val hits = mutableMapOf<String, MutableState>()
    @Volatile private var scanner: BluetoothLeScanner? = null
    private var scanCb: ScanCallback? = null

    /** Snapshot of everybody seen recently, sorted by ascending distance. */
    fun snapshot(): List<Buddy> {
        val now = System.currentTimeMillis()
        val out: List<Buddy>
        synchronized(hits) {
            // Stale entries are dropped only here, never on scan. Keys are collected before
            // removal so the map is not changed while it is being iterated.
            hits.entries.filter { now - it.value.lastMs > STALE_MS }.map { it.key }
                .forEach { hits.remove(it) }
            out = hits.map { (addr, s) ->
                val d = 10.0.pow((TX_POWER_1M - s.smoothedRssi) / (10 * PATH_LOSS_N))
                Buddy(addr, s.name, s.smoothedRssi.toInt(), d, s.lastMs)
            }.sortedBy { it.distanceMeters }
        }
        return out
    }

    fun hasPermissions(ctx: Context): Boolean =
        RavewearBleProvisioner.hasBlePermissions(ctx)

    @SuppressLint("MissingPermission")
    fun start(ctx: Context) {
        // A non-null scanner means a scan is running, so a repeated start does nothing.
        if (scanner != null) return
        if (!hasPermissions(ctx)) { Log.w(TAG, "BLE perms missing"); return }
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        val sc = mgr.adapter?.bluetoothLeScanner ?: return
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = onScanHit(result)
            override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { onScanHit(it) }
            override fun onScanFailed(errorCode: Int) { Log.w(TAG, "scan failed $errorCode") }
        }
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(RavewearBleProvisioner.SERVICE_UUID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
        try {
            sc.startScan(listOf(filter), settings, cb)
            // These are stored only after startScan returns, so a failed start leaves the state
            // empty and start can be retried.
            scanner = sc
            scanCb = cb
            Log.i(TAG, "radar scan started")
        } catch (t: Throwable) {
            Log.w(TAG, "start failed: ${t.message}")
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // Errors from stopScan are ignored so the state below is always reset.
        try { scanCb?.let { scanner?.stopScan(it) } } catch (_: Throwable) {}
        scanCb = null; scanner = null
        synchronized(hits) { hits.clear() }
    }

    internal fun onScanHit(result: ScanResult) {
        val device = result.device ?: return
        val addr = device.address ?: return
        // Reading device.name may throw SecurityException. The name falls back to the advertised
        // name, then to "ravewear".
        val name = try { device.name } catch (_: SecurityException) { null }
            ?: result.scanRecord?.deviceName ?: "ravewear"
        val rssi = result.rssi
        val now = System.currentTimeMillis()
        synchronized(hits) {
            val existing = hits[addr]
            if (existing == null) {
                hits[addr] = MutableState(name, rssi.toDouble(), now)
            } else {
                existing.name = name
                // Example: a smoothed value of -70 and a new sample of -60 give 0.7*-70 + 0.3*-60
                // = -67.
                existing.smoothedRssi = (1 - RSSI_EMA) * existing.smoothedRssi + RSSI_EMA * rssi
                existing.lastMs = now
            }
        }
    }
}
