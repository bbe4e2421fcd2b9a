/*
 * Runs SuitStreamerService under Robolectric against two stub controllers on separate loopback
 * addresses. Each controller's DDP port has a Receiver that collects the frames sent to it, and
 * the microphone is replaced by silence read at real speed. The tests check that each controller
 * gets frames sized to its LED count and matching the composer's preview buffer. Destroying the
 * service must leave the controllers idle, with their sockets closed and not reopened. PhotoMode
 * must freeze the stream, and brand hues and LightVjDirector must show in the colours and
 * brightness swing. tearDown resets every singleton touched.
 */
package ca.evratec.wlednativeandroid.suit

import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.suit.net.DdpStreamer
import ca.evratec.wlednativeandroid.suit.vj.LightVjDirector
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
@Config(application = SuitTestApp::class)
class SuitStreamingTest {

    /** Collects the DDP frames a controller at [ip] is sent: each the RGB bytes up to a push. */
    private class Receiver(ip: String) : Thread() {
        /**
         * Bound to the controller's own address on the DDP port; the 100 ms timeout lets the loop
         * re-check isClosed, so the thread ends once the socket is closed.
         */
        val socket = DatagramSocket(InetSocketAddress(ip, DdpStreamer.DDP_PORT)).apply { soTimeout = 100 }
        /**
         * The receiver thread appends while the test thread reads, so a copy-on-write list avoids
         * concurrent modification.
         */
        val frames = CopyOnWriteArrayList<ByteArray>()
        /**
         * Payload of the frame still being assembled, across packets until one carries the push
         * flag.
         */
        private var open = ByteArray(0)

        /**
         * A daemon thread, so a receiver that is never closed does not keep the JVM alive.
         */
        init { isDaemon = true; start() }

        override fun run() {
            val p = DatagramPacket(ByteArray(2000), 2000)
            while (!socket.isClosed) {
                // Timeouts and the exception thrown on close both land here; continue re-tests
                // isClosed.
                try { socket.receive(p) } catch (_: Exception) { continue }
                // Skips the 10-byte DDP header and appends the RGB payload.
                open += p.data.copyOfRange(10, p.length)
                // The low bit of the first header byte is DDP's push flag; when it is set, the
                // collected bytes form one complete frame.
                if (p.data[0].toInt() and 1 == 1) { frames += open; open = ByteArray(0) }
            }
        }

        /** Frames arriving over the next [ms]. */
        fun next(ms: Long): List<ByteArray> { val n = frames.size; sleep(ms); return frames.drop(n) }
    }

    private val app = RuntimeEnvironment.getApplication() as SuitTestApp
    /**
     * Separate loopback addresses let both receivers bind the same DDP port. 60 LEDs mean 180
     * bytes per frame and 25 LEDs mean 75 bytes.
     */
    private val a = LightController("Buddy A", "a0b1c2000001", ledCount = 60).start("127.0.0.2")
    private val b = LightController("Buddy B", "a0b1c2000002", ledCount = 25).start("127.0.0.3")
    private val rxA = Receiver("127.0.0.2")
    private val rxB = Receiver("127.0.0.3")
    private lateinit var service: ServiceController<SuitStreamerService>

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Effect id of the controller's first segment, as recorded by the stub.
     */
    private fun LightController.fx() = state.getJSONArray("seg").getJSONObject(0).getInt("fx")

    @Before
    fun startStreaming() {
        // The fake microphone returns zeros and sleeps size/16 ms, which matches real time at 16
        // samples per millisecond.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(size / 16L)
                data.fill(0, offset, offset + size)
                return size
            }
        })
        // Both devices are stored before the service is created, so it finds them when it starts.
        runBlocking { for (c in listOf(a, b)) app.repo.insert(Device(c.mac, c.address, originalName = c.name)) }
        service = Robolectric.buildService(SuitStreamerService::class.java).create()
        // Setup returns only after both controllers have received at least one frame.
        SuitEngine.setPatternManual(34)
        waitFor("frames") { rxA.frames.isNotEmpty() && rxB.frames.isNotEmpty() }
    }

    @After
    fun tearDown() {
        // Closing the sockets first lets the receiver threads end.
        rxA.socket.close(); rxB.socket.close()
        PhotoMode.disable()
        LightVjDirector.disable()
        // In runCatching because the first test has already destroyed the service.
        runCatching { service.destroy() }
        BuddyReattachManager.stop()
        ShadowAudioRecord.clearSource()
        // Brand slots persist in preferences, so they are set back to random for the next test.
        repeat(3) { BrandColors.setSlot(app, it, null) }
        for (c in listOf(a, b)) runCatching { c.close() }
    }

    @Test
    fun serviceStreamsThePatternSizedToEachControllerAndStopLeavesThemIdle() {
        // Three bytes per LED: 60 × 3 and 25 × 3.
        assertEquals(listOf(180, 75), listOf(rxA, rxB).map { it.next(200).last().size })
        // Stops the composer and waits 200 ms, so the last frame each receiver holds is final.
        SuitEngine.composer.stop()
        Thread.sleep(200)
        // 85 = 60 + 25 LEDs; each colour int is split into R, G and B bytes taken from bits 16, 8
        // and 0.
        val rendered = SuitEngine.composer.previewBuffer.take(85)
            .flatMap { c -> listOf(c ushr 16, c ushr 8, c).map { (it and 0xFF).toByte() } }
        val sent = listOf(rxA.frames.last().toList(), rxB.frames.last().toList())
        assertTrue(rendered.any { it != 0.toByte() })
        // The test accepts either order for the two controllers' slices of the buffer.
        assertTrue(rendered == sent[0] + sent[1] || rendered == sent[1] + sent[0])

        service.destroy()
        // Brightness 160 with effect 9 is what the tests treat as the idle state.
        waitFor("idle state") { listOf(a, b).all { it.state.getInt("bri") == 160 && it.fx() == 9 } }
        assertFalse(SuitEngine.isInitialized())
        waitFor("sockets closed") { a.openSockets == 0 && b.openSockets == 0 }
        // A new device stored at a's address must not make anything open a socket within 500 ms
        // once the service is gone.
        runBlocking { app.repo.insert(Device("a0b1c2000003", a.address)) }
        Thread.sleep(500)
        assertEquals(0, a.openSockets)
    }

    @Test
    fun photoModeHoldsTheStreamAndLightsEveryControllerUntilLeft() {
        PhotoMode.enable(app)
        // Photo mode shows on both controllers as brightness 255 with effect 2.
        waitFor("photo state") { listOf(a, b).all { it.state.getInt("bri") == 255 && it.fx() == 2 } }
        Thread.sleep(300)
        // After a 300 ms settle, the frame count must not move for 500 ms, so the stream is held.
        val sent = rxA.frames.size + rxB.frames.size
        Thread.sleep(500)
        assertEquals(sent, rxA.frames.size + rxB.frames.size)
        PhotoMode.disable()
        // Leaving photo mode resumes frames within 300 ms.
        assertTrue(rxA.next(300).isNotEmpty())
    }

    /**
     * Sums each RGB channel over all frames, picking the channel by byte index mod 3.
     */
    private fun List<ByteArray>.channelSums() = (0..2).map { ch -> sumOf { f -> f.indices.filter { it % 3 == ch }.sumOf { f[it].toInt() and 0xFF } } }

    @Test
    fun brandSlotsSetTheHuesAndTheVjLfoSwingsTheBrightness() {
        // Hue triples paired with the channel expected to be strongest: 1 is green, 2 is blue.
        for ((hues, strongest) in listOf(listOf(80, 85, 90) to 1, listOf(160, 165, 170) to 2)) {
            hues.forEachIndexed { i, h -> BrandColors.setSlot(app, i, h) }
            SuitEngine.setPatternManual(34)
            // The first three frames are dropped because they may still carry the previous
            // colours.
            val rgb = rxA.next(400).drop(3).channelSums()
            assertEquals("$hues: $rgb", strongest, rgb.indexOf(rgb.max()))
        }
        // 200, 10 and 50 lie on the arc through red; the blues between 50 and 200 stay out.
        listOf(10, 50, 200).forEachIndexed { i, h -> BrandColors.setSlot(app, i, h) }
        SuitEngine.setPatternManual(34)
        // With hues 10, 50 and 200 the red total must beat the blue total.
        val warm = rxA.next(400).drop(3).channelSums()
        assertTrue("$warm", warm[0] > warm[2])

        // Listens for 240000 / BPM ms (four beats, e.g. 2000 ms at 120 BPM) plus 100 ms, then
        // divides the brightest frame total by the dimmest.
        fun swing() = rxA.next(240_000L / SuitEngine.currentBpm + 100).map { f -> f.sumOf { it.toInt() and 0xFF } }.let { it.max().toFloat() / it.min() }
        val steady = swing()
        val scope = CoroutineScope(Dispatchers.Default)
        LightVjDirector.enable(scope)
        val driven = swing()
        scope.cancel()
        // Without the director the brightness varies by less than 1.3×; with it the swing exceeds
        // 2×.
        assertTrue("$steady $driven", steady < 1.3f && driven > 2f)
    }
}
