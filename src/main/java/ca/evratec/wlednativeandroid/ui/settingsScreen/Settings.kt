/*
 * Builds the settings screen: a scrolling column of cards for the app theme, adding a device by IP
 * address, and firmware options, under a top bar with a back button. The theme and add-by-IP state
 * come from SettingsViewModel, while the firmware card uses a separate FirmwareViewModel. Each
 * card reads its state as lifecycle-aware flows and sends user actions back to its own view model.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.repository.ThemeSetting

/**
 * Both view models default to hiltViewModel() and can be passed in instead. onBack is called only
 * from the top bar's back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Settings(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
    firmwareViewModel: FirmwareViewModel = hiltViewModel(),
) {
    // The selected theme, used to mark one radio row as selected.
    val theme by viewModel.theme.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.description_back_button))
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            // The setter is passed by reference, so a tap writes the theme straight to
            // SettingsViewModel.
            ThemeOptions(theme, viewModel::setTheme)
            // Gets the whole view model because the card both reads addByIp and calls
            // addDeviceByIp.
            AddByIp(viewModel)
            FirmwareOptions(firmwareViewModel)
        }
    }
}

/**
 * A radio group of three theme choices, where each row, not its RadioButton, handles the click.
 */
@Composable
private fun ThemeOptions(selected: ThemeSetting, onSelect: (ThemeSetting) -> Unit) {
    Card(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                stringResource(R.string.theme),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )
            // The order of this list is the order on screen: system default, light, dark.
            for ((theme, label) in listOf(
                ThemeSetting.System to R.string.system_default,
                ThemeSetting.Light to R.string.light,
                ThemeSetting.Dark to R.string.dark,
            )) {
                // selectable with Role.RadioButton makes the whole row one click target, reported
                // to accessibility services as a radio button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(theme == selected, role = Role.RadioButton) { onSelect(theme) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null onClick leaves the tap to the row's selectable, so it is handled only
                    // once.
                    RadioButton(selected = theme == selected, onClick = null)
                    Text(stringResource(label), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/**
 * A card with a text field for an address, the last add result, and an add button.
 */
@Composable
private fun AddByIp(viewModel: SettingsViewModel) {
    val state by viewModel.addByIp.collectAsStateWithLifecycle()
    // The typed text is local and survives configuration changes. Nothing here clears it after an
    // add.
    var address by rememberSaveable { mutableStateOf("") }
    Card(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                stringResource(R.string.rw_add_by_ip),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                label = { Text(stringResource(R.string.rw_add_by_ip_field)) },
                placeholder = { Text(stringResource(R.string.rw_add_by_ip_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // state is copied into s because a delegated property cannot be smart-cast. An Added
            // device with a blank original name is shown by its address instead.
            when (val s = state) {
                is SettingsViewModel.AddByIpState.Added -> Text(
                    stringResource(R.string.rw_add_by_ip_added, s.device.originalName.ifBlank { s.device.address }),
                    style = MaterialTheme.typography.bodySmall
                )
                is SettingsViewModel.AddByIpState.Error -> Text(
                    stringResource(R.string.add_device_error, s.message),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
                else -> {}
            }
            // Disabled for blank input and while an add is running. The field text is passed
            // exactly as typed.
            TextButton(
                onClick = { viewModel.addDeviceByIp(address) },
                enabled = address.isNotBlank() && state != SettingsViewModel.AddByIpState.Adding
            ) {
                Text(stringResource(R.string.rw_add))
            }
        }
    }
}
