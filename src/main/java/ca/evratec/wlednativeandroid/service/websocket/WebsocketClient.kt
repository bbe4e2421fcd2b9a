package ca.evratec.wlednativeandroid.service.websocket

import android.util.Log
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.model.wledapi.DeviceStateInfo
import com.squareup.moshi.Moshi
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Live connection to one controller's `/ws` endpoint. The controller pushes `{"state":…,"info":…}`
 * on connect and after every change; a dropped connection is retried until [destroy].
 */
class WebsocketClient(
    device: Device,
    private val okHttpClient: OkHttpClient,
    moshi: Moshi,
) {
    class DeviceState(device: Device) {
        @Volatile var device: Device = device
            internal set
        internal val status = MutableStateFlow(WebsocketStatus.DISCONNECTED)
        val websocketStatus: StateFlow<WebsocketStatus> = status
        internal val info = MutableStateFlow<DeviceStateInfo?>(null)
        val stateInfo: StateFlow<DeviceStateInfo?> = info
    }

    val deviceState = DeviceState(device)

    private val adapter = moshi.adapter(DeviceStateInfo::class.java)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var webSocket: WebSocket? = null
    private var retryJob: Job? = null
    @Volatile private var destroyed = false

    fun connect() {
        if (destroyed) return
        val address = deviceState.device.address
        deviceState.status.value = WebsocketStatus.CONNECTING
        val request = Request.Builder().url("ws://$address/ws").build()
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected.add(address)
                deviceState.status.value = WebsocketStatus.CONNECTED
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Other messages (e.g. a bare `{"success":true}`) carry no state and are skipped.
                runCatching { adapter.fromJson(text) }.getOrNull()?.let { deviceState.info.value = it }
            }

            // A close frame from the controller is answered, and the connection counts as lost.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                lost(address)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "websocket $address failed: ${t.message}")
                lost(address)
            }
        })
    }

    private fun lost(address: String) {
        connected.remove(address)
        deviceState.status.value = WebsocketStatus.DISCONNECTED
        if (destroyed) return
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(RETRY_MS)
            connect()
        }
    }

    /** Takes the device's new fields (name, hidden flag); the address stays the one connected. */
    fun updateDevice(device: Device) {
        deviceState.device = device
    }

    /** Sends a JSON state command; false when the socket is not open. */
    fun sendRawJson(json: String): Boolean = webSocket?.send(json) ?: false

    fun destroy() {
        destroyed = true
        retryJob?.cancel()
        scope.cancel()
        webSocket?.close(1000, null)
        webSocket = null
        connected.remove(deviceState.device.address)
        deviceState.status.value = WebsocketStatus.DISCONNECTED
    }

    companion object {
        private const val TAG = "WebsocketClient"
        private const val RETRY_MS = 3_000L
        private val connected: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

        /** Addresses with an open websocket right now, across all clients. */
        val connectedAddresses: Set<String>
            get() = synchronized(connected) { connected.toSet() }
    }
}
