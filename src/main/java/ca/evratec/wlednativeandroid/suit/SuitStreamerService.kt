/*
 * Runs a foreground service that keeps one websocket client open per repository device and feeds
 * the connected, visible ones to SuitEngine as LED slices. onCreate initialises the engine and
 * helpers, takes a partial wake lock and goes foreground. It then starts the engine ingestors and
 * launches three coroutines on one supervisor scope: the device observer, a slice push every 1.5 s
 * and a notification refresh every 2 s. The observer is the only writer of the client map, and the
 * two loops only read it. onDestroy cancels the scope, sends a fixed JSON effect to every client,
 * stops the engine, waits 200 ms, then destroys the clients and releases the wake lock.
 */
package ca.evratec.wlednativeandroid.suit

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClient
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClientFactory
import ca.evratec.wlednativeandroid.service.websocket.WebsocketStatus
import ca.evratec.wlednativeandroid.suit.review.EffectReviewStore

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.scan

@AndroidEntryPoint
class SuitStreamerService : Hilt_SuitStreamerService() {

    companion object {
        private const val TAG = "SuitStreamerService"
        private const val CH_ID = "wled_suit_streaming"
        private const val NOTIF_ID = 4711

        /**
         * From API 26 the service must be started with startForegroundService, which obliges it to
         * call startForeground soon after; onCreate does that through
         * startForegroundWithNotification.
         */
        fun start(ctx: Context) {
            val i = Intent(ctx, SuitStreamerService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, SuitStreamerService::class.java))
        }

        // Safe default pushed to every buddy when the service stops.
        private const val RAINBOW_IDLE_JSON =
            "{\"on\":true,\"bri\":160,\"seg\":[{\"id\":0,\"fx\":9,\"sx\":100,\"ix\":128,\"pal\":0}]}"
    }

    /**
     * With a SupervisorJob, one failing coroutine does not cancel its siblings; all three
     * coroutines here run on the Default dispatcher until onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var wakeLock: PowerManager.WakeLock? = null
    private var notifBuilder: NotificationCompat.Builder? = null
    private var notifJob: Job? = null
    private var syncJob: Job? = null
    /**
     * Volatile because the sync coroutine may resume on different Default threads between writes;
     * it only throttles the diagnostic log.
     */
    @Volatile private var lastSliceLogMs: Long = 0L

    @Inject lateinit var deviceRepository: DeviceRepository
    @Inject lateinit var websocketClientFactory: WebsocketClientFactory

    // Read by the sync and notification loops while the device observer replaces it, so it is a
    // concurrent map that is never emptied on the way.
    val clients = java.util.concurrent.ConcurrentHashMap<String, WebsocketClient>() // macAddr -> client

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        SuitEngine.ensureInit(applicationContext)
        BrandColors.init(applicationContext)
        EffectReviewStore.init(applicationContext)

        // WakeLock: keep CPU running while the service is alive.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Not reference counted, so the single release in onDestroy frees it; the timeout also
        // ends it on its own after 6 hours if the service keeps running.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ravewear:suit-stream").apply {
            setReferenceCounted(false)
            // 6 h max
            runCatching { acquire(6 * 60 * 60 * 1000L) }
        }

        // Goes foreground before the ingestors and loops start, keeping the startForeground call
        // as early as possible after startForegroundService.
        startForegroundWithNotification()

        // Start the engine ingestors
        runCatching { SuitEngine.audio.start() }.onFailure { Log.w(TAG, "audio start skipped: ${it.message}") }
        // Each ingestor has its own runCatching, so one that throws only logs a warning and does
        // not stop the others or the service.
        runCatching { SuitEngine.motion.start() }.onFailure { Log.w(TAG, "motion start skipped: ${it.message}") }
        runCatching { SuitEngine.classifier.start() }.onFailure { Log.w(TAG, "classifier start skipped: ${it.message}") }

        observeDevices()

        BuddyReattachManager.start(applicationContext)

        // The first push happens immediately; delay is also the cancellation point that ends the
        // loop.
        syncJob = scope.launch {
            while (isActive) {
                pushSlicesSnapshot()
                delay(1_500)
            }
        }
        notifJob = scope.launch {
            while (isActive) {
                runCatching { refreshNotification() }
                delay(2_000)
            }
        }
    }

    private fun observeDevices() {
        scope.launch {
            // scan folds each device list into a copy of the previous map, so unchanged clients
            // are reused and only differences are acted on. Example: previous {A, B} and a list
            // holding C and B at a new address gives A destroyed, B destroyed and recreated, and C
            // created and connected.
            deviceRepository.allDevices
                .scan(mapOf<String, WebsocketClient>()) { cur, list ->
                    val next = cur.toMutableMap()
                    // Keyed by MAC address; if two devices share one, associateBy keeps the last.
                    val wantedByMac = list.associateBy { it.macAddress }
                    // Remove stale
                    for (m in cur.keys - wantedByMac.keys) {
                        // Removal happens on the copy next, so the loop over cur's keys is not
                        // disturbed.
                        next[m]?.destroy()
                        next.remove(m)
                    }
                    // Add / update
                    for ((m, d) in wantedByMac) {
                        val existing = cur[m]
                        if (existing == null) {
                            val client = websocketClientFactory.create(d)
                            client.connect()
                            next[m] = client
                        } else if (existing.deviceState.device.address != d.address) {
                            // IP changed: recreate the client
                            existing.destroy()
                            val client = websocketClientFactory.create(d)
                            client.connect()
                            next[m] = client
                        } else {
                            // Same address: update the device in place
                            existing.updateDevice(d)
                            next[m] = existing
                        }
                    }
                    // The returned map becomes cur for the next emission; the collector drops
                    // missing keys before putAll, so keys present in both stay readable
                    // throughout.
                    next
                }
                .collect { m ->
                    clients.keys.retainAll(m.keys); clients.putAll(m)
                }
        }
    }

    private fun pushSlicesSnapshot() {
        // One snapshot of the values, so the filter and the log summary see the same clients.
        val all = clients.values.toList()
        val list = all
            .filter { it.deviceState.websocketStatus.value == WebsocketStatus.CONNECTED }
            .filter { !it.deviceState.device.isHidden }
            .mapNotNull { c ->
                val count = c.deviceState.stateInfo.value?.info?.leds?.count ?: 0
                // Clients without state info count as 0 LEDs and are dropped. The address keeps
                // only the part before the first colon, so host:port becomes host, and the MAC is
                // upper-cased.
                if (count <= 0) null else
                    SuitEngine.NodeInfo(
                        mac = c.deviceState.device.macAddress.uppercase(),
                        address = c.deviceState.device.address.substringBefore(':'),
                        ledCount = count
                    )
            }
        // Diagnostic log, throttled to every 3 s.
        val now = System.currentTimeMillis()
        // Example: after a log at 10 000 ms, a tick at 11 500 ms skips it and the one at 13 000 ms
        // logs.
        if (now - lastSliceLogMs >= 3_000L) {
            val summary = all.joinToString(",") { c ->
                val st = c.deviceState.websocketStatus.value.name.take(3)
                // Here a missing count shows as -1, so no info stands apart from zero LEDs; the
                // status is cut to three letters.
                val l = c.deviceState.stateInfo.value?.info?.leds?.count ?: -1
                val hidden = if (c.deviceState.device.isHidden) "H" else "V"
                "${c.deviceState.device.address}=${st}(l=$l,$hidden)"
            }
            Log.i(TAG,
                "slices out=${list.size} clients=${all.size} [$summary]")
            lastSliceLogMs = now
        }
        // Called on every tick, even with an empty list, so the engine always gets the current
        // set.
        SuitEngine.refreshSlicesFromNodes(list)
    }

    private fun startForegroundWithNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CH_ID, "WLED Suit Streaming", NotificationManager.IMPORTANCE_LOW)
            nm.createNotificationChannel(ch)
        }
        val builder = NotificationCompat.Builder(this, CH_ID)
            .setContentTitle(getString(R.string.rw_notif_title))
            .setContentText(buildNotifText())
            .setSubText(buildNotifSubText())
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        // Kept so refreshNotification changes only the texts on the same builder.
        notifBuilder = builder
        val n = builder.build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ requires an explicit foreground-service type: connected device,
            // plus microphone when RECORD_AUDIO is granted.
            val hasMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            // On Android 14+ declaring the microphone type without RECORD_AUDIO makes
            // startForeground throw, so the type is added only when the permission is granted.
            val type = if (hasMic)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            startForeground(NOTIF_ID, n, type)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    /**
     * Any other section value shows as Idle.
     */
    private fun sectionLabel(): String = when (SuitEngine.currentSection) {
        "HIGH" -> "Beat"
        "MED"  -> "Slow"
        "LOW"  -> "Standby"
        else   -> "Idle"
    }

    /**
     * Same filter as the slice list but without the LED check, so a connected, visible buddy with
     * no LEDs is counted here yet sends no slice.
     */
    private fun buddyCount(): Int = clients.values.count {
        it.deviceState.websocketStatus.value == WebsocketStatus.CONNECTED && !it.deviceState.device.isHidden
    }

    /**
     * Null when no pattern in PATTERNS has the current id, which leaves the subtext empty.
     */
    private fun effectName(): String? =
        PATTERNS.firstOrNull { it.id == SuitEngine.currentPatternId }?.name

    private fun buildNotifText(): String {
        val section = sectionLabel()
        val bpmVal = SuitEngine.currentBpm
        val buddies = buddyCount()
        // Example: Beat, 128 BPM and 2 buddies gives "Beat · 128 BPM · 2 Buddys"; a BPM of 0 or
        // less drops the middle part.
        val bpmPart = if (bpmVal > 0) " · ${bpmVal} BPM" else ""
        val buddyPart = when (buddies) {
            0 -> " · keine Buddys"
            1 -> " · 1 Buddy"
            else -> " · $buddies Buddys"
        }
        return "$section$bpmPart$buddyPart"
    }

    private fun buildNotifSubText(): String = effectName() ?: ""

    private fun refreshNotification() {
        // Does nothing until startForegroundWithNotification has stored the builder.
        val b = notifBuilder ?: return
        b.setContentText(buildNotifText())
        b.setSubText(buildNotifSubText())
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reposting under the same NOTIF_ID replaces the foreground notification, and
        // setOnlyAlertOnce keeps the updates silent.
        nm.notify(NOTIF_ID, b.build())
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * repeats the whole start-up.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        Log.d(TAG, "SuitStreamerService onDestroy")
        syncJob?.cancel()
        notifJob?.cancel()
        // This also stops the device observer, so clients no longer changes while the loops below
        // read it.
        scope.cancel()
        // Push a safe default effect to every buddy, then close each socket.
        for (c in clients.values) {
            runCatching { c.sendRawJson(RAINBOW_IDLE_JSON) }
        }
        SuitEngine.stopEverything()
        // Block briefly so the default-effect frames can be sent before the sockets are destroyed.
        runCatching { Thread.sleep(200) }
        // Each destroy has its own runCatching, so one failing client does not leave the rest
        // open.
        for (c in clients.values) runCatching { c.destroy() }
        clients.clear()
        // The isHeld check skips release once the 6-hour timeout has already freed the lock, since
        // releasing an unheld lock throws.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
        super.onDestroy()
    }
}
