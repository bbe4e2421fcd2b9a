package ca.evratec.wlednativeandroid.suit.vj

/**
 * LFO — a time-phase oscillator, metered in BEATS.
 *
 * `eval` maps wall-clock time to a shape value in 0..1. The period is
 * `periodInBeats` beats at the given BPM, so the LFO stays locked to the
 * music.
 */
object Lfo {

    /** Evaluate the LFO at [nowMs]. Returns a value in 0..1. */
    fun eval(
        nowMs: Long,
        lastBeatMs: Long,
        bpm: Int,
        periodInBeats: Float,
        shape: LfoShape,
    ): Float {
        // Clamping keeps bpm 0 from dividing by zero; beatMs stays within 250..2000 ms.
        val beatMs = (60_000f / bpm.coerceIn(30, 240))
        // The 50 ms floor keeps rem and the division defined for zero or negative periods. 4 beats
        // at 120 bpm give 2000 ms.
        val periodMs = (periodInBeats * beatMs).coerceAtLeast(50f)
        val elapsed = (nowMs - lastBeatMs).coerceAtLeast(0L).toDouble()
        // 2500 ms after the beat with a 2000 ms period gives phase 0.25.
        val phase = ((elapsed.rem(periodMs)) / periodMs).toFloat().coerceIn(0f, 1f)   // 0..1
        return shapeValue(phase, shape)
    }

    private fun shapeValue(p: Float, shape: LfoShape): Float {
        // p: 0..1 phase within one period
        return when (shape) {
            LfoShape.SINE      -> 0.5f + 0.5f * kotlin.math.sin(2.0 * Math.PI * p).toFloat()
            LfoShape.TRIANGLE  -> 1f - kotlin.math.abs(2f * p - 1f)
            LfoShape.SAW,
            LfoShape.RAMP      -> p
            LfoShape.SQUARE    -> if (p < 0.5f) 0f else 1f
            LfoShape.PULSE_UP  -> (1f - p) * (1f - p)   // peak at p=0, fast decay
        }
    }
}
