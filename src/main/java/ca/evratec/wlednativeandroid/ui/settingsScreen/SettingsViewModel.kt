/*
 * Holds settings-screen state: the theme choice is read from the preferences repository and
 * written back through setTheme, while addDeviceByIp moves addByIp from Idle to Adding and then to
 * Added with the device the first-contact service returns, or to Error. A blank address, or a call
 * made while Adding, does nothing.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.ThemeSetting
import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository
import ca.evratec.wlednativeandroid.service.DeviceFirstContactService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The settings screen: the theme choice, kept in the preferences, and adding a device by IP. */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val preferencesRepository: UserPreferencesRepository,
    private val firstContact: DeviceFirstContactService,
) : ViewModel() {
    /**
     * Eager sharing starts collecting as soon as the ViewModel exists, so the value is System only
     * until the repository first emits.
     */
    val theme: StateFlow<ThemeSetting> = preferencesRepository.themeSetting
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemeSetting.System)

    sealed class AddByIpState {
        object Idle : AddByIpState()
        object Adding : AddByIpState()
        data class Added(val device: Device) : AddByIpState()
        data class Error(val message: String) : AddByIpState()
    }

    private val _addByIp = MutableStateFlow<AddByIpState>(AddByIpState.Idle)
    val addByIp: StateFlow<AddByIpState> = _addByIp.asStateFlow()

    fun setTheme(theme: ThemeSetting) {
        viewModelScope.launch { preferencesRepository.updateThemeSetting(theme) }
    }

    fun addDeviceByIp(address: String) {
        // Blocks a second request while one is in flight. The state does not go back to Idle here,
        // so a new call is accepted after Added or Error.
        if (address.isBlank() || _addByIp.value == AddByIpState.Adding) return
        _addByIp.value = AddByIpState.Adding
        viewModelScope.launch {
            _addByIp.value = try {
                AddByIpState.Added(firstContact.fetchAndUpsertDevice(address.trim()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An exception with no message shows its class name instead, for example
                // IOException.
                AddByIpState.Error(e.message ?: e.javaClass.simpleName)
            }
        }
    }
}
