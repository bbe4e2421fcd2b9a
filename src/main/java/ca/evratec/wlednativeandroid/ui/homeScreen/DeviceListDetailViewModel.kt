package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The home screen's state: every stored device (the detail pane looks devices up here, hidden
 * ones included), the devices the list shows, and whether the add dialog is open.
 */
@HiltViewModel
class DeviceListDetailViewModel @Inject constructor(
    private val deviceRepository: DeviceRepository,
) : ViewModel() {
    val allDevices: StateFlow<List<Device>> = deviceRepository.allDevices
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _showHiddenDevices = MutableStateFlow(false)
    val showHiddenDevices: StateFlow<Boolean> = _showHiddenDevices.asStateFlow()

    /** Hidden devices are left out unless [showHiddenDevices] is on. */
    val listedDevices: StateFlow<List<Device>> = combine(allDevices, _showHiddenDevices) { devices, showHidden ->
        if (showHidden) devices else devices.filterNot { it.isHidden }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _isAddDeviceDialogVisible = MutableStateFlow(false)
    val isAddDeviceDialogVisible: StateFlow<Boolean> = _isAddDeviceDialogVisible.asStateFlow()

    fun showAddDeviceDialog() {
        _isAddDeviceDialogVisible.value = true
    }

    fun hideAddDeviceDialog() {
        _isAddDeviceDialogVisible.value = false
    }

    fun toggleShowHiddenDevices() {
        _showHiddenDevices.value = !_showHiddenDevices.value
    }

    /** The stored device with this MAC (any case), or null. */
    suspend fun findDevice(macAddress: String): Device? = deviceRepository.findDeviceByMacAddress(macAddress)
}
