package ca.evratec.wlednativeandroid.ui.homeScreen.deviceEdit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The detail pane's edits to one stored device: its custom name, hidden flag, and deletion. */
@HiltViewModel
class DeviceEditViewModel @Inject constructor(
    private val deviceRepository: DeviceRepository,
) : ViewModel() {
    private val edits = Mutex()

    /** A blank name clears the custom name, so the device's own name shows again. */
    fun saveCustomName(device: Device, customName: String) = edit(device) { it.copy(customName = customName.trim()) }

    fun setHidden(device: Device, isHidden: Boolean) = edit(device) { it.copy(isHidden = isHidden) }

    fun delete(device: Device) {
        viewModelScope.launch { edits.withLock { deviceRepository.delete(device) } }
    }

    /**
     * Edits run one at a time on the stored row, so a second edit made before the screen has the
     * first one's result does not undo it.
     */
    private fun edit(device: Device, change: (Device) -> Device) {
        viewModelScope.launch {
            edits.withLock {
                deviceRepository.findDeviceByMacAddress(device.macAddress)?.let { deviceRepository.update(change(it)) }
            }
        }
    }
}
