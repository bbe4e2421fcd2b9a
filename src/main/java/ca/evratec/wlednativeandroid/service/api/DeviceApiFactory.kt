/*
 * Each call derives a new client from the shared OkHttpClient, which keeps its connection pool and
 * settings, and wraps it in its own Retrofit instance, so every returned DeviceApi carries its own
 * timeout.
 */
package ca.evratec.wlednativeandroid.service.api

import ca.evratec.wlednativeandroid.model.Device
import com.squareup.moshi.Moshi
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** Builds a [DeviceApi] bound to one device's address. */
@Singleton
class DeviceApiFactory @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val moshi: Moshi,
) {
    fun create(device: Device, timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS): DeviceApi {
        // callTimeout limits the whole call, from connecting to reading the body: 10 s by default,
        // 5 s for first contact.
        val client = okHttpClient.newBuilder()
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(device.deviceUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(DeviceApi::class.java)
    }

    companion object {
        private const val DEFAULT_TIMEOUT_SECONDS = 10L
    }
}
