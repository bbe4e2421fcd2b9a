/*
 * Plays synthetic kick-drum audio into SuitEngine's analyzer at wall-clock pace, with each chunk
 * stamped with its end time. The audio is a 3 s build with a rising level, half a second of
 * silence, then loud kicks. The test expects no drop before the loud part. After it, the engine
 * must report a drop, switch its section to HIGH and land on a beat-category pattern. The auto
 * director is turned off so only the drop path can change the pattern.
 */
package ca.evratec.wlednativeandroid.suit

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SuitEngineDropTest {

    private val rate = 16_000

    /** A 60 Hz kick every 500 ms (120 BPM) at [amp] of full scale; [t] in seconds. */
    private fun kick(t: Double, amp: Double): Short {
        // s is the time since the latest kick; each kick is a 60 Hz sine that decays with an 80 ms
        // time constant.
        val s = t % 0.5
        return (32_000 * amp * exp(-s / 0.08) * sin(2 * PI * 60 * s)).toInt().toShort()
    }

    /** Plays [signal] into the engine's analyzer at the pace of the wall clock, for [seconds] or until [done]. */
    private fun play(seconds: Double, done: () -> Boolean = { false }, signal: (Double) -> Short) {
        // 800 samples at 16 kHz, so each chunk is 50 ms and there are 20 chunks per second.
        val chunk = ShortArray(rate / 20)
        val t0 = System.currentTimeMillis()
        for (k in 0 until (seconds * 20).toInt()) {
            if (done()) return
            // Sample time is the chunk start (k × 0.05 s) plus j / rate; for example chunk 3,
            // sample 400 lands at 0.175 s.
            for (j in chunk.indices) chunk[j] = signal(k * 0.05 + j.toDouble() / rate)
            // Stamps each chunk with its end in wall-clock time, then sleeps until then;
            // coerceAtLeast keeps a late chunk from sleeping a negative time.
            val end = t0 + (k + 1) * 50L
            SuitEngine.audio.process(chunk, chunk.size, end)
            Thread.sleep((end - System.currentTimeMillis()).coerceAtLeast(0))
        }
    }

    @After fun stop() = SuitEngine.stopEverything()

    @Test
    fun aDropAfterABuildAndABreakCutsToAHighPattern() {
        SuitEngine.stopEverything()
        SuitEngine.ensureInit(RuntimeEnvironment.getApplication())
        // Turned off so only the drop can change the pattern.
        SuitEngine.autoDirectorEnabled = { false }
        val drops = ArrayList<Long>()
        SuitEngine.uiOnDrop = { drops += it }
        SuitEngine.setPattern(35)
        SuitEngine.tapDownbeat()

        // Amplitude rises from 0.05 by a factor of 10^0.5 ≈ 3.16, reaching about 0.158 at 2.5 s,
        // and then holds until 3 s.
        play(3.0) { t -> kick(t, 0.05 * 10.0.pow(minOf(t, 2.5) / 2.5 * 0.5)) }
        // Half a second of silence; no drop may fire before the loud part.
        play(0.5) { 0 }
        assertTrue(drops.isEmpty())
        // Up to 2.5 s of kicks at 0.8, stopping early once a drop is recorded.
        play(2.5, { drops.isNotEmpty() }) { t -> kick(t, 0.8) }

        assertTrue(drops.isNotEmpty())
        assertEquals("HIGH", SuitEngine.currentSection)
        assertEquals("beat", patternById(SuitEngine.currentPatternId).category)
    }
}
