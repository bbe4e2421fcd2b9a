/*
 * The add-device dialog, driven by DeviceAddViewModel. The text field edits the ViewModel's
 * address, and Add calls add(). The state flow decides the error text, disables the controls while
 * adding, and closes the dialog once the device is added. Cancel, a tap outside, and a successful
 * add all go through close. close resets the ViewModel before telling the caller.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen.deviceAdd

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.ui.homeScreen.deviceAdd.DeviceAddViewModel.AddState

/** The add-device dialog; it closes itself once the device is stored. */
@Composable
fun DeviceAdd(
    onDismiss: () -> Unit,
    viewModel: DeviceAddViewModel = hiltViewModel(),
) {
    val address by viewModel.address.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val close = {
        viewModel.reset()
        onDismiss()
    }
    // Closing runs from an effect keyed on state, not during composition. The reset and the
    // caller's callback therefore happen once per change to Added, not on every recomposition.
    LaunchedEffect(state) {
        if (state is AddState.Added) close()
    }
    // Maps each state to a message. For example, Error with message "timeout" gives
    // add_device_error formatted with "timeout". Every other state, including Adding and Added,
    // gives null, which clears isError and the supporting text.
    val error = when (val s = state) {
        AddState.EmptyAddress -> stringResource(R.string.please_enter_value)
        AddState.InvalidAddress -> stringResource(R.string.please_enter_valid_value)
        is AddState.Error -> stringResource(R.string.add_device_error, s.message)
        else -> null
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(stringResource(R.string.add_a_device)) },
        text = {
            Column {
                // The field and the Add button are both disabled while Adding, so the address
                // cannot change or be submitted again mid-request.
                OutlinedTextField(
                    value = address,
                    onValueChange = viewModel::setAddress,
                    label = { Text(stringResource(R.string.ip_address_or_url)) },
                    isError = error != null,
                    supportingText = error?.let { { Text(it) } },
                    singleLine = true,
                    enabled = state != AddState.Adding
                )
                // Shown only during Adding, as progress text under the disabled field.
                if (state == AddState.Adding) Text(stringResource(R.string.add_adding_device))
            }
        },
        confirmButton = {
            TextButton(onClick = viewModel::add, enabled = state != AddState.Adding) {
                Text(stringResource(R.string.add))
            }
        },
        dismissButton = {
            TextButton(onClick = close) { Text(stringResource(R.string.cancel)) }
        }
    )
}
