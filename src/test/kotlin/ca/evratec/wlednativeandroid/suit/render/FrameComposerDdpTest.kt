/*
 * Checks that FrameComposer sends pattern frames through DdpStreamer as UDP packets to each node
 * slice, and that one pattern lights the expected number of pixels. Node binds a socket on a
 * loopback address at the DDP port and collects every packet. lastFrame picks the last complete
 * frame using the push bit. The first test compares the packet headers and the RGB bytes with
 * composer.previewBuffer. The second test calls PatternRenderer.render directly.
 */
package ca.evratec.wlednativeandroid.suit.render

import ca.evratec.wlednativeandroid.suit.PATTERNS
import ca.evratec.wlednativeandroid.suit.net.DdpStreamer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameComposerDdpTest {

    private class Node(ip: String) {
        /**
         * The 200 ms timeout ends drain once packets stop arriving.
         */
        val socket = DatagramSocket(InetSocketAddress(ip, DdpStreamer.DDP_PORT)).apply { soTimeout = 200 }
        val packets = ArrayList<ByteArray>()

        fun drain() {
            val buf = ByteArray(2000)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (_: SocketTimeoutException) { return }
                // The buffer is reused, so only the received length is copied.
                packets += p.data.copyOf(p.length)
            }
        }

        /** The last whole frame: the packets from the last one without push up to the last push. */
        fun lastFrame(): List<ByteArray> {
            // Bit 0 of the first byte is the push flag, set on the last packet of a frame.
            // Stepping back over packets without it finds the frame's first packet.
            val end = packets.indexOfLast { it[0].toInt() and 0x01 == 1 }
            var start = end
            while (start > 0 && packets[start - 1][0].toInt() and 0x01 == 0) start--
            return packets.subList(start, end + 1)
        }
    }

    /**
     * Big-endian reads: u16 takes two bytes and u32 joins two u16 values.
     */
    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)
    private fun u32(b: ByteArray, at: Int) = (u16(b, at) shl 16) or u16(b, at + 2)

    @Test
    fun patternReachesBothSlicesAsDdp() {
        val a = Node("127.0.0.2")
        val b = Node("127.0.0.3")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val composer = FrameComposer(DdpStreamer())
        try {
            composer.start(scope)
            composer.setSlices(listOf(
                DdpStreamer.NodeSlice("127.0.0.2", globalOffset = 0, ledCount = 600),
                DdpStreamer.NodeSlice("127.0.0.3", globalOffset = 600, ledCount = 20, reverse = true),
            ))
            composer.setPattern(PATTERNS.first { it.name == "Rainbow Chaser" }, hardCut = true)
            // Frames stream for about 600 ms. The 300 ms after stop lets packets still in flight
            // arrive before draining.
            Thread.sleep(600)
            composer.stop()
            Thread.sleep(300)
            a.drain(); b.drain()
        } finally {
            scope.cancel(); a.socket.close(); b.socket.close()
        }
        val frame = composer.previewBuffer
        // The preview holds at least the 620 pixels of both slices, and some of them are lit.
        assertTrue(frame.take(620).any { it != 0 })

        // 600 LEDs go out as 480 + 120, push on the last chunk only, one sequence number per frame.
        val fa = a.lastFrame()
        assertEquals(2, fa.size)
        // 0x40 marks a chunk without push and 0x41 the final chunk. Byte 1 is the sequence number,
        // which is the same in both chunks.
        assertEquals(0x40, fa[0][0].toInt() and 0xFF)
        assertEquals(0x41, fa[1][0].toInt() and 0xFF)
        assertEquals(fa[0][1], fa[1][1])
        // Bytes 4..7 hold the data offset in bytes: the second chunk starts at 480 LEDs × 3 =
        // 1440. Bytes 8..9 hold the length: 1440, then 120 × 3 = 360.
        assertEquals(listOf(0, 1440), fa.map { u32(it, 4) })
        assertEquals(listOf(1440, 360), fa.map { u16(it, 8) })
        // The RGB data starts at byte 10. Each preview pixel is a 0xRRGGBB int, compared with its
        // three bytes in order.
        val rgbA = fa.flatMap { it.drop(10) }
        for (i in 0 until 600) {
            val c = frame[i]
            assertEquals(listOf((c ushr 16) and 0xFF, (c ushr 8) and 0xFF, c and 0xFF),
                rgbA.subList(i * 3, i * 3 + 3).map { it.toInt() and 0xFF })
        }

        // The reversed slice: its first LED shows the last pixel of its part of the frame.
        val fb = b.lastFrame()
        assertEquals(1, fb.size)
        assertEquals(0x41, fb[0][0].toInt() and 0xFF)
        // 20 LEDs × 3 = 60 bytes fit in one packet.
        assertEquals(60, u16(fb[0], 8))
        for (i in 0 until 20) {
            // LED i of the reversed slice shows frame[619 − i]. For example, LED 0 shows pixel 619
            // and LED 19 shows pixel 600.
            val c = frame[600 + 19 - i]
            assertEquals(listOf((c ushr 16) and 0xFF, (c ushr 8) and 0xFF, c and 0xFF),
                (0..2).map { fb[0][10 + i * 3 + it].toInt() and 0xFF })
        }
    }

    @Test
    fun peakRippleRollsOutwardOnePixelAFrame() {
        val ripple = PATTERNS.first { it.name == "Peak Ripple" }
        val out = IntArray(41)
        // Renders three frames 66 ms apart, with midLevel 1 on the first frame and 0 on the
        // others. The lit count grows by two each frame.
        val lit = listOf(1f, 0f, 0f).mapIndexed { i, level ->
            PatternRenderer.render(out, ripple, RenderContext(100_000L + i * 66, 66, 255, 0, 0, 0, 0, midLevel = level))
            out.count { it != 0 }
        }
        assertEquals(listOf(5, 7, 9), lit)
    }
}
