package ca.evratec.wlednativeandroid.suit

import android.content.Context
import android.util.Log
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends all visible WLED devices a full-brightness state for photo mode
 * and tracks whether photo mode is active.
 *
 * Devices are contacted one after another with a short HTTP timeout.
 */
object PhotoMode {
    private const val TAG = "PhotoMode"
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later enables.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    /** Flip enable/disable. */
    fun toggle(ctx: Context) {
        if (_active.value) disable() else enable(ctx)
    }

    fun enable(ctx: Context) {
        if (_active.value) return
        // The flag is set before any device is contacted, so a repeated enable returns at once
        // while posts are still running.
        _active.value = true
        // Switch SUIT engine into photo mode; failures are ignored
        runCatching { SuitEngine.setPhotoMode(true) }
        scope.launch {
            runCatching {
                val deviceRepo = EntryPointAccessors
                    .fromApplication(ctx, Deps::class.java)
                    .deviceRepository()
                // first() takes one snapshot of the device list, so devices added later are not
                // contacted.
                deviceRepo.allDevices.first()
                    .filter { !it.isHidden }
                    .forEach { device ->
                        postJson("http://${device.address}/json/state", JSON_PHOTO)
                    }
            }.onFailure { Log.w(TAG, "photo enable failed: ${it.message}") }
        }
    }

    /**
     * Only the flag and the engine are reset; devices keep the photo state and running posts are
     * not cancelled.
     */
    fun disable() {
        if (!_active.value) return
        _active.value = false
        runCatching { SuitEngine.setPhotoMode(false) }
    }

    private fun postJson(url: String, body: String) {
        // Errors are caught per device, so one unreachable device never stops the rest. Posts run
        // one at a time, each bounded by a 2 s connect and 3 s read timeout.
        try {
            val req = Request.Builder()
                .url(url)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) Log.w(TAG, "http ${resp.code} for $url")
            }
        } catch (e: Exception) {
            Log.w(TAG, "post $url failed: ${e.message}")
        }
    }

    /** WLED state: power on, full brightness, first segment on effect 2. */
    private const val JSON_PHOTO =
        "{\"on\":true,\"bri\":255,\"seg\":[{\"fx\":2}]}"

    /** Minimal Hilt entry point to reach the DeviceRepository from an object. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Deps {
        fun deviceRepository(): DeviceRepository
    }
}
