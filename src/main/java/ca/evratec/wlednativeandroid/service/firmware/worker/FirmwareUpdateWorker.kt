package ca.evratec.wlednativeandroid.service.firmware.worker

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import ca.evratec.wlednativeandroid.service.firmware.FirmwareRepository
import ca.evratec.wlednativeandroid.service.firmware.FirmwareUpdateState
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.lastOrNull

/**
 * Periodic firmware check:
 *   - it fetches the ravewear-firmware manifest;
 *   - it remembers the latest version we saw;
 *   - it (optionally) flashes any device that's running below that version;
 *   - without auto-install, it posts a notification when an update exists OR when a
 *     brand-new version has been published since the last run.
 *
 * A failed manifest fetch makes WorkManager retry; unreachable devices are skipped
 * until the next periodic tick.
 */
class FirmwareUpdateWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val firmwareRepository: FirmwareRepository,
    private val deviceRepository: DeviceRepository,
    private val deviceApiFactory: DeviceApiFactory,
    private val prefs: UserPreferencesRepository,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Log.i(TAG, "Firmware auto-check running")
        val manifest = try {
            firmwareRepository.fetchManifest()
        } catch (t: Throwable) {
            Log.w(TAG, "manifest fetch failed", t)
            // Nothing has been stored yet, so the retried attempt still compares against the
            // previously known version.
            return Result.retry()
        }
        val lastKnown = prefs.firmwareLastKnownVersion.first()
        // Any difference counts, not only a higher version, so a changed manifest version is
        // always treated as newly published.
        val newVersionPublished = lastKnown != manifest.version
        // Stored before the devices are probed, so a version counts as new on one run only, even
        // if the device loop fails partway.
        prefs.updateFirmwareLastKnownVersion(manifest.version, System.currentTimeMillis())

        val autoInstall = prefs.firmwareAutoInstall.first()
        val devices = deviceRepository.getAllDevices()
        var anyOutdated = false
        // Counts successful flashes; a value above zero is all that is needed to retract the
        // notification.
        var flashedCount = 0

        for (device in devices) {
            // Probe the device for its current firmware version. A device that doesn't
            // answer in a few seconds is treated as unreachable for this cycle — we
            // never trigger a flash on a device we can't see.
            val installedVersion = try {
                val api = deviceApiFactory.create(device, PROBE_TIMEOUT_SECONDS)
                api.getInfo().body()?.version
            } catch (e: Throwable) {
                null
            }
            if (installedVersion == null) {
                Log.i(TAG, "device unreachable, skipping: ${device.address}")
                continue
            }
            // Negative means the installed version is older. Devices equal to or ahead of the
            // manifest are never flashed, so there is no downgrade.
            val isBehind = FirmwareRepository.versionCompare(installedVersion, manifest.version) < 0
            if (!isBehind) continue
            anyOutdated = true
            if (!autoInstall) continue

            Log.i(TAG, "auto-install ${device.address}: $installedVersion -> ${manifest.version}")
            // flashLatest yields a flow of states; lastOrNull waits for it to finish and keeps the
            // final one. An empty flow gives null, which is not counted.
            val terminal = firmwareRepository
                .flashLatest(device, installedVersion, force = false)
                .lastOrNull()
            if (terminal is FirmwareUpdateState.Success) flashedCount++
        }

        // With auto-install on, nothing is ever posted, even if every flash failed. Otherwise a
        // notice goes up when the version is new or any reachable device is behind.
        if ((!newVersionPublished && !anyOutdated) || autoInstall) {
            // Auto-install retracts the notification on success.
            if (flashedCount > 0) {
                FirmwareNotifier.cancelUpdateNotification(applicationContext)
            }
        } else {
            FirmwareNotifier.postUpdateAvailable(applicationContext, manifest.version)
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "FirmwareUpdateWorker"
        private const val WORK_NAME = "ravewear.firmware.periodic"

        private const val PERIOD_HOURS = 6L
        private const val FLEX_MINUTES = 30L
        /**
         * Each check runs within the last 30 minutes of a 6-hour window, and each device probe
         * gets 5 seconds.
         */
        private const val PROBE_TIMEOUT_SECONDS = 5L

        /**
         * Schedule the periodic firmware check (every [PERIOD_HOURS], requires network).
         * [ExistingPeriodicWorkPolicy.KEEP] so re-scheduling is a no-op. The configuration
         * only takes effect at first enqueue; a different cadence needs a cancel and re-enqueue.
         */
        fun schedule(context: Context) {
            // WorkManager holds each run until a network connection is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val req = PeriodicWorkRequest.Builder(
                FirmwareUpdateWorker::class.java,
                PERIOD_HOURS, TimeUnit.HOURS,
                FLEX_MINUTES, TimeUnit.MINUTES,
            ).setConstraints(constraints).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
