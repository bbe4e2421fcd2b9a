/*
 * Draws the pairing flow from one state stream of the view model. The top-level screen picks one
 * composable per step, and each step's buttons call view-model methods that move the state on,
 * which recomposes the screen into the next step. Apart from the name typed on the success step,
 * text fields read their values from the state and write edits back through the view model. The
 * scan and auto-pair steps sit directly in the outer column so their lazy lists can take the
 * leftover height, while the other steps share a scrolling column. Leaving the screen stops any
 * running scan.
 */
package ca.evratec.wlednativeandroid.suit.pairing

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.suit.net.HotspotManager
import ca.evratec.wlednativeandroid.suit.net.WifiCredentialsStore
import ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel.Kind
import ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel.PairStatus
import ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel.State
import ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel.Step
import ca.evratec.wlednativeandroid.ui.theme.neonCyan
import ca.evratec.wlednativeandroid.ui.theme.neonMagenta
import ca.evratec.wlednativeandroid.ui.theme.neonPink
import ca.evratec.wlednativeandroid.ui.theme.raveBlack
import ca.evratec.wlednativeandroid.ui.theme.raveTextHi
import ca.evratec.wlednativeandroid.ui.theme.raveTextLo

/** Pairing suits, one screen per [PairingViewModel.Step]; opened from the suit screen's drawer. */
@Composable
fun PairingScreen(onClose: () -> Unit, viewModel: PairingViewModel = hiltViewModel()) {
    // The state is read as Compose state, so each new value from the view model recomposes the
    // screen into the matching step.
    val state by viewModel.state.collectAsState()
    // The scan would otherwise outlive the screen and keep buddy re-attach paused.
    DisposableEffect(viewModel) { onDispose { viewModel.stopScan() } }
    Surface(Modifier.fillMaxSize(), color = raveBlack, contentColor = raveTextHi) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(header(state.step)),
                    Modifier.weight(1f),
                    color = neonMagenta,
                    style = MaterialTheme.typography.titleLarge,
                )
                Secondary(R.string.rw_pair_close, onClose)
            }
            // Scan and Auto hold a LazyColumn with weight(1f). Inside the verticalScroll column
            // below, that list would get an unbounded height, which Compose rejects for a lazy
            // list, so these two steps are placed in the outer column instead.
            when (state.step) {
                Step.SCAN -> Scan(state, viewModel)
                Step.AUTO_PROGRESS, Step.AUTO_DONE -> Auto(state, viewModel, onClose)
                else -> Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp)) {
                    // ERROR is the only step not named here or above, so it falls to the else
                    // branch and shows Failure.
                    when (state.step) {
                        Step.INTRO -> Intro(viewModel)
                        Step.WIFI -> Wifi(state, viewModel)
                        Step.PROGRESS -> Progress(state, viewModel)
                        Step.SUCCESS -> Success(state, viewModel, onClose)
                        Step.MANUAL -> Manual(state, viewModel)
                        else -> Failure(state, viewModel)
                    }
                }
            }
        }
    }
}

/**
 * This is an expression with no else branch, so it must list every Step, and adding a step fails
 * to compile until it gets a header.
 */
private fun header(step: Step) = when (step) {
    Step.INTRO, Step.SCAN -> R.string.rw_pair_header_scan
    Step.WIFI -> R.string.rw_pair_header_wifi
    Step.PROGRESS -> R.string.rw_pair_header_progress
    Step.SUCCESS -> R.string.rw_pair_header_success
    Step.MANUAL -> R.string.rw_pair_header_manual
    Step.ERROR -> R.string.rw_pair_header_error
    Step.AUTO_PROGRESS -> R.string.rw_pair_header_auto_progress
    Step.AUTO_DONE -> R.string.rw_pair_header_auto_done
}

@Composable
private fun Intro(vm: PairingViewModel) {
    val ctx = LocalContext.current
    // Computed once while Intro stays composed, since remember has no keys. distinct drops a
    // permission asked for by more than one source, and only permissions not yet granted are kept.
    val missing = remember {
        (RavewearBleProvisioner.requiredPermissions().toList() + RavewearApProvisioner.requiredScanPermissions() +
            HotspotManager.requiredPermission()).distinct()
            .filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
    }
    // The result map is ignored, so the scan starts whether the user granted all, some or none of
    // the permissions.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        vm.startScan()
    }
    Text(stringResource(R.string.rw_pair_intro))
    // With nothing missing, only the scan button is shown, and the early return skips the
    // permission prompt.
    if (missing.isEmpty()) {
        Primary(R.string.rw_pair_tap) { vm.startScan() }
        return
    }
    Text(stringResource(R.string.rw_perm_title), fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.rw_perm_body), color = raveTextLo)
    Row {
        Primary(R.string.rw_perm_grant) { request.launch(missing.toTypedArray()) }
        Secondary(R.string.rw_perm_skip) { vm.startScan() }
    }
}

@Composable
private fun ColumnScope.Scan(s: State, vm: PairingViewModel) {
    // The activity result is not checked; the scan restarts once the system dialog closes,
    // whatever the user chose.
    val enableBluetooth = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.startScan()
    }
    if (s.bluetoothOff) {
        Text(stringResource(R.string.rw_pair_bt_off), color = neonPink)
        Primary(R.string.rw_pair_bt_enable) { enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
    }
    if (s.scanning) Text(stringResource(R.string.rw_pair_listening), color = neonCyan)
    val hits = s.hits
    Text(pluralStringResource(R.plurals.rw_pair_buddies_nearby, hits.size, hits.size))
    LazyColumn(Modifier.weight(1f)) {
        // The key joins kind and id, so the same id found over two channels gives two rows. Keys
        // must be unique in a LazyColumn, so a repeated kind/id pair in hits would make the list
        // throw.
        items(hits, key = { "${it.kind}/${it.id}" }) { hit ->
            Column(
                Modifier.fillMaxWidth().clickable {
                    when (hit.kind) {
                        Kind.BLE -> vm.selectBle(hit.id, hit.name)
                        // Tapping any AP row starts pairing every AP suit, not only the tapped
                        // one.
                        Kind.AP -> vm.autoPairAllAp()
                        Kind.MDNS -> vm.selectMdns(hit.id)
                    }
                }.padding(vertical = 8.dp),
            ) {
                Text(hit.name, fontWeight = FontWeight.Bold)
                // The signal strength is appended only when the hit carries an rssi.
                Text(
                    hit.subtitle + (hit.rssi?.let { "  " + stringResource(R.string.rw_pair_dbm_fmt, it) } ?: ""),
                    color = raveTextLo,
                )
            }
        }
    }
    // The suit count is passed as the format argument, so the label shows how many BLE suits will
    // be paired.
    if (s.filteredBleSuits.isNotEmpty()) {
        Primary(R.string.rw_pair_connect_all_fmt, s.filteredBleSuits.size) { vm.autoPairAllBle() }
    }
    if (s.apSuits.isNotEmpty()) Primary(R.string.rw_pair_ap_fmt, s.apSuits.size) { vm.autoPairAllAp() }
    Row {
        Secondary(R.string.rw_pair_manual_title) { vm.openManual() }
        Secondary(R.string.rw_pair_back) { vm.toIntro() }
    }
}

@Composable
private fun Wifi(s: State, vm: PairingViewModel) {
    val ctx = LocalContext.current
    // Keyed on Unit, this runs once when the step appears. Saved credentials fill the form only if
    // the state has no SSID yet, so values already entered are not replaced.
    LaunchedEffect(Unit) {
        if (s.ssid.isBlank()) WifiCredentialsStore.load(ctx)?.let { (ssid, psk) -> vm.updateWifi(ssid, psk) }
    }
    Text(stringResource(R.string.rw_pair_buddy), color = raveTextLo)
    Text(s.selectedName ?: stringResource(R.string.rw_pair_buddy_fallback), fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.rw_pair_wifi_hint))
    // Each field writes both values back, taking the other one from the current state, so the view
    // model always holds the full pair.
    OutlinedTextField(
        s.ssid, { vm.updateWifi(it, s.psk) },
        label = { Text(stringResource(R.string.rw_pair_wifi_ssid)) }, singleLine = true,
    )
    OutlinedTextField(
        s.psk, { vm.updateWifi(s.ssid, it) },
        label = { Text(stringResource(R.string.rw_pair_wifi_password)) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
    Row {
        // The send button needs a non-blank SSID; an empty password is still accepted.
        Primary(R.string.rw_pair_send, enabled = s.ssid.isNotBlank()) { vm.provision() }
        Secondary(R.string.rw_pair_back) { vm.startScan() }
    }
}

@Composable
private fun Progress(s: State, vm: PairingViewModel) {
    // The manual path has no selected name, so the typed address is shown instead.
    Text(stringResource(R.string.rw_pair_connecting_fmt, s.selectedName ?: s.manualAddress))
    Text(s.progressMsg, color = raveTextLo)
    Secondary(R.string.rw_pair_cancel) { vm.toIntro() }
}

@Composable
private fun Success(s: State, vm: PairingViewModel, onClose: () -> Unit) {
    // The typed name survives recomposition and configuration changes. It resets to the new
    // suggestion whenever suggestedName changes.
    var name by rememberSaveable(s.suggestedName) { mutableStateOf(s.suggestedName) }
    Text(s.selectedName ?: stringResource(R.string.rw_pair_buddy_fallback), fontWeight = FontWeight.Bold)
    // While the IP is blank, the pending text replaces the address.
    Text(
        if (s.successIp.isBlank()) stringResource(R.string.rw_pair_online_pending)
        else stringResource(R.string.rw_pair_online_at_fmt, s.successIp),
    )
    if (s.successWarning.isNotBlank()) Text(s.successWarning, color = neonPink)
    OutlinedTextField(
        name, { name = it }, singleLine = true,
        label = { Text(stringResource(R.string.rw_pair_name)) },
        placeholder = { Text(stringResource(R.string.rw_pair_name_hint)) },
    )
    // A saved suit ends the pairing: the screen opens on the intro next time.
    Primary(R.string.rw_pair_save) { vm.saveDevice(name) { vm.toIntro(); onClose() } }
}

@Composable
private fun Manual(s: State, vm: PairingViewModel) {
    Text(stringResource(R.string.rw_pair_manual_hint))
    // Every keystroke goes straight to the view model; nothing is kept locally.
    OutlinedTextField(
        s.manualAddress, vm::updateManualAddress, singleLine = true,
        label = { Text(stringResource(R.string.rw_pair_ip_hint)) },
    )
    Row {
        Primary(R.string.rw_pair_add) { vm.submitManual() }
        Secondary(R.string.rw_pair_back) { vm.startScan() }
    }
}

@Composable
private fun Failure(s: State, vm: PairingViewModel) {
    Icon(Icons.Filled.Warning, stringResource(R.string.rw_pair_err), tint = neonPink)
    // An empty error message falls back to a generic one.
    Text(s.errorMsg.ifBlank { stringResource(R.string.rw_pair_unknown_error) })
    Primary(R.string.rw_pair_try_again) { vm.startScan() }
}

@Composable
private fun ColumnScope.Auto(s: State, vm: PairingViewModel, onClose: () -> Unit) {
    // AUTO_PROGRESS and AUTO_DONE share this composable. The done flag switches between the live
    // progress view and the summary with its retry buttons.
    val done = s.step == Step.AUTO_DONE
    Text(
        if (s.autoHotspotSsid.isBlank()) stringResource(R.string.rw_pair_preparing_hotspot)
        else stringResource(R.string.rw_pair_hotspot_stays_fmt, s.autoHotspotSsid),
        color = raveTextLo,
    )
    if (done) {
        // Results are counted by their ok flag, and every other result counts as failed. The
        // failure suffix is added only when at least one suit failed.
        val ok = s.autoResults.count { it.ok }
        val failed = s.autoResults.size - ok
        Text(
            pluralStringResource(R.plurals.rw_pair_online_summary, ok, ok) +
                (if (failed > 0) stringResource(R.string.rw_pair_online_failed_suffix_fmt, failed) else ""),
            fontWeight = FontWeight.Bold,
        )
    } else {
        // Only OK and FAIL count as finished, so PENDING and RETRYING rows hold the bar back.
        val finished = s.autoResults.count { it.status == PairStatus.OK || it.status == PairStatus.FAIL }
        // The divisor is at least 1, so an empty list shows 0 instead of dividing by zero. With 3
        // of 5 suits finished, the bar reads 3 / 5 = 0.6.
        LinearProgressIndicator({ finished / s.autoResults.size.coerceAtLeast(1).toFloat() }, Modifier.fillMaxWidth(), neonCyan)
        Text(
            if (s.autoCurrent.isNotBlank()) stringResource(R.string.rw_pair_connecting_fmt, s.autoCurrent)
            else s.progressMsg.ifBlank { stringResource(R.string.rw_pair_waiting_join) },
        )
    }
    LazyColumn(Modifier.weight(1f)) {
        // Rows are keyed by MAC, which must be unique within the list.
        items(s.autoResults, key = { it.mac }) { r ->
            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(r.name.ifBlank { stringResource(R.string.rw_pair_buddy_fallback) }, fontWeight = FontWeight.Bold)
                    // An assigned IP takes priority. An error is shown only for a failed suit that
                    // has no IP.
                    if (r.ip.isNotBlank()) Text(stringResource(R.string.rw_pair_ip_fmt, r.ip), color = raveTextLo)
                    else if (r.status == PairStatus.FAIL && !r.error.isNullOrBlank()) Text(r.error, color = neonPink)
                }
                Text(
                    stringResource(
                        when (r.status) {
                            PairStatus.PENDING -> R.string.rw_pair_pending
                            PairStatus.RETRYING -> R.string.rw_pair_retrying
                            PairStatus.OK -> R.string.rw_pair_ok
                            PairStatus.FAIL -> R.string.rw_pair_failed
                        },
                    ),
                )
                // Retry is offered for each failed suit, but only after the run has ended.
                if (done && r.status == PairStatus.FAIL) Secondary(R.string.rw_pair_retry) { vm.retryOne(r.mac) }
            }
        }
    }
    if (done) {
        Row {
            // Both buttons reset the flow to the intro, but only the first also closes the screen.
            Primary(R.string.rw_pair_start_rave) { vm.toIntro(); onClose() }
            Secondary(R.string.rw_pair_done) { vm.toIntro() }
        }
    }
}

@Composable
private fun Primary(text: Int, vararg args: Any, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick, enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = neonMagenta, contentColor = raveBlack),
    ) { Text(stringResource(text, *args)) }
}

@Composable
private fun Secondary(text: Int, onClick: () -> Unit) {
    // This takes no format arguments, so it fits only plain strings.
    TextButton(onClick, colors = ButtonDefaults.textButtonColors(contentColor = neonCyan)) { Text(stringResource(text)) }
}
