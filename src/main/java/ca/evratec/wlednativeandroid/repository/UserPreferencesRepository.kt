package ca.evratec.wlednativeandroid.repository

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Which colour scheme the app uses; [System] follows the device's dark mode. */
enum class ThemeSetting { System, Light, Dark }

/**
 * The app's settings. Firmware auto-check defaults to on and auto-install to off; the theme
 * follows the system until one is chosen.
 */
@Singleton
class UserPreferencesRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) {
    val firmwareAutoCheck: Flow<Boolean> = dataStore.data.map { it[FIRMWARE_AUTO_CHECK] ?: true }

    val firmwareAutoInstall: Flow<Boolean> = dataStore.data.map { it[FIRMWARE_AUTO_INSTALL] ?: false }

    /** Manifest version seen by the last firmware check; null before the first one. */
    val firmwareLastKnownVersion: Flow<String?> = dataStore.data.map { it[FIRMWARE_LAST_KNOWN_VERSION] }

    val themeSetting: Flow<ThemeSetting> = dataStore.data.map { prefs ->
        ThemeSetting.entries.find { it.name == prefs[THEME] } ?: ThemeSetting.System
    }

    suspend fun updateFirmwareAutoCheck(enabled: Boolean) {
        dataStore.edit { it[FIRMWARE_AUTO_CHECK] = enabled }
    }

    suspend fun updateFirmwareAutoInstall(enabled: Boolean) {
        dataStore.edit { it[FIRMWARE_AUTO_INSTALL] = enabled }
    }

    suspend fun updateFirmwareLastKnownVersion(version: String, checkedAtMillis: Long) {
        dataStore.edit {
            it[FIRMWARE_LAST_KNOWN_VERSION] = version
            it[FIRMWARE_LAST_CHECKED_AT] = checkedAtMillis
        }
    }

    suspend fun updateThemeSetting(theme: ThemeSetting) {
        dataStore.edit { it[THEME] = theme.name }
    }

    private companion object {
        val FIRMWARE_AUTO_CHECK = booleanPreferencesKey("firmware_auto_check")
        val FIRMWARE_AUTO_INSTALL = booleanPreferencesKey("firmware_auto_install")
        val FIRMWARE_LAST_KNOWN_VERSION = stringPreferencesKey("firmware_last_known_version")
        val FIRMWARE_LAST_CHECKED_AT = longPreferencesKey("firmware_last_checked_at")
        val THEME = stringPreferencesKey("theme")
    }
}
