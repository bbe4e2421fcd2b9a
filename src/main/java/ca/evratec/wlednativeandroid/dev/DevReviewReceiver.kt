/*
 * Turns broadcast intents into steps of a pattern review session kept by EffectReviewStore, and
 * shows the pattern under review on the suit through SuitEngine. onReceive calls goAsync, runs the
 * matching handler on a shared IO coroutine scope, and finishes the pending result once the
 * handler ends. Each handler calls EffectReviewStore.init before it touches the store.
 * currentPattern maps the store's index onto PATTERNS, and every toast is posted on the main
 * dispatcher.
 */
package ca.evratec.wlednativeandroid.dev

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import ca.evratec.wlednativeandroid.suit.PATTERNS
import ca.evratec.wlednativeandroid.suit.PatternInfo
import ca.evratec.wlednativeandroid.suit.SuitEngine
import ca.evratec.wlednativeandroid.suit.review.EffectReviewStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Broadcast actions for reviewing patterns through [EffectReviewStore].
 *
 *   ACTION_START  — start a review session and push the current pattern
 *   ACTION_KEEP   — mark current pattern KEEP, advance
 *   ACTION_SKIP   — mark current pattern SKIP, advance
 *   ACTION_PREV   — step back to the previous pattern
 *   ACTION_STOP   — stop the review session
 *   ACTION_EXPORT — log and toast the sorted keep/skip lists
 *   ACTION_RESET  — clear the KEEP/SKIP lists
 *
 * Toasts confirm state changes. The current pattern is also pushed to the
 * suit engine on every move so it can be seen while reviewing.
 */
class DevReviewReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are dropped before goAsync, so no pending result is left open
        // for them.
        val action = intent.action ?: return
        Log.i(TAG, "action=$action")
        // goAsync keeps the broadcast alive while the coroutine runs; the matching finish call
        // sits in the finally block below.
        val pending = goAsync()
        scope.launch {
            try {
                when (action) {
                    ACTION_START  -> handleStart(context)
                    ACTION_KEEP   -> handleDecision(context, keep = true)
                    ACTION_SKIP   -> handleDecision(context, keep = false)
                    ACTION_PREV   -> handlePrev(context)
                    ACTION_STOP   -> handleStop(context)
                    ACTION_EXPORT -> handleExport(context)
                    ACTION_RESET  -> handleReset(context)
                    else -> toast(context, "unknown review action $action")
                }
            } catch (t: Throwable) {
                // Any failure, including one thrown by the store, is logged and shown as a toast
                // instead of escaping the coroutine.
                Log.e(TAG, "review handler failed", t)
                toast(context, "review error: ${t.message}")
            } finally {
                // Runs on every path, so the broadcast is released even when a handler throws.
                pending.finish()
            }
        }
    }

    private suspend fun handleStart(context: Context) {
        EffectReviewStore.init(context)
        EffectReviewStore.startReview()
        pushCurrentToLive()
        val p = currentPattern()
        // The index is shown 1-based, so index 0 with 40 patterns reads [1/40]; if the index is
        // outside PATTERNS, the name prints as null.
        toast(context, "REVIEW start [${EffectReviewStore.index.value + 1}/${PATTERNS.size}] ${p?.name}")
    }

    private suspend fun handleDecision(context: Context, keep: Boolean) {
        EffectReviewStore.init(context)
        // The decision is recorded for the pattern at the current index before advancing, so the
        // toast can name both the judged pattern and the next one.
        val cur = currentPattern()
        if (cur == null) {
            toast(context, "review index out of range")
            return
        }
        if (keep) EffectReviewStore.keepCurrent(cur.id)
        else EffectReviewStore.skipCurrent(cur.id)
        EffectReviewStore.advance()
        val nxt = currentPattern()
        // A null next pattern means the index has left PATTERNS; the session is then stopped and
        // the totals are shown, and nothing is pushed to the suit.
        if (nxt != null) {
            pushCurrentToLive()
            val tag = if (keep) "KEEP" else "SKIP"
            toast(
                context,
                "$tag ${cur.name} -> [${EffectReviewStore.index.value + 1}/${PATTERNS.size}] ${nxt.name}"
            )
        } else {
            EffectReviewStore.stopReview()
            val k = EffectReviewStore.keep.value.size
            val s = EffectReviewStore.skip.value.size
            toast(context, "REVIEW done: $k KEEP / $s SKIP")
        }
    }

    private suspend fun handlePrev(context: Context) {
        EffectReviewStore.init(context)
        // The push and the toast both use the index as back leaves it.
        EffectReviewStore.back()
        pushCurrentToLive()
        val p = currentPattern()
        toast(context, "PREV [${EffectReviewStore.index.value + 1}/${PATTERNS.size}] ${p?.name}")
    }

    private suspend fun handleStop(context: Context) {
        EffectReviewStore.init(context)
        EffectReviewStore.stopReview()
        toast(context, "REVIEW stopped")
    }

    private suspend fun handleExport(context: Context) {
        EffectReviewStore.init(context)
        // Sorted copies make the export order independent of the order in which decisions were
        // made.
        val keep = EffectReviewStore.keep.value.sorted()
        val skip = EffectReviewStore.skip.value.sorted()
        val msg = buildString {
            // appendLine puts the KEEP and SKIP lists on separate lines in both the log and the
            // toast.
            appendLine("KEEP(${keep.size})=${keep.joinToString(",")}")
            append("SKIP(${skip.size})=${skip.joinToString(",")}")
        }
        Log.i(TAG, msg)
        toast(context, msg)
    }

    private suspend fun handleReset(context: Context) {
        EffectReviewStore.init(context)
        EffectReviewStore.reset()
        toast(context, "REVIEW reset (KEEP/SKIP cleared)")
    }

    private fun currentPattern(): PatternInfo? {
        val i = EffectReviewStore.index.value
        // getOrNull returns null rather than throwing for a negative or too-large index.
        return PATTERNS.getOrNull(i)
    }

    private fun pushCurrentToLive() {
        val p = currentPattern() ?: return
        // A failure to set the pattern is only logged, so the review step still completes and
        // shows its toast.
        try {
            SuitEngine.setPatternManual(p.id)
        } catch (t: Throwable) {
            Log.w(TAG, "setPatternManual failed: ${t.message}")
        }
    }

    private suspend fun toast(context: Context, message: String) {
        // Handlers run on the IO dispatcher, so the toast is switched to the main thread to be
        // shown.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "DevReviewReceiver"

        const val ACTION_START  = "shop.ravewear.REVIEW_START"
        const val ACTION_KEEP   = "shop.ravewear.REVIEW_KEEP"
        const val ACTION_SKIP   = "shop.ravewear.REVIEW_SKIP"
        const val ACTION_PREV   = "shop.ravewear.REVIEW_PREV"
        const val ACTION_STOP   = "shop.ravewear.REVIEW_STOP"
        const val ACTION_EXPORT = "shop.ravewear.REVIEW_EXPORT"
        const val ACTION_RESET  = "shop.ravewear.REVIEW_RESET"

        /**
         * The SupervisorJob keeps one failing handler from cancelling the scope; because the scope
         * lives in the companion object, all receiver instances share it.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
