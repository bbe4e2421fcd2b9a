package ca.evratec.wlednativeandroid.suit

/**
 * Mode ids. Paired with [PatternInfo.mode].
 */
object MaskMode {
    /**
     * BARS is the default for PatternInfo.mode, so its value applies to every pattern that omits
     * mode.
     */
    const val BARS = 0
    const val DOTS = 1
    const val WIPE = 2
    const val NONE = 3
}
