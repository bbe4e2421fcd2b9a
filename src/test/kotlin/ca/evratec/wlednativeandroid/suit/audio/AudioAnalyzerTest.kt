/*
 * Feeds AudioAnalyzer synthetic 16 kHz audio with explicit timestamps and checks its callbacks. A
 * 120 BPM kick must give beat times, tempo and bar position. Silence must bring the section down
 * to LOW. A square wave must set the clipping flag, which clean signal clears again. start() must
 * read the microphone, here faked through ShadowAudioRecord, and deliver beats. Timestamps come
 * from a sample counter, so the results of process() do not depend on how fast the test runs.
 */
package ca.evratec.wlednativeandroid.suit.audio

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioAnalyzerTest {

    private val rate = 16_000
    /**
     * A fixed base so every timestamp is deterministic.
     */
    private val t0 = 1_700_000_000_000L
    /**
     * Samples produced so far; both feed and the fake microphone advance it, so kicks continue
     * seamlessly.
     */
    private var pos = 0
    private val analyzer = AudioAnalyzer()
    private val beats = ArrayList<Triple<Long, Int, Int>>()
    private val sections = ArrayList<String>()

    init {
        // Only the fields the tests assert on are recorded.
        analyzer.onBeat = { ts, bpm, subdiv, _ -> beats += Triple(ts, bpm, subdiv) }
        analyzer.onDynamics = { _, _, section, _ -> sections += section }
    }

    /** A kick every 500 ms (120 BPM): a 60 Hz sine decaying over ~80 ms. */
    private fun kick(i: Int): Short {
        // i % 8000 restarts the kick every 8000 samples, which is 500 ms; t is the time since that
        // kick in seconds.
        val t = (i % (rate / 2)) / rate.toDouble()
        return (26_000 * exp(-t / 0.08) * sin(2 * PI * 60 * t)).toInt().toShort()
    }

    /** Feeds [seconds] of [sample] in 512-sample chunks, each stamped with the time of its last sample. */
    private fun feed(seconds: Double, sample: (Int) -> Short) {
        val chunk = ShortArray(512)
        // Whole chunks only: 8 s gives 250 chunks of 512 samples, while 0.5 s gives 15 (7680
        // samples).
        repeat((seconds * rate / chunk.size).toInt()) {
            for (j in chunk.indices) chunk[j] = sample(pos + j)
            pos += chunk.size
            // The time of the chunk's last sample in ms; for the first chunk pos is 512, so 511 ×
            // 1000 / 16000 gives 31 by integer division.
            analyzer.process(chunk, chunk.size, t0 + (pos - 1) * 1000L / rate)
        }
    }

    @After
    fun tearDown() {
        analyzer.stop()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun kicksAt120BpmGiveBeatsEvery500MsWithADownbeatOnEveryFourth() {
        feed(8.0, ::kick)
        // 8 s at one kick per 500 ms is 16 kicks; the range allows one beat fewer or one more.
        assertTrue("beats: ${beats.size}", beats.size in 15..17)
        // subdiv counts 0, 1, 2, 3 from the first beat, so every fourth beat is a downbeat.
        beats.forEachIndexed { i, (_, _, subdiv) -> assertEquals("beat $i", i % 4, subdiv) }
        // Consecutive beats are 500 ms apart, give or take 25 ms.
        beats.zipWithNext { a, b -> assertEquals(500.0, (b.first - a.first).toDouble(), 25.0) }
        // The first three beats are exempt while the tempo estimate settles.
        beats.drop(3).forEach { (_, bpm, _) -> assertTrue("bpm $bpm", bpm in 115..125) }
    }

    @Test
    fun silenceAfterMusicGivesNoBeatsAndFallsBackToLow() {
        feed(3.0, ::kick)
        assertEquals("HIGH", sections.last())
        beats.clear()
        feed(2.0) { 0 }
        assertTrue(beats.isEmpty())
        assertEquals("LOW", sections.last())
    }

    @Test
    fun saturatedSignalSetsClippingUntilTheSignalIsCleanAgain() {
        // Flips between full-scale extremes every 80 samples (5 ms).
        feed(0.5) { i -> if (i / 80 % 2 == 0) Short.MAX_VALUE else Short.MIN_VALUE }
        assertTrue(analyzer.clippingActive)
        // One second of clean kicks still leaves clipping set; a second one clears it.
        feed(1.0, ::kick)
        assertTrue(analyzer.clippingActive)
        feed(1.0, ::kick)
        assertFalse(analyzer.clippingActive)
    }

    @Test
    fun startReadsTheMicrophoneAndDeliversBeats() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // Sleeps the real duration of the requested samples, then fills them with kicks.
                Thread.sleep(size * 1000L / rate)
                for (j in 0 until size) data[offset + j] = kick(pos + j)
                pos += size
                return size
            }
        })
        val twoBeats = CountDownLatch(2)
        analyzer.onBeat = { _, _, _, _ -> twoBeats.countDown() }
        analyzer.start()
        // Two beats must arrive within 3 s of real time.
        assertTrue(twoBeats.await(3, TimeUnit.SECONDS))
    }
}
