/*
 * Collects the BLE provisioner's scan flow into the state's bleSuits list until the flow ends, and
 * turns any failure other than cancellation into an error message.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import android.app.Application
import android.util.Log
import kotlinx.coroutines.CancellationException

internal suspend fun PairingViewModel.startScanBle(ctx: Application) {
    try {
        Log.i("PairingVM", "launching BLE scan flow collector")
        // collect suspends until the flow ends; each emission replaces the whole bleSuits
        // list.
        RavewearBleProvisioner.scan(ctx).collect { list ->
            Log.d("PairingVM", "BLE list update size=${list.size}")
            _state.value = _state.value.copy(bleSuits = list)
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops normally instead of being reported as a
        // scan error.
        if (e is CancellationException) throw e
        Log.w("PairingVM", "BLE scan collector error", e)
        _state.value = _state.value.copy(errorMsg = e.message ?: "ble scan error")
    }
}
