/*
 * Checks Lfo.eval for each LfoShape at set points of a period locked to the beat, and that bad
 * inputs still give defined values. at fixes the start at 10 000 ms, so elapsed times can be
 * negative.
 */
package ca.evratec.wlednativeandroid.suit.vj

import org.junit.Assert.assertEquals
import org.junit.Test

class LfoTest {

    private fun at(elapsedMs: Long, shape: LfoShape, bpm: Int = 120, beats: Float = 4f) =
        Lfo.eval(10_000L + elapsedMs, 10_000L, bpm, beats, shape)

    @Test
    fun eachShapeFollowsItsFormulaOverABeatLockedPeriod() {
        // 4 beats at 120 BPM = 2000 ms; 2500 ms wraps to phase 0.25.
        val phases = listOf(0L, 2500L, 1000L, 1500L)
        val expected = mapOf(
            LfoShape.SINE to listOf(0.5f, 1f, 0.5f, 0f),
            LfoShape.TRIANGLE to listOf(0f, 0.5f, 1f, 0.5f),
            LfoShape.SAW to listOf(0f, 0.25f, 0.5f, 0.75f),
            LfoShape.RAMP to listOf(0f, 0.25f, 0.5f, 0.75f),
            LfoShape.SQUARE to listOf(0f, 0f, 1f, 1f),
            LfoShape.PULSE_UP to listOf(1f, 0.5625f, 0.25f, 0.0625f),
        )
        // Fails if a shape is added without expected values.
        assertEquals(LfoShape.entries.toSet(), expected.keys)
        for ((shape, values) in expected)
            assertCurve(shape.name, values, phases.map { at(it, shape) })
    }

    private fun assertCurve(msg: String, exp: List<Float>, act: List<Float>) =
        exp.indices.forEach { assertEquals("$msg[$it] $act", exp[it], act[it], 1e-4f) }

    @Test
    fun outOfRangeInputsStayDefined() {
        // A saw value of 0.25 after 500 ms fits a 2000 ms period, so bpm 0 still yields a usable
        // period. At bpm 1000 and 2 beats, 0.25 after 125 ms fits a 500 ms period.
        assertEquals(0.25f, at(500L, LfoShape.SAW, bpm = 0, beats = 1f), 1e-4f)
        assertEquals(0.25f, at(125L, LfoShape.SAW, bpm = 1000, beats = 2f), 1e-4f)
        // A time before the start gives exactly 0.
        assertEquals(0f, at(-300L, LfoShape.SAW), 0f)
        // With 0 beats, 0.5 after 25 ms fits a 50 ms period.
        assertEquals(0.5f, at(25L, LfoShape.SAW, beats = 0f), 1e-4f)
    }
}
