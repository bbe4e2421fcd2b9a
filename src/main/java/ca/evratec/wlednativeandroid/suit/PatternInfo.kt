/*
 * Immutable pattern record whose kernel and mode hold ids from Kernel and MaskMode.
 */
package ca.evratec.wlednativeandroid.suit

/**
 * One pattern entry.
 */
data class PatternInfo(
    val id: Int,
    val name: String,
    val category: String,
    val kernel: Int,              // kernel id (Kernel.X)
    val hueBase: Int,
    val hueSpan: Int,
    val speed: Int,
    val width: Int,
    val beatBoost: Int,
    val sat: Int = 255,
    val mode: Int = MaskMode.BARS,
) {
    /**
     * Built on every read; it omits hueSpan, width, beatBoost, sat and mode.
     */
    val hint: String get() = "$category k=$kernel h=$hueBase s=$speed"
}
