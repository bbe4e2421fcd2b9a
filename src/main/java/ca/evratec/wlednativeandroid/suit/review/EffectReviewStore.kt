package ca.evratec.wlednativeandroid.suit.review

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persistent keep / skip ledger backed by SharedPreferences, used by the
 * effect review flow.
 */
object EffectReviewStore {
    private const val PREF = "ravewear_effect_review"
    private const val K_KEEP = "keep_ids"
    private const val K_SKIP = "skip_ids"
    private const val K_ACTIVE = "review_active"
    private const val K_IDX = "review_idx"

    /**
     * Stays null until init(). Until then the persist functions do nothing, and changes live only
     * in memory.
     */
    @Volatile private var ctx: Context? = null

    private val _keep = MutableStateFlow<Set<Int>>(emptySet())
    val keep: StateFlow<Set<Int>> = _keep

    private val _skip = MutableStateFlow<Set<Int>>(emptySet())
    val skip: StateFlow<Set<Int>> = _skip

    private val _active = MutableStateFlow(false)
    /** True between startReview() and stopReview(). */
    val active: StateFlow<Boolean> = _active

    private val _index = MutableStateFlow(0)
    /** Current position within the review. */
    val index: StateFlow<Int> = _index

    fun init(context: Context) {
        // Only the first call loads state; later calls are ignored even with another context.
        if (ctx != null) return
        ctx = context.applicationContext
        val sp = context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
        _keep.value = sp.getString(K_KEEP, "").parseIds()
        _skip.value = sp.getString(K_SKIP, "").parseIds()
        // Active is stored as the string "1" or "0", not as a boolean.
        _active.value = sp.getString(K_ACTIVE, "0") == "1"
        _index.value = sp.getInt(K_IDX, 0)
    }

    fun startReview() {
        _active.value = true
        // Rewinds the position but keeps earlier keep/skip decisions.
        _index.value = 0
        persistActive(); persistIndex()
    }

    fun stopReview() {
        _active.value = false
        persistActive()
    }

    fun setIndex(i: Int) {
        _index.value = i.coerceAtLeast(0)
        persistIndex()
    }

    /** Mark `id` keep and remove from skip set (you can flip a previous
     *  skip decision by tapping keep later). */
    fun keepCurrent(id: Int) {
        // Keep and skip stay disjoint, so an id is in at most one set.
        _keep.value = _keep.value + id
        _skip.value = _skip.value - id
        persistKeep(); persistSkip()
    }

    fun skipCurrent(id: Int) {
        _skip.value = _skip.value + id
        _keep.value = _keep.value - id
        persistKeep(); persistSkip()
    }

    fun advance() {
        // No upper bound is applied here; only back() and setIndex() clamp at 0.
        _index.value += 1
        persistIndex()
    }

    fun back() {
        _index.value = (_index.value - 1).coerceAtLeast(0)
        persistIndex()
    }

    /** Clear all decisions and rewind the index. */
    fun reset() {
        _keep.value = emptySet()
        _skip.value = emptySet()
        _index.value = 0
        persistKeep(); persistSkip(); persistIndex()
    }

    /** True if `id` is "active". If the keep set is non-empty, only kept
     *  ids pass; otherwise every id not skipped passes. */
    fun isActive(id: Int): Boolean {
        val keep = _keep.value
        val skip = _skip.value
        // Once any id is kept, the skip set is ignored. With both sets empty, every id passes.
        return if (keep.isNotEmpty()) id in keep else id !in skip
    }

    private fun persistKeep() {
        // Sorted, comma-joined ids in the format that parseIds reads back.
        ctx?.getSharedPreferences(PREF, Context.MODE_PRIVATE)?.edit()
            ?.putString(K_KEEP, _keep.value.sorted().joinToString(","))?.apply()
    }
    private fun persistSkip() {
        ctx?.getSharedPreferences(PREF, Context.MODE_PRIVATE)?.edit()
            ?.putString(K_SKIP, _skip.value.sorted().joinToString(","))?.apply()
    }
    private fun persistActive() {
        ctx?.getSharedPreferences(PREF, Context.MODE_PRIVATE)?.edit()
            ?.putString(K_ACTIVE, if (_active.value) "1" else "0")?.apply()
    }
    private fun persistIndex() {
        ctx?.getSharedPreferences(PREF, Context.MODE_PRIVATE)?.edit()
            ?.putInt(K_IDX, _index.value)?.apply()
    }

    /**
     * Null or blank input gives an empty set. Unparseable entries are dropped and duplicates
     * collapse.
     */
    private fun String?.parseIds(): Set<Int> =
        if (isNullOrBlank()) emptySet()
        else split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
}
