package ca.evratec.wlednativeandroid.dev

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.firmware.FirmwareRepository
import ca.evratec.wlednativeandroid.service.firmware.FirmwareUpdateState
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Broadcast receiver that runs a one-shot OTA against a chosen device.
 *
 * Two actions:
 *   `shop.ravewear.OTA_LOCAL`
 *     flash the file placed at /sdcard/Android/data/<pkg>/files/ota/dev.bin
 *   `shop.ravewear.OTA_FORCE`
 *     flash from the `url` extra, or the latest firmware with force enabled
 *
 * Extras:
 *   device  — IP/host or MAC of the target; the first paired device if absent.
 *   url     — firmware URL for OTA_FORCE.
 *   sha256  — expected checksum passed along with `url`.
 *
 * The OTA logic itself lives in FirmwareRepository.
 */
@AndroidEntryPoint
class DevOtaReceiver : Hilt_DevOtaReceiver() {

    @Inject lateinit var firmwareRepository: FirmwareRepository
    @Inject lateinit var deviceRepository: DeviceRepository

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action ?: return
        val targetExtra = intent.getStringExtra(EXTRA_DEVICE)
        val urlExtra = intent.getStringExtra(EXTRA_URL)
        val shaExtra = intent.getStringExtra(EXTRA_SHA256)

        Log.i(TAG, "Received $action device=$targetExtra url=$urlExtra")

        val pendingResult = goAsync()
        scope.launch {
            var finished = false
            try {
                val target = resolveDevice(targetExtra)
                if (target == null) {
                    toast(context, "no device matching '$targetExtra' and no devices paired")
                    return@launch
                }
                val flow = when (action) {
                    ACTION_LOCAL -> {
                        val file = java.io.File(
                            context.getExternalFilesDir(null),
                            "ota/dev.bin"
                        )
                        firmwareRepository.flashLocal(target, file)
                    }
                    ACTION_FORCE -> {
                        // With a `url` extra flash from it; otherwise fall back
                        // to the latest firmware, forced.
                        if (urlExtra != null) {
                            firmwareRepository.flashFromUrl(target, urlExtra, shaExtra)
                        } else {
                            firmwareRepository.flashLatest(target, null, force = true)
                        }
                    }
                    else -> {
                        toast(context, "unknown action $action")
                        return@launch
                    }
                }
                // A flash outlasts the broadcast's time limit: the broadcast ends here and the
                // process-wide scope carries the flash on.
                pendingResult.finish()
                finished = true
                collectAndToast(flow, context, target)
            } catch (t: Throwable) {
                Log.e(TAG, "dev OTA failed", t)
                toast(context, "exception: ${t.message}")
            } finally {
                if (!finished) pendingResult.finish()
            }
        }
    }

    /**
     * If `target` is null, returns the first paired device. Otherwise looks
     * for a paired device whose IP or MAC matches the supplied string; if none
     * matches, builds an ephemeral Device pointing at that address.
     */
    private suspend fun resolveDevice(target: String?): Device? {
        val all: List<Device> = deviceRepository.getAllDevices()
        if (target == null) return all.firstOrNull()
        return all.firstOrNull { it.address == target || it.macAddress == target }
            ?: Device("DEV-OTA-EPHEMERAL", target)
    }

    private suspend fun collectAndToast(
        flow: kotlinx.coroutines.flow.Flow<FirmwareUpdateState>,
        context: Context,
        target: Device,
    ) {
        flow.collect { state ->
            Log.i(TAG, "state=$state device=${target.address}")
            when (state) {
                is FirmwareUpdateState.Success ->
                    toast(context, "OTA done ${target.address}")
                is FirmwareUpdateState.Error ->
                    toast(context, "OTA failed: ${state.stage}: ${state.message}")
                else -> Unit
            }
        }
    }

    private suspend fun toast(context: Context, message: String) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "DevOtaReceiver"
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        private const val ACTION_LOCAL = "shop.ravewear.OTA_LOCAL"
        private const val ACTION_FORCE = "shop.ravewear.OTA_FORCE"

        private const val EXTRA_DEVICE = "device"
        private const val EXTRA_URL = "url"
        private const val EXTRA_SHA256 = "sha256"
    }
}
