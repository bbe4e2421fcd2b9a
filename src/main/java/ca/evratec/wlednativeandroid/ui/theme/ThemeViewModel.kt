/*
 * Exposes the saved theme choice as a StateFlow for the theme composable, so every screen wrapped
 * in it follows the setting.
 */
package ca.evratec.wlednativeandroid.ui.theme

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ca.evratec.wlednativeandroid.repository.ThemeSetting
import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** The theme the user chose, read from the preferences; [ThemeSetting.System] until they load. */
@HiltViewModel
class ThemeViewModel @Inject constructor(
    preferencesRepository: UserPreferencesRepository,
) : ViewModel() {
    /**
     * Collection begins when the ViewModel is built and lasts until it is cleared.
     */
    val theme: StateFlow<ThemeSetting> = preferencesRepository.themeSetting
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemeSetting.System)
}
