/*
 * Wraps one provisioning retry in the watchdog's pairing-in-progress flag, then writes the outcome
 * over the matching row of autoResults.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import android.app.Application
import ca.evratec.wlednativeandroid.suit.SuitAutoWatchdog
import ca.evratec.wlednativeandroid.suit.net.HotspotManager

// Re-run the provision flow for a single row. The row is replaced in-place.
internal suspend fun PairingViewModel.retryOne(
    mac: String,
    row: PairingViewModel.AutoPairResult,
    hotspot: HotspotManager.Config,
) {
    // Cleared in finally, so the flag drops even if provisioning throws or is cancelled.
    SuitAutoWatchdog.setPairingInProgress(true)
    try {
        val ctx = getApplication<Application>()
        // Rebuilt from the row's MAC and name, with rssi fixed at 0.
        val discovered = RavewearBleProvisioner.DiscoveredSuit(
            macAddress = mac, name = row.name, rssi = 0,
        )
        val result = provisionWithRetries(
            ctx = ctx,
            suit = discovered,
            ssid = hotspot.ssid,
            psk = hotspot.psk,
        )
        val updated = _state.value.autoResults.toMutableList()
        // If no row has this MAC, idx is -1 and the result is dropped.
        val idx = updated.indexOfFirst { it.mac == mac }
        if (idx >= 0) {
            updated[idx] = result
            _state.value = _state.value.copy(autoResults = updated.toList())
        }
    } finally {
        SuitAutoWatchdog.setPairingInProgress(false)
    }
}
