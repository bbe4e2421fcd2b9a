package ca.evratec.wlednativeandroid.ui.homeScreen.list

import androidx.lifecycle.ViewModel
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClient
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClientFactory
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One live [WebsocketClient] per listed device, keyed by MAC address: the rows read each
 * device's connection status and on/off state from [deviceStates].
 */
@HiltViewModel
class DeviceWebsocketListViewModel @Inject constructor(
    private val websocketClientFactory: WebsocketClientFactory,
) : ViewModel() {
    private val clients = mutableMapOf<String, WebsocketClient>()
    private val _deviceStates = MutableStateFlow<Map<String, WebsocketClient.DeviceState>>(emptyMap())
    val deviceStates: StateFlow<Map<String, WebsocketClient.DeviceState>> = _deviceStates.asStateFlow()

    /**
     * Connects devices new to the list, drops those that left it, and reconnects a device whose
     * address changed; the others only take the device's new fields.
     */
    fun update(devices: List<Device>) {
        val listed = devices.associateBy { it.macAddress }
        for ((mac, client) in clients.toMap()) {
            if (listed[mac]?.address != client.deviceState.device.address) {
                client.destroy()
                clients.remove(mac)
            }
        }
        for ((mac, device) in listed) {
            val client = clients[mac]
            if (client != null) {
                client.updateDevice(device)
            } else {
                clients[mac] = websocketClientFactory.create(device).also { it.connect() }
            }
        }
        _deviceStates.value = clients.mapValues { it.value.deviceState }
    }

    fun setOn(device: Device, on: Boolean) {
        clients[device.macAddress]?.sendRawJson("""{"on":$on}""")
    }

    override fun onCleared() {
        clients.values.forEach { it.destroy() }
        clients.clear()
    }
}
