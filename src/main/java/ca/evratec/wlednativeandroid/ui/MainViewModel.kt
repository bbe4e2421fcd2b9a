package ca.evratec.wlednativeandroid.ui

import android.content.Intent
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Turns the intent that opened the app into the device to show first: a VIEW intent whose data is
 * `ravewear://device/<mac>` opens that device's detail.
 */
@HiltViewModel
class MainViewModel @Inject constructor() : ViewModel() {
    private val _startDevice = MutableStateFlow<NavigationEvent?>(null)
    val startDevice: StateFlow<NavigationEvent?> = _startDevice.asStateFlow()

    fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW || data.scheme != SCHEME || data.host != HOST) return
        val mac = data.lastPathSegment?.takeIf { it.isNotBlank() } ?: return
        _startDevice.value = NavigationEvent(mac)
    }

    companion object {
        const val SCHEME = "ravewear"
        const val HOST = "device"
    }
}
