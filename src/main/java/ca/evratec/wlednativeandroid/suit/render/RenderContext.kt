package ca.evratec.wlednativeandroid.suit.render

/**
 * Snapshot of the music- and sensor-state the renderer cares about.
 */
data class RenderContext(
    val nowMs: Long,
    val deltaMs: Long,
    val brightness: Int,
    val bpm: Int,
    val lastBeatMs: Long,
    /** Last downbeat (bar start) timestamp. 0 = unknown. */
    val lastDownbeatMs: Long,
    val lastMotionMs: Long,
    /** Section hint. */
    val sectionBassOn: Boolean = true,
    /** Mixing-dial speed multiplier. */
    val djSpeedMod: Float = 0.5f,
    /** Live per-band audio levels; 0 when nothing is picked up. */
    val bassLevel: Float = 0f,
    val midLevel: Float = 0f,
    val hiLevel: Float = 0f,
    val energy: Float = 0f,
) {
    /**
     * Beat envelope: 255 at the moment of each beat, decaying to 0 by
     * the next beat.
     */
    fun beatEnvelope(): Int {
        val interval = beatIntervalMs(); if (interval == 0) return 0
        // A beat timestamp later than nowMs counts as phase 0, so the envelope is at its peak
        // rather than negative.
        val sinceBeat = (nowMs - lastBeatMs).coerceAtLeast(0L)
        val phase = (sinceBeat % interval).toInt()
        if (phase >= interval) return 0
        // Quadratic fall-off: bright at phase=0, fading fast.
        val t = 255 - (phase * 255 / interval)
        // t runs 0..255, so t*t ushr 8 runs 0..254; halfway through the beat, t=128 gives 64.
        return (t * t) ushr 8
    }

    /**
     * Bar+beat envelope: 4/4 grid. Downbeat is strongest, beat 3 next,
     * beats 2 and 4 weakest. Falls back to [beatEnvelope] when the
     * downbeat is unknown.
     *
     * Returns a value in 0..255.
     */
    fun barBeatEnvelope(): Int {
        val interval = beatIntervalMs(); if (interval == 0) return 0
        if (lastDownbeatMs <= 0L) return beatEnvelope()
        val sinceBar = (nowMs - lastDownbeatMs).coerceAtLeast(0L)
        val sinceBeat = (nowMs - lastBeatMs).coerceAtLeast(0L)
        // Counts whole beats since the bar start, wrapping every 4. At 120 bpm (500 ms) and 1200
        // ms into the bar, this gives index 2, which is beat 3.
        val beatInBar = ((sinceBar / interval) % 4L).toInt()
        val phase = (sinceBeat % interval).toInt().coerceAtLeast(0)
        val falloff = (255 - (phase * 255 / interval))
        val sq = (falloff * falloff) ushr 8
        return when (beatInBar) {
            0 -> sq          // downbeat
            // 200/256 is about 78% of the downbeat level; 128/256 is half.
            2 -> (sq * 200) ushr 8  // beat 3 (heaviest of the off-beats)
            else -> (sq * 128) ushr 8  // beats 2 + 4
        }
    }

    /** Downbeat-only envelope: 255 at bar start, decaying fast. */
    fun downbeatEnvelope(): Int {
        val interval = beatIntervalMs(); if (interval == 0) return 0
        val sinceDown = (nowMs - lastDownbeatMs).coerceAtLeast(0L)
        // Only the first beat interval after the downbeat lights up. When lastDownbeatMs is 0,
        // sinceDown is huge, so this returns 0.
        if (sinceDown >= interval) return 0
        val phase = sinceDown.toInt()
        val t = 255 - (phase * 255 / interval)
        return (t * t) ushr 8
    }

    /** 0..255; 255 right after motion, fading to 0 over 800ms, 0 after 2s. */
    fun motionEnvelope(): Int {
        val since = (nowMs - lastMotionMs).coerceAtLeast(0L)
        if (since > 2000L) return 0
        // At 400 ms this gives decay 127 and a result of 128. From 800 ms to 2000 ms the result
        // stays at 0.
        val decay = (since * 255L / 800L).coerceAtMost(255L).toInt()
        return (255 - decay).coerceAtLeast(0)
    }

    /**
     * Integer division, so 120 bpm gives 500 ms. A bpm above 60000 also gives 0, which every
     * envelope treats as no beat.
     */
    fun beatIntervalMs(): Int =
        if (bpm <= 0) 0 else 60_000 / bpm
}
