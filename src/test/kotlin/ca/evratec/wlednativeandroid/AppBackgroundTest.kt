/*
 * Runs the real application under Robolectric against local stub servers. One test checks that
 * startup enqueues the periodic firmware work, that turning auto-check off and rerunning onCreate
 * cancels it, and that the app's worker factory builds a worker that succeeds. The other sends
 * both OTA broadcasts and compares the bytes that reach the stub controller.
 */
package ca.evratec.wlednativeandroid

import android.content.Intent
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import ca.evratec.wlednativeandroid.di.NetworkModule
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.service.firmware.worker.FirmwareUpdateWorker
import ca.evratec.wlednativeandroid.widget.WledWidget
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.FirmwareServer
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
@Config(application = DevicesApplication::class)
class AppBackgroundTest {
    private val server = FirmwareServer().start()
    private val controller = LightController("Jacket", "a0b1c2d3e4f5", 60, version = "1.0.0", arch = "esp32-s3").start()
    /**
     * Builds 20,000 bytes, each its index times 13 wrapped to a byte; for example, byte 20 is 260,
     * stored as 4. A reordered or truncated upload therefore fails the comparison.
     */
    private val firmware = ByteArray(20_000) { (it * 13).toByte() }

    init {
        server.publish("1.2.0", mapOf("ravewear-s3-4M" to firmware))
        NetworkModule.firmwareBaseUrl = server.baseUrl
    }

    private val app = RuntimeEnvironment.getApplication() as DevicesApplication

    @After fun close() { server.close(); controller.close() }

    /**
     * Polls for up to 15 seconds, draining the main looper each round so posted work and broadcast
     * receivers run, and fails with the label when time is up.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun periodicState(): WorkInfo.State? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("ravewear.firmware.periodic").get().singleOrNull()?.state

    @Test
    fun startupSchedulesOrCancelsTheFirmwareWorkerWhichTheAppsFactoryBuilds() {
        until("the periodic check") { periodicState() == WorkInfo.State.ENQUEUED }
        // With the setting off, calling onCreate again makes startup cancel the unique work
        // instead of enqueuing it.
        runBlocking { app.userPreferences.updateFirmwareAutoCheck(false) }
        app.onCreate()
        until("the cancelled check") { periodicState() == WorkInfo.State.CANCELLED }

        val factory = app.workManagerConfiguration.workerFactory
        val executor = Executors.newSingleThreadExecutor()
        // Builds the parameters by hand: a random id, empty input, run attempt 1, generation 0,
        // and progress and foreground updaters whose futures never complete.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            1, 0, executor, Dispatchers.Default, WorkManagerTaskExecutor(executor), factory,
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        val worker = factory.createWorker(app, FirmwareUpdateWorker::class.java.name, params) as FirmwareUpdateWorker
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
    }

    @Test
    fun otaBroadcastsFlashTheController() {
        // Stores the controller so the broadcast handlers can find it, reaching the repository
        // through the widget's entry point.
        runBlocking { WledWidget.entryPoint(app).deviceRepository().insert(Device(controller.mac, controller.address)) }
        val url = "${server.baseUrl}firmware/ravewear-s3-4M-1.2.0.bin"
        app.sendBroadcast(Intent("shop.ravewear.OTA_FORCE").setPackage(app.packageName).putExtra("url", url))
        // Each flash adds one upload entry, whose second element is the uploaded body.
        until("the forced flash") { controller.uploads.size == 1 }
        assertArrayEquals(firmware, controller.uploads[0].second)

        val local = ByteArray(3_000) { 7 }
        // Writes 3,000 bytes of 7 as ota/dev.bin in the app's external files directory; the local
        // broadcast is then expected to deliver exactly these bytes to the addressed device.
        File(app.getExternalFilesDir(null), "ota").apply { mkdirs() }.resolve("dev.bin").writeBytes(local)
        app.sendBroadcast(Intent("shop.ravewear.OTA_LOCAL").setPackage(app.packageName).putExtra("device", controller.address))
        until("the local flash") { controller.uploads.size == 2 }
        assertArrayEquals(local, controller.uploads[1].second)
    }
}
