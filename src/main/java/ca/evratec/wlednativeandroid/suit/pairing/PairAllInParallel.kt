/*
 * Launches one async job per suit in a child scope and suspends until every job finishes. All jobs
 * share one mutex, counter and result list.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import android.app.Application
import ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel.AutoPairResult
import ca.evratec.wlednativeandroid.suit.net.HotspotManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun PairingViewModel.pairAllInParallel(
    suits: List<RavewearBleProvisioner.DiscoveredSuit>,
    ctx: Application,
    cfg: HotspotManager.Config,
    resultsMutex: Mutex,
    nameIdxCounter: AtomicInteger,
    liveResults: MutableList<AutoPairResult>,
) = coroutineScope {
    // If any job throws, coroutineScope cancels the others and rethrows.
    suits.mapIndexed { idx, suit ->
        async {
            autoPairAllBleJobBody(idx, ctx, suit, cfg, resultsMutex, nameIdxCounter, liveResults)
        }
    }.awaitAll()
}
