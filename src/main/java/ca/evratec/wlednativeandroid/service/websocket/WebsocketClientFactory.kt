package ca.evratec.wlednativeandroid.service.websocket

import ca.evratec.wlednativeandroid.model.Device
import com.squareup.moshi.Moshi
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Singleton
class WebsocketClientFactory @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val moshi: Moshi,
) {
    fun create(device: Device): WebsocketClient = WebsocketClient(device, okHttpClient, moshi)
}
