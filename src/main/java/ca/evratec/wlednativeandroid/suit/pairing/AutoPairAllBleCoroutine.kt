/*
 * Runs one automatic pairing pass for a list of discovered BLE suits. It starts a hotspot,
 * provisions every suit in parallel through the view model, then retries, one after another, the
 * suits that failed with a connect, IP or timeout error. Progress text and per-suit rows are
 * written into model._state as the flow advances, ending in ERROR if the hotspot fails and
 * AUTO_DONE otherwise. The liveResults list is shared with pairAllInParallel and guarded by one
 * Mutex, and the watchdog's pairing flag brackets the whole run.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import android.app.Application
import android.util.Log
import ca.evratec.wlednativeandroid.suit.SuitAutoWatchdog
import ca.evratec.wlednativeandroid.suit.net.HotspotManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AutoPairAllBleCoroutine(
    private val ctx: Application,
    private val model: PairingViewModel,
    private val suits: List<RavewearBleProvisioner.DiscoveredSuit>,
) {
    /**
     * Must be called from a coroutine, because it suspends on delays, mutex locks and the view
     * model's pairing calls.
     */
    suspend fun run() {
        // Pairing is flagged as in progress for the whole flow and cleared on
        // every exit path (success, error, or cancellation).
        SuitAutoWatchdog.setPairingInProgress(true)
        try {
            // 1. Bring up the hotspot.
            when (val r = HotspotManager.start(ctx)) {
                is HotspotManager.Result.Failed -> {
                    // The reason is prefixed with "hotspot: ". The return still passes through the
                    // finally block, so the pairing flag is cleared.
                    model._state.value = model._state.value.copy(step = PairingViewModel.Step.ERROR, errorMsg = "hotspot: " + r.reason)
                    return
                }
                is HotspotManager.Result.Started -> {
                    val cfg = r.config
                    Log.i("PairingVM", "hotspot up ssid=" + cfg.ssid + " - starting parallel auto-pair of " + suits.size + " suits")
                    model._state.value = model._state.value.copy(
                        progressMsg = "Hotspot up (" + cfg.ssid + ") - pairing " +
                                suits.size + " buddy(s) in parallel",
                        autoHotspotSsid = cfg.ssid,
                    )
                    // brief pause before pairing starts
                    delay(1200)

                    // 2. Pair all suits in parallel, one lane per suit.

                    // Live per-suit results, guarded by resultsMutex and
                    // mirrored into the state after each change.
                    val resultsMutex = Mutex()
                    // Builds one PENDING row per suit in the same order as suits. An index into
                    // liveResults therefore stays tied to one suit for the rest of the flow.
                    val liveResults = suits.map { s ->
                        PairingViewModel.AutoPairResult(
                            s.macAddress, s.name, "", false, "pending…",
                            status = PairingViewModel.PairStatus.PENDING,
                        )
                    }.toMutableList()
                    // Publishes a read-only snapshot, so later edits to liveResults only reach the
                    // UI when they are copied in again.
                    model._state.value = model._state.value.copy(autoResults = liveResults.toList())

                    // Name indices start after the existing devices.
                    val nameIdxCounter = AtomicInteger(model.deviceRepository.getAllDevices().size)

                    // The straggler check below reads whatever rows are in liveResults once this
                    // call returns.
                    model.pairAllInParallel(suits, ctx, cfg, resultsMutex, nameIdxCounter, liveResults)

                    // 3. Reconcile stragglers: suits that failed with a
                    //    connect, IP or timeout error.
                    val stragglersOrig = resultsMutex.withLock {
                        // Error strings must match exactly, and other failures are not retried.
                        // For example, rows [ok, "timeout", "bad psk"] yield only [(1, row1)].
                        liveResults.mapIndexedNotNull { idx, r ->
                            if (!r.ok && (r.error == "no IP after connect" || r.error == "connect failed" || r.error == "timeout")) {
                                idx to r
                            } else null
                        }
                    }
                    if (stragglersOrig.isNotEmpty()) {
                        Log.i("PairingVM", "reconcile: " + stragglersOrig.size + " straggler(s), waiting 18s for BLE-fallback boot")
                        // Mark them as waiting for a retry.
                        resultsMutex.withLock {
                            stragglersOrig.forEach { (idx, orig) ->
                                liveResults[idx] = orig.copy(
                                    status = PairingViewModel.PairStatus.RETRYING,
                                    error = "waiting for buddy…",
                                )
                            }
                            model._state.value = model._state.value.copy(autoResults = liveResults.toList())
                        }
                        model._state.value = model._state.value.copy(
                            progressMsg = "Retrying " + stragglersOrig.size + " slow buddy(s)…",
                            autoCurrent = "",
                        )
                        // A fixed 18 second wait, which the log message ties to the BLE-fallback
                        // boot, before any straggler is retried.
                        delay(18000)
                        for ((sidx, p) in stragglersOrig.withIndex()) {
                            val (idx, _) = p
                            val mac = p.second.mac
                            // Finds the suit again by the MAC address stored in its row.
                            val suit = suits.first { it.macAddress == mac }
                            val retryOffsets = longArrayOf(0L, 3000L)
                            // Spaces retries 2 seconds apart, with no wait before the first
                            // straggler.
                            if (sidx > 0) delay(2000)
                            Log.i("PairingVM", "reconcile: retry-loop for " + suit.macAddress + " (was: " + p.second.error + ")")
                            // Each name request increments the shared counter. With 3 existing
                            // devices, the first index handed out is 4, and indices never repeat
                            // across the parallel and retry phases.
                            val row = model.provisionWithRetries(ctx, suit, cfg.ssid, cfg.psk,
                                retryOffsets) { nameIdxCounter.incrementAndGet() }
                            resultsMutex.withLock {
                                // The retry result overwrites the RETRYING row at its original
                                // index.
                                liveResults[idx] = row
                                model._state.value = model._state.value.copy(autoResults = liveResults.toList())
                            }
                        }
                    }

                    // Set even when every suit failed; each suit's outcome is in autoResults.
                    model._state.value = model._state.value.copy(
                        step = PairingViewModel.Step.AUTO_DONE,
                        progressMsg = "",
                        autoCurrent = "",
                    )
                }
            }
        } finally {
            // Runs on success, early return, exception or cancellation alike.
            SuitAutoWatchdog.setPairingInProgress(false)
        }
    }
}
