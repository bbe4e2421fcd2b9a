/*
 * Collects what the firmware settings screen shows: the device list and auto-update toggles from
 * repositories, a fetched manifest, and firmware state per device. All per-device state sits in
 * one map keyed by MAC address and changes only through setDeviceUi. probeDevice records the
 * installed version, and flashDevice reads it when a flash starts, so probing first passes a known
 * version instead of null. Each MAC keeps at most one flash job; starting a new one cancels the
 * previous one.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import ca.evratec.wlednativeandroid.service.api.ravewear.RavewearManifest
import ca.evratec.wlednativeandroid.service.firmware.FirmwareRepository
import ca.evratec.wlednativeandroid.service.firmware.FirmwareUpdateState
import ca.evratec.wlednativeandroid.service.firmware.worker.FirmwareUpdateWorker
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

/**
 * Backing store for the firmware settings screen. Holds:
 *
 * - The latest [RavewearManifest], fetched on creation.
 * - Per-device installed firmware versions.
 * - Auto-check / auto-install toggles bound to [UserPreferencesRepository].
 *
 * Per-device flash actions kick off [FirmwareRepository.flashLatest] in
 * `viewModelScope` and surface progress via [DeviceFirmwareUi].
 */
@HiltViewModel
class FirmwareViewModel @Inject constructor(
    private val app: Application,
    private val firmwareRepository: FirmwareRepository,
    private val deviceRepository: DeviceRepository,
    private val deviceApiFactory: DeviceApiFactory,
    private val prefs: UserPreferencesRepository
) : ViewModel() {

    /**
     * WhileSubscribed keeps the upstream collection running for 5 s after the last collector
     * leaves, so a brief gap does not restart it; the list is empty until the repository emits.
     */
    val devices: StateFlow<List<Device>> = deviceRepository.allDevices
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(WHILE_SUBSCRIBED_MS), emptyList())

    /**
     * Until the preference emits, auto-check reads as true and auto-install reads as false.
     */
    val autoCheck: StateFlow<Boolean> = prefs.firmwareAutoCheck
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(WHILE_SUBSCRIBED_MS), true)
    val autoInstall: StateFlow<Boolean> = prefs.firmwareAutoInstall
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(WHILE_SUBSCRIBED_MS), false)

    sealed class ManifestState {
        object Idle : ManifestState()
        object Loading : ManifestState()
        data class Ready(val manifest: RavewearManifest) : ManifestState()
        data class Error(val message: String) : ManifestState()
    }
    /**
     * Starts Idle and changes only through refreshManifest, which the init block calls once.
     */
    private val _manifest = MutableStateFlow<ManifestState>(ManifestState.Idle)
    val manifest: StateFlow<ManifestState> = _manifest.asStateFlow()

    /** Per-device UI state (flash progress + last install result). */
    data class DeviceFirmwareUi(
        val installedVersion: String? = null,
        val probing: Boolean = false,
        val state: FirmwareUpdateState = FirmwareUpdateState.Idle,
        val error: String? = null
    )
    private val _perDevice = MutableStateFlow<Map<String, DeviceFirmwareUi>>(emptyMap())
    val perDevice: StateFlow<Map<String, DeviceFirmwareUi>> = _perDevice.asStateFlow()

    /**
     * Entries are replaced but never removed, so a finished job stays here until the next flash on
     * that MAC; cancelling it then does nothing.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    init {
        refreshManifest()
    }

    /** Fetches the manifest and publishes the result to [manifest]. */
    fun refreshManifest() {
        viewModelScope.launch(Dispatchers.IO) {
            // Loading is set inside the coroutine, so each refresh goes back to Loading. A failure
            // with a null message becomes Error("unknown").
            _manifest.value = ManifestState.Loading
            val r = runCatching { firmwareRepository.fetchManifest() }
            _manifest.value = r.fold(
                onSuccess = { ManifestState.Ready(it) },
                onFailure = { ManifestState.Error(it.message ?: "unknown") }
            )
        }
    }

    /** Probe a single device's installed firmware version. */
    fun probeDevice(device: Device) {
        // This runs synchronously before the launch, so the UI shows probing right away and the
        // old version and error are cleared.
        setDeviceUi(device.macAddress) { it.copy(installedVersion = null, probing = true, error = null) }
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure, such as a thrown exception or a missing body, gives a null version;
            // probing then ends with no version and no error.
            val version = runCatching {
                deviceApiFactory.create(device).getInfo().body()?.version
            }.getOrNull()
            setDeviceUi(device.macAddress) {
                it.copy(probing = false, installedVersion = version)
            }
        }
    }

    fun flashDevice(device: Device, force: Boolean) {
        // Cancel any existing flash on this device first.
        jobs[device.macAddress]?.cancel()
        // Read once when the flash starts; if the device was never probed, or its probe failed,
        // flashLatest receives null.
        val installed = _perDevice.value[device.macAddress]?.installedVersion
        val job = viewModelScope.launch(Dispatchers.IO) {
            firmwareRepository.flashLatest(device, installed, force).collect { state ->
                setDeviceUi(device.macAddress) {
                    // On Success the version is kept when newVersion is null. On Error the message
                    // takes the form "<stage>: <message>". Any other state clears the error.
                    when (state) {
                        is FirmwareUpdateState.Success -> it.copy(
                            state = state,
                            installedVersion = state.newVersion ?: it.installedVersion,
                            error = null
                        )
                        is FirmwareUpdateState.Error -> it.copy(
                            state = state,
                            error = "${state.stage}: ${state.message}"
                        )
                        else -> it.copy(state = state, error = null)
                    }
                }
            }
        }
        // Stored only after the launch, replacing the job that was just cancelled.
        jobs[device.macAddress] = job
    }

    fun setAutoCheck(enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            prefs.updateFirmwareAutoCheck(enabled)
            // The worker is scheduled or cancelled only after the preference write returns.
            if (enabled) FirmwareUpdateWorker.schedule(app) else FirmwareUpdateWorker.cancel(app)
        }
    }

    fun setAutoInstall(enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            prefs.updateFirmwareAutoInstall(enabled)
        }
    }

    /**
     * MutableStateFlow.update can run the transform more than once under contention, so transform
     * must have no side effects. An unknown MAC starts from default values, and the map + operator
     * builds a new map, so collectors see the change.
     */
    private fun setDeviceUi(mac: String, transform: (DeviceFirmwareUi) -> DeviceFirmwareUi) {
        _perDevice.update { current ->
            val existing = current[mac] ?: DeviceFirmwareUi()
            current + (mac to transform(existing))
        }
    }

    companion object {
        /**
         * Grace period in milliseconds shared by all three stateIn calls.
         */
        private const val WHILE_SUBSCRIBED_MS = 5000L
    }
}
