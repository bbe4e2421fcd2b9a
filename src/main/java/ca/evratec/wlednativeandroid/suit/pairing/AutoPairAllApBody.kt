/*
 * Starts the hotspot, then provisions each discovered access-point suit one after another with the
 * hotspot's SSID and PSK. After each suit it publishes progress and the growing result list into
 * _state. A hotspot failure sets ERROR and returns before any suit is contacted. Otherwise the
 * flow ends at AUTO_DONE, even when every suit failed.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import android.app.Application
import android.util.Log
import ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel.AutoPairResult
import ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel.Step
import ca.evratec.wlednativeandroid.suit.net.HotspotManager

/**
 * Brings the hotspot up and provisions every discovered suit one after
 * another. If any suit was provisioned, waits for them to join the
 * hotspot and rediscovers them.
 */
internal suspend fun PairingViewModel.autoPairAllApBody(
    ctx: Application,
    aps: List<RavewearApProvisioner.DiscoveredAp>,
) {
    val cfg = when (val r = HotspotManager.start(ctx)) {
        is HotspotManager.Result.Failed -> {
            _state.value = _state.value.copy(
                step = Step.ERROR,
                errorMsg = "hotspot: ${r.reason}",
            )
            // Returning here leaves step at ERROR, so AUTO_DONE below is never set.
            return
        }
        is HotspotManager.Result.Started -> r.config
    }
    Log.i("PairingVM", "hotspot up ssid=${cfg.ssid} - AP-pairing ${aps.size} suit(s)")
    _state.value = _state.value.copy(
        progressMsg = "Hotspot up (${cfg.ssid}) - pairing ${aps.size} buddy(s)",
        autoHotspotSsid = cfg.ssid,
    )

    val results = mutableListOf<AutoPairResult>()
    aps.forEachIndexed { i, ap ->
        _state.value = _state.value.copy(
            progressMsg = "Provisioning ${ap.ssid}…",
            autoCurrent = "${i + 1}/${aps.size}: ${ap.ssid}",
        )
        // The next suit starts only after this call returns, so suits are handled strictly in list
        // order.
        val r = RavewearApProvisioner.provision(ctx, ap, cfg.ssid, cfg.psk)
        // ip stays empty for both outcomes; only ok and the failure reason differ.
        results += when (r) {
            is RavewearApProvisioner.ProvisionResult.Success ->
                AutoPairResult(ap.bssid, ap.ssid, ip = "", ok = true)
            is RavewearApProvisioner.ProvisionResult.Failure ->
                AutoPairResult(ap.bssid, ap.ssid, ip = "", ok = false, error = r.reason)
        }
        // Publishes a snapshot copy, so observers never hold the list that is still being appended
        // to.
        _state.value = _state.value.copy(autoResults = results.toList())
    }

    // Wait for suits to actually appear on the hotspot subnet.
    val provisioned = results.count { it.ok }
    // Example: with 3 suits and 1 success, provisioned is 1 and rediscovery runs; with 0 successes
    // it is skipped.
    if (provisioned > 0) {
        _state.value = _state.value.copy(
            progressMsg = "Waiting for buddies to join hotspot…",
            autoCurrent = "",
        )
        rediscoverAfterAp(results)
    }

    _state.value = _state.value.copy(
        step = Step.AUTO_DONE,
        progressMsg = "",
        autoCurrent = "",
    )
}
