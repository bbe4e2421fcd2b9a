package ca.evratec.wlednativeandroid.suit.pairing

import android.app.Application
import android.util.Log

private suspend fun PairingViewModel.startScanBle(ctx: Application) {
    try {
        Log.i("PairingVM", "launching BLE scan flow collector")
        // collect suspends until the flow ends; each emission replaces the whole discoveredSuits
        // list.
        RavewearBleProvisioner.scan(ctx).collect { list ->
            Log.d("PairingVM", "BLE list update size=${list.size}")
            _state.value = _state.value.copy(discoveredSuits = list)
        }
    } catch (e: Exception) {
        Log.w("PairingVM", "BLE scan collector error", e)
        // Uses fixed text when the exception has no message.
        _state.value = _state.value.copy(error = e.message ?: "ble scan error")
    }
}
