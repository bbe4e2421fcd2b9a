/*
 * Drives the composer's brightness from a beat-locked oscillator while enabled. A coroutine loop
 * calls tickOnce about every 33 ms; each tick reads BPM, last beat time and section from
 * SuitEngine. The section picks the oscillator's period, shape and range, and the sample is
 * written as brightness on a 0..255 scale. enable and disable share the enabled flag and loop job,
 * and disable resets brightness to 128.
 */
package ca.evratec.wlednativeandroid.suit.vj

import ca.evratec.wlednativeandroid.suit.SuitEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * LightVjDirector — drives the brightness of the composer context by
 * sampling an oscillator from [Lfo], with period, shape and range chosen
 * by the current section.
 *
 * All ramp/metering math runs on Default.
 */
object LightVjDirector {
    private const val TICK_MS = 33L

    @Volatile var enabled: Boolean = false
        private set

    private var loop: Job? = null

    fun enable(scope: CoroutineScope) {
        if (enabled) return
        enabled = true
        loop?.cancel()
        loop = scope.launch(Dispatchers.Default) {
            while (isActive && enabled) {
                tickOnce()
                delay(TICK_MS)
            }
            neutralize()
        }
    }

    fun disable() {
        if (!enabled) return
        enabled = false
        loop?.cancel()
        loop = null
        neutralize()
    }

    /**
     * Return brightness to neutral. Only fires when the engine
     * is initialized.
     */
    private fun neutralize() {
        if (!SuitEngine.isInitialized()) return
        SuitEngine.composer.updateContext {
            it.copy(brightness = 128)
        }
    }

    private fun tickOnce() {
        if (!SuitEngine.isInitialized()) return
        // BPM is clamped to 60..220, which is narrower than Lfo's own 30..240 clamp.
        val bpm = SuitEngine.currentBpm.coerceIn(60, 220)
        val lastBeat = SuitEngine.lastBeatMs
        val now = System.currentTimeMillis()
        val section = SuitEngine.currentSection
        val params = when (section) {
            "HIGH" -> Params(period = 2f, shape = LfoShape.SAW, lo = 0.20f, hi = 1.00f)
            "MED"  -> Params(period = 4f, shape = LfoShape.TRIANGLE, lo = 0.30f, hi = 0.85f)
            else   -> Params(period = 8f, shape = LfoShape.SINE, lo = 0.35f, hi = 0.65f)
        }
        val raw = Lfo.eval(now, lastBeat, bpm, params.period, params.shape)
        // Stretches the 0..1 sample into lo..hi. For example, MED with raw 0.5 gives 0.30 + 0.55 ×
        // 0.5 = 0.575, which becomes 0.575 × 255 = 146.6 and rounds to 147.
        val mapped = params.lo + (params.hi - params.lo) * raw
        SuitEngine.composer.updateContext {
            it.copy(brightness = (mapped * 255).roundToInt())
        }
    }

    /**
     * period is counted in beats; lo and hi are fractions of full brightness 255.
     */
    private data class Params(val period: Float, val shape: LfoShape, val lo: Float, val hi: Float)
}
