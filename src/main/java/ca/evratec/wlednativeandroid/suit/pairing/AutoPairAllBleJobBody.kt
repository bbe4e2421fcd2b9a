/*
 * Runs one suit's BLE provisioning as a parallel job. It waits a stagger delay, then provisions
 * with retries using the hotspot credentials. Finally it stores the result at its own index under
 * the shared mutex and republishes the list.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import android.app.Application
import ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel.AutoPairResult
import ca.evratec.wlednativeandroid.suit.net.HotspotManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun PairingViewModel.autoPairAllBleJobBody(
    idx: Int,
    ctx: Application,
    suit: RavewearBleProvisioner.DiscoveredSuit,
    cfg: HotspotManager.Config,
    resultsMutex: Mutex,
    nameIdxCounter: AtomicInteger,
    liveResults: MutableList<AutoPairResult>,
) {
    // Stagger each connect by 400ms per suit index so the BLE
    // connects don't all start at the same moment.
    delay(idx * 400L)
    // Every job shares this AtomicInteger, so each lambda call gets a distinct number.
    val r = provisionWithRetries(
        ctx, suit, cfg.ssid, cfg.psk,
    ) { nameIdxCounter.incrementAndGet() }
    resultsMutex.withLock {
        // liveResults must already hold more than idx entries, and writing by index keeps results
        // in suit order.
        liveResults[idx] = r
        _state.value = _state.value.copy(autoResults = liveResults.toList())
    }
}
