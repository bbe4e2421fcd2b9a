package ca.evratec.wlednativeandroid.suit

import android.content.Context
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Three user-configurable hues. Each slot has TWO states:
 *
 *   - **Fixed**: the slot reads `_slots.value[i]`, the user picked it.
 *   - **Random**: the slot reads `_snapshot.value[i]`, which is rolled
 *     fresh on every [rerollRandomSlots].
 *
 * Persistence: per-slot int in SharedPreferences. Sentinel values:
 * -1 = random, >=0 = fixed hue.
 */
object BrandColors {

    /**
     * Int.MIN_VALUE can never be a saved value, so a missing key is told apart from -1 (random)
     * and from 0..255 (fixed).
     */
    private const val UNSET_SENTINEL = Int.MIN_VALUE
    private const val RANDOM_SENTINEL = -1
    private const val PREFS = "ravewear_brand"
    private const val KEY_PREFIX = "hue_slot_"

    /** Defaults used ONLY when prefs are unset. null means random. */
    private val DEFAULT_HUES: List<Int?> = listOf(null, null, null)

    /** Per-slot configured value: hue 0-255 OR null = random. */
    private val _slots = MutableStateFlow<List<Int?>>(DEFAULT_HUES)
    val slots: StateFlow<List<Int?>> = _slots

    /** Snapshot of effective hues: fixed slots as configured, random
     *  slots with the latest rolled hue. */
    private val _snapshot = MutableStateFlow(defaultSnapshot())
    val snapshot: StateFlow<List<Int>> = _snapshot

    /**
     * Rolls a hue for each null default, so the snapshot holds three values even before init runs.
     */
    private fun defaultSnapshot(): List<Int> = DEFAULT_HUES.map { it ?: Random.nextInt(256) }

    fun init(ctx: Context) {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val loaded = (0..2).map { i ->
            val v = prefs.getInt(KEY_PREFIX + i, UNSET_SENTINEL)
            when {
                // Order matters: the unset check must come before the range checks. Any other
                // stored value, such as 300 or -7, falls back to the default.
                v == UNSET_SENTINEL -> DEFAULT_HUES[i]      // unset: seed default
                v == RANDOM_SENTINEL -> null                // saved random
                v in 0..255 -> v                            // saved fixed hue
                else -> DEFAULT_HUES[i]
            }
        }
        _slots.value = loaded
        // Reroll after loading so the snapshot reflects the loaded fixed hues and not the values
        // rolled at startup.
        rerollRandomSlots()
    }

    /** Pin a slot to a hue, or mark it random by passing null. */
    fun setSlot(ctx: Context, index: Int, hue: Int?) {
        val cur = _slots.value.toMutableList()
        // An out-of-range index changes nothing, neither the state nor the prefs.
        if (index !in cur.indices) return
        // Clamped, for example 300 becomes 255 and -5 becomes 0. So a fixed hue can never collide
        // with the -1 sentinel.
        cur[index] = hue?.coerceIn(0, 255)
        _slots.value = cur
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .also { e ->
                if (hue == null) e.putInt(KEY_PREFIX + index, RANDOM_SENTINEL)
                else e.putInt(KEY_PREFIX + index, hue.coerceIn(0, 255))
            }
            .apply()
        // When a slot becomes random, immediately roll so it shows
        // SOMETHING. When fixed, snapshot recomputes to lock to the
        // new hue.
        rerollRandomSlots()
    }

    /** Re-roll every random slot's snapshot value. */
    fun rerollRandomSlots() {
        val cur = _slots.value
        // Fixed slots pass through unchanged. Only null slots get a new 0..255 roll.
        _snapshot.value = cur.map { it ?: Random.nextInt(256) }
    }

    /** Resolve the current effective hue of each slot from the snapshot.
     *  Random slots get whatever was rolled last time. */
    fun activeHues(): IntArray {
        // A missing entry gets a fresh roll on every call, and that roll is not saved to the
        // snapshot.
        val s = _snapshot.value
        return intArrayOf(
            s.getOrNull(0) ?: Random.nextInt(256),
            s.getOrNull(1) ?: Random.nextInt(256),
            s.getOrNull(2) ?: Random.nextInt(256),
        )
    }
}
