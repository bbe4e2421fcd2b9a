/*
 * Integer kernel ids that PatternInfo.kernel refers to; the values run 0 through 45 with no gaps
 * or repeats, so each id names exactly one kernel.
 */
package ca.evratec.wlednativeandroid.suit

/**
 * Kernel ids. Paired with [PatternInfo.kernel].
 */
object Kernel {
    const val KNALL = 0
    const val CHASER = 1
    const val METEOR = 2
    const val RAINBOW = 3
    const val GLITTER = 4
    const val SPARKLE = 5
    const val BREATH = 6
    const val SINE = 7
    const val DUAL = 8
    const val STROBE = 9
    const val WAVE = 10
    const val RIPPLE = 11
    const val FIRE = 12
    const val THEATER = 13
    const val PLASMA = 14
    const val MOTION = 15
    const val COMET = 16
    const val FIREWORKS = 17
    const val TWINKLES = 18
    const val NOISE = 19
    const val LIGHTNING = 20
    const val BOUNCE = 21
    const val PALETTE_CHASE = 22
    const val SCANNER = 23
    const val HEARTBEAT = 24
    const val PACIFICA = 25
    const val AURORA = 26
    const val MATRIX = 27
    const val CONFETTI = 28
    const val JUGGLE = 29
    const val ELECTRIC = 30

    /**
     * Numbering resumes at 31 right after ELECTRIC, so the blank line groups ids without skipping
     * any number.
     */
    const val VU_METER = 31
    const val SPIRAL = 32
    const val COMET_TRAIL = 33
    const val COMET_MULTI = 34

    /**
     * This group likewise continues straight on from COMET_MULTI at 34.
     */
    const val METEOR_SPARK = 35
    const val WAVE_MULTI = 36
    const val FILL_WIPE = 37

    const val PING_PONG = 38
    const val SEGMENT_CHASE = 39
    const val SPARKLE_CHASE = 40
    /**
     * The SR_ entries take ids 41 through 45, the highest in the table.
     */
    const val SR_BASS_BOUNCE = 41
    const val SR_FREQ_CHASE = 42
    const val SR_PEAK_RIPPLE = 43
    const val SR_FFT_BAR = 44
    const val SR_ENERGY_WAVE = 45
}
