package ca.evratec.wlednativeandroid.suit.net

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Universal DDP sender: one coroutine per ESP, each owning its own UDP socket
 * and consuming frames from a per-IP Channel.
 *
 * Architecture:
 * - producer calls enqueueFrame(rgb)
 * - for each sender, frame goes into Channel(CONFLATED)
 * - sender coroutine on Dispatchers.IO sends UDP packets in tight loop
 * - slow/dead ESP only stalls its own coroutine — others keep up
 *
 * Frame protocol: DDP 10-byte header + 3 bytes/LED RGB.
 * Payload per packet capped at 480 LEDs (1440 bytes + 10 hdr = 1450 MTU-safe).
 */
class DdpStreamer {

    companion object {
        private const val TAG = "DdpStreamer"
        private const val MAX_LEDS_PER_PKT = 480
        const val DDP_PORT = 4048
    }

    data class NodeSlice(
        val ip: String,
        val globalOffset: Int,
        val ledCount: Int,
        val reverse: Boolean = false
    )

    /** Snapshot of the global RGB buffer plus its DDP sequence number. */
    private data class Frame(val globalRgb: IntArray, val seq: Int) {
        /**
         * A frame equals only itself, so equality never compares the large RGB array element by
         * element.
         */
        override fun equals(other: Any?): Boolean = this === other
        override fun hashCode(): Int = System.identityHashCode(this)
    }

    @Volatile
    var worstSendMs: Long = 0L
        private set

    @Volatile
    var lastSendOk: Boolean = true
        private set

    /**
     * Lists nodes whose most recent send failed.
     */
    val laggingIps: Set<String> get() {
        return senders.values
            .filter { !it.lastOk }
            .map { it.slice.ip }
            .toSet()
    }

    private class EspSender(
        @Volatile var slice: NodeSlice,
        private val scope: CoroutineScope
    ) {
        private val channel = Channel<Frame>(Channel.CONFLATED)
        private val socket: DatagramSocket = DatagramSocket().apply { sendBufferSize = 65536; broadcast = false }
        // Per-sender scratch buffer - sized to max packet (1450) so never realloc.
        private val pktBuf = ByteArray(1450)
        // Pre-built DatagramPacket whose internal byte[] we mutate each send.
        // setData() avoids allocation that DatagramPacket(buf, len, addr, port) does.
        private val pkt = DatagramPacket(pktBuf, pktBuf.size)
        private var cachedAddr: InetAddress? = null
        private var cachedIp: String = ""
        private var job: Job? = null
        @Volatile var lastOk: Boolean = true
        private var failStreak: Int = 0

        @Volatile var lastSendMs: Long = 0L

        fun updateSlice(newSlice: NodeSlice) {
            slice = newSlice
            if (newSlice.ip != cachedIp) {
                cachedIp = newSlice.ip
                cachedAddr = null  // force re-resolve on next send
            }
        }

        fun publish(f: Frame) {
            // With a conflated channel, trySend never suspends. It replaces any frame the sender
            // has not taken yet, so a slow node skips frames instead of building a backlog.
            channel.trySend(f)
        }

        fun start() {
            job = scope.launch(Dispatchers.IO) {
                try {
                    while (isActive) {
                        val f = channel.receive()
                        val t0 = System.currentTimeMillis()
                        val ok = sendFrame(f)
                        // Timing covers address resolution plus every packet of the frame.
                        lastSendMs = System.currentTimeMillis() - t0
                        lastOk = ok
                        if (!ok) {
                            failStreak++
                            if (failStreak == 5) {
                                Log.w(TAG, "sender ${slice.ip} 5 consecutive fails - clearing addr cache")
                                cachedAddr = null
                            }
                        } else if (failStreak > 0) {
                            Log.i(TAG, "sender ${slice.ip} recovered after $failStreak fails")
                            failStreak = 0
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    // stop() may already have closed the socket, so a second close is tolerated.
                    try { socket.close() } catch (_: Exception) {}
                }
            }
        }

        fun stop() {
            job?.cancel()
            job = null
            channel.close()
            try { socket.close() } catch (_: Exception) {}
        }

        /** Builds and sends one DDP frame for this node's slice. False on socket error. */
        private fun sendFrame(frame: Frame): Boolean {
            val addr = resolveAddr() ?: return false
            val s = slice
            val g = frame.globalRgb
            val ledCount = s.ledCount
            val pktBufLocal = pktBuf
            val pktLocal = pkt
            var sent = 0
            while (sent < ledCount) {
                // Example: 1000 LEDs go out as chunks of 480, 480 and 40, with push set only on
                // the 40-LED chunk.
                val take = min(MAX_LEDS_PER_PKT, ledCount - sent)
                val byteOffset = sent * 3
                val byteCount = take * 3
                val push = sent + take >= ledCount
                // Encode the DDP header into pktBuf (no allocation).
                var p = 0
                // 0x40 sets the version bits. The push flag 0x01 goes only on the last packet of a
                // frame, so the node shows the frame once all its chunks have arrived.
                pktBufLocal[p++] = ((0x40 or if (push) 0x01 else 0) and 0xFF).toByte()
                pktBufLocal[p++] = (frame.seq and 0xFF).toByte()
                pktBufLocal[p++] = 0x01
                pktBufLocal[p++] = 0xFF.toByte()
                // Byte offset into this node's data, big-endian. Example: the second chunk has
                // sent=480, so byteOffset=1440.
                pktBufLocal[p++] = ((byteOffset ushr 24) and 0xFF).toByte()
                pktBufLocal[p++] = ((byteOffset ushr 16) and 0xFF).toByte()
                pktBufLocal[p++] = ((byteOffset ushr 8) and 0xFF).toByte()
                pktBufLocal[p++] = (byteOffset and 0xFF).toByte()
                // byteCount is at most 480*3 = 1440, so two bytes always hold it.
                pktBufLocal[p++] = ((byteCount ushr 8) and 0xFF).toByte()
                pktBufLocal[p++] = (byteCount and 0xFF).toByte()
                // payload
                for (i in 0 until take) {
                    val srcIdx = sent + i
                    // With reverse set, the first LED of the node takes the last colour of its
                    // slice. Example: ledCount=10 maps srcIdx 0 to 9.
                    val reversedIdx = if (s.reverse) ledCount - 1 - srcIdx else srcIdx
                    val gIdx = s.globalOffset + reversedIdx
                    // Indexes outside the global buffer are sent as black, so a short buffer never
                    // throws.
                    val c = if (gIdx in g.indices) g[gIdx] else 0x000000
                    pktBufLocal[p++] = ((c ushr 16) and 0xFF).toByte()
                    pktBufLocal[p++] = ((c ushr 8) and 0xFF).toByte()
                    pktBufLocal[p++] = (c and 0xFF).toByte()
                }
                // total length = header + payload bytes
                pktLocal.setData(pktBufLocal, 0, 10 + byteCount)
                pktLocal.address = addr
                pktLocal.port = DDP_PORT
                try {
                    socket.send(pktLocal)
                } catch (e: Exception) {
                    Log.w(TAG, "send fail ${s.ip}: ${e.message}")
                    return false
                }
                sent += take
            }
            return true
        }

        private fun resolveAddr(): InetAddress? {
            val cached = cachedAddr
            // The IP is checked again because updateSlice can change the slice while a send is
            // running.
            if (cached != null && cachedIp == slice.ip) return cached
            return try {
                val a = InetAddress.getByName(slice.ip)
                cachedAddr = a
                cachedIp = slice.ip
                a
            } catch (e: Exception) {
                Log.w(TAG, "resolve fail ${slice.ip}: ${e.message}")
                null
            }
        }
    }

    // IP -> sender. Concurrent map for safety against setSlices/stop.
    private val senders = ConcurrentHashMap<String, EspSender>()
    private var scope: CoroutineScope? = null
    // Triple-buffered scratch arrays so the producer can reuse globalRgb without
    // racing sender coroutines still reading the previous frame. safe because
    // we go through Channel CONFLATED and only the latest item is processed.
    private val snapshotSlots = Array(3) { IntArray(0) }
    private var writeSlot = 0
    private val seq = AtomicInteger(1)
    private val frameCounter = AtomicLong(0)
    private var lastLogMs: Long = 0

    fun start(scope: CoroutineScope) {
        this.scope = scope
    }

    fun setSlices(list: Collection<NodeSlice>) {
        // Slices given before start() are dropped and not queued.
        val scopeLocal = scope ?: run {
            Log.w(TAG, "setSlices before start() - ignored")
            return
        }
        // If the list has duplicate IPs, only the last slice for that IP is kept.
        val keep = list.associateBy { it.ip }
        // Remove vanished
        val toRemove = senders.keys - keep.keys
        for (ip in toRemove) {
            senders.remove(ip)?.stop()
            Log.d(TAG, "sender removed ip=$ip")
        }
        // Add new / update existing
        for ((ip, slice) in keep) {
            val existing = senders[ip]
            if (existing == null) {
                val sender = EspSender(slice, scopeLocal)
                sender.start()
                senders[ip] = sender
                Log.d(TAG, "sender added ip=$ip offset=${slice.globalOffset} led=${slice.ledCount}")
            } else if (existing.slice != slice) {
                existing.updateSlice(slice)
            }
        }
    }

    /** Enqueue this frame to all senders. Non-blocking. */
    fun enqueueFrame(globalRgb: IntArray) {
        if (senders.isEmpty()) {
            worstSendMs = 0L
            lastSendOk = true
            return
        }
        // Triple-buffer: copy into next scratch slot so producer can keep
        // mutating its own array while senders consume.
        val slot = writeSlot
        val dst = ensureSlotSize(slot, globalRgb.size)
        System.arraycopy(globalRgb, 0, dst, 0, globalRgb.size)
        // A slot kept from a longer frame is blacked past this frame's end.
        java.util.Arrays.fill(dst, globalRgb.size, dst.size, 0)
        writeSlot = (writeSlot + 1) % snapshotSlots.size
        // DDP sequence numbers cycle through 1..15; 0 is skipped.
        val s = seq.updateAndGet { ((it + 1) and 0x0F).let { v -> if (v == 0) 1 else v } }
        val f = Frame(dst, s)
        var worst = 0L
        var anyFail = false
        for (sender in senders.values) {
            sender.publish(f)
            // These values come from sends that already finished, not from the frame published
            // just above.
            val sendMs = sender.lastSendMs
            if (sendMs > worst) worst = sendMs
            if (!sender.lastOk) anyFail = true
        }
        worstSendMs = worst
        lastSendOk = !anyFail
        val now = System.currentTimeMillis()
        val n = frameCounter.incrementAndGet()
        // The summary is logged at most once every 2000 ms.
        if (now - lastLogMs >= 2000) {
            // Senders whose last send failed are marked with "!".
            val ips = senders.values
                .joinToString(",") { it.slice.ip + if (!it.lastOk) "!" else "" }
            Log.i(TAG, "tx frames=$n senders=${senders.size} ips=$ips worstMs=$worst allOk=${!anyFail}")
            lastLogMs = now
        }
    }

    fun blackFrame() {
        if (senders.isEmpty()) return
        // Build zero array sized to the furthest slice end
        val maxLeds = senders.values.maxOf { it.slice.globalOffset + it.slice.ledCount }
        enqueueFrame(IntArray(maxLeds))
    }

    fun close() {
        for (s in senders.values) s.stop()
        senders.clear()
        // Once scope is cleared, setSlices is ignored until start() is called again.
        scope = null
    }

    private fun ensureSlotSize(idx: Int, needed: Int): IntArray {
        val cur = snapshotSlots[idx]
        if (cur.size >= needed) return cur
        val fresh = IntArray(needed)
        snapshotSlots[idx] = fresh
        return fresh
    }
}
