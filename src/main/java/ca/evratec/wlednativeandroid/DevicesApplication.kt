/*
 * Sets up the app process: it gives WorkManager a Hilt-backed worker factory, starts the suit,
 * buddy and widget helpers, makes sure the firmware notification channel exists, and then
 * schedules or cancels the firmware-update worker. The worker decision runs on a background
 * coroutine, so it does not delay onCreate. It reads the saved preference once at each process
 * start.
 */
package ca.evratec.wlednativeandroid

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository
import ca.evratec.wlednativeandroid.service.firmware.worker.FirmwareNotifier
import ca.evratec.wlednativeandroid.service.firmware.worker.FirmwareUpdateWorker
import ca.evratec.wlednativeandroid.suit.BuddyReattachManager
import ca.evratec.wlednativeandroid.suit.SuitAutoWatchdog
import ca.evratec.wlednativeandroid.widget.WidgetPreviewPublisher
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltAndroidApp
class DevicesApplication : Hilt_DevicesApplication(), Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    @Inject
    lateinit var userPreferences: UserPreferencesRepository

    /**
     * workerFactory is lateinit, so this getter throws if WorkManager reads it before Hilt has
     * injected the field.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        // Hilt injects the @Inject fields inside super.onCreate(), so userPreferences is only
        // usable after this call.
        super.onCreate()
        WidgetPreviewPublisher.publishIfNeeded(this)
        SuitAutoWatchdog.start(this)
        BuddyReattachManager.start(this)
        FirmwareNotifier.ensureChannel(this)
        // Schedule or cancel the firmware-update worker on every process start,
        // following the user's auto-check preference.
        scope.launch {
            // first() takes only the current stored value, so a later change to the preference is
            // not acted on here.
            val auto = userPreferences.firmwareAutoCheck.first()
            if (auto) {
                FirmwareUpdateWorker.schedule(this@DevicesApplication)
            } else {
                FirmwareUpdateWorker.cancel(this@DevicesApplication)
            }
        }
    }

    companion object {
        /**
         * SupervisorJob keeps one failing launch from cancelling the shared scope, and
         * Dispatchers.IO suits the preference read.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
