package ca.evratec.wlednativeandroid.ui.homeScreen.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.service.firmware.FirmwareRepository
import ca.evratec.wlednativeandroid.service.firmware.FirmwareUpdateState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Installs the latest firmware on a device from the detail pane; [states] holds each device's
 * progress and result by MAC address.
 */
@HiltViewModel
class UpdateInstallingViewModel @Inject constructor(
    private val firmwareRepository: FirmwareRepository,
) : ViewModel() {
    private val _states = MutableStateFlow<Map<String, FirmwareUpdateState>>(emptyMap())
    val states: StateFlow<Map<String, FirmwareUpdateState>> = _states.asStateFlow()

    /**
     * [installedVersion] is what the device reports (null when unknown, which always installs);
     * a failure anywhere in the install ends as [FirmwareUpdateState.Error].
     */
    fun install(device: Device, installedVersion: String?) {
        if (states.value[device.macAddress]?.let(::isBusy) == true) return
        setState(device, FirmwareUpdateState.CheckingManifest)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                firmwareRepository.flashLatest(device, installedVersion, force = false)
                    .collect { setState(device, it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setState(device, FirmwareUpdateState.Error("install", e.message ?: e.javaClass.simpleName))
            }
        }
    }

    private fun setState(device: Device, state: FirmwareUpdateState) {
        _states.update { it + (device.macAddress to state) }
    }

    companion object {
        /** An install is under way: from the manifest check until its success or error. */
        fun isBusy(state: FirmwareUpdateState): Boolean = when (state) {
            is FirmwareUpdateState.ManifestReady -> state.updateAvailable
            FirmwareUpdateState.Idle, is FirmwareUpdateState.Success, is FirmwareUpdateState.Error -> false
            else -> true
        }
    }
}
