/*
 * Keeps the add-device dialog's typed address and the outcome of adding it as two StateFlows that
 * the dialog observes. setAddress stores each edit. add turns the text into a host, rejects empty
 * or malformed input at once, then contacts the device in viewModelScope and publishes Added or
 * Error. reset puts both flows back to their starting values.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen.deviceAdd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.service.DeviceFirstContactService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The add-device dialog: the typed address, checked, then contacted through
 * [DeviceFirstContactService], which stores the device it finds there.
 */
@HiltViewModel
class DeviceAddViewModel @Inject constructor(
    private val firstContact: DeviceFirstContactService,
) : ViewModel() {
    /**
     * Idle comes before any attempt. add sets the two address states at once, Adding lasts for the
     * network call, and Added or Error ends the attempt.
     */
    sealed class AddState {
        object Idle : AddState()
        object EmptyAddress : AddState()
        object InvalidAddress : AddState()
        object Adding : AddState()
        data class Added(val device: Device) : AddState()
        data class Error(val message: String) : AddState()
    }

    private val _address = MutableStateFlow("")
    val address: StateFlow<String> = _address.asStateFlow()

    private val _state = MutableStateFlow<AddState>(AddState.Idle)
    val state: StateFlow<AddState> = _state.asStateFlow()

    fun setAddress(address: String) {
        _address.value = address
    }

    /**
     * A URL is reduced to its `host[:port]`, e.g. `http://192.168.4.2/` to `192.168.4.2`.
     */
    fun add() {
        // A second tap while a contact is running is ignored, so only one request is in flight.
        if (_state.value == AddState.Adding) return
        val host = _address.value.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')
        when {
            host.isEmpty() -> _state.value = AddState.EmptyAddress
            "http://$host/".toHttpUrlOrNull()?.encodedPath != "/" -> _state.value = AddState.InvalidAddress
            else -> {
                // This is set before the launch, so the guard at the top already blocks repeats
                // while the coroutine starts.
                _state.value = AddState.Adding
                viewModelScope.launch {
                    _state.value = try {
                        AddState.Added(firstContact.fetchAndUpsertDevice(host))
                    } catch (e: CancellationException) {
                        // Cancellation, as when the ViewModel is cleared, is rethrown rather than
                        // shown as an Error.
                        throw e
                    } catch (e: Exception) {
                        // When the exception has no message, its class name is shown instead.
                        AddState.Error(e.message ?: e.javaClass.simpleName)
                    }
                }
            }
        }
    }

    /** Clears the address and the last result, for the next time the dialog opens. */
    fun reset() {
        _address.value = ""
        _state.value = AddState.Idle
    }
}
