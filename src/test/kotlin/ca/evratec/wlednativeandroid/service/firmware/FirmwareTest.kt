/*
 * Tests FirmwareRepository flashing and FirmwareUpdateWorker against a FirmwareServer and a
 * LightController. The init block publishes release 1.2.0 with a c3 and an s3 binary and points
 * NetworkModule at the server before any repository is built. repository() builds a new
 * FirmwareRepository on each call. The flashLatest tests collect every FirmwareUpdateState into a
 * list and read the controller's uploads as pairs of file name and bytes. runWorker wires the
 * worker through Hilt's generated factories, runs doWork once, and reports whether any
 * notification exists.
 */
package ca.evratec.wlednativeandroid.service.firmware

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.hilt.work.WorkerAssistedFactory
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import ca.evratec.wlednativeandroid.AppContainer
import ca.evratec.wlednativeandroid.di.NetworkModule
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import ca.evratec.wlednativeandroid.service.firmware.worker.FirmwareUpdateWorker
import ca.evratec.wlednativeandroid.service.firmware.worker.FirmwareUpdateWorker_AssistedFactory_Impl
import ca.evratec.wlednativeandroid.service.firmware.worker.FirmwareUpdateWorker_Factory
import java.util.UUID
import java.util.concurrent.Executors
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FirmwareServer
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
@Suppress("UNCHECKED_CAST")
class FirmwareTest {
    private val app = RuntimeEnvironment.getApplication()
    private val http = AppContainer.provideOkHttpClient()
    private val moshi = AppContainer.provideMoshi()
    private val apis = DeviceApiFactory(http, moshi)
    private val server = FirmwareServer().start()
    /**
     * The controller reports arch esp32-s3, so the s3 image is the one expected to be flashed.
     */
    private val controller = LightController("Buddy 1", "a0b1c2d3e4f5", 60, version = "1.0.0", arch = "esp32-s3").start()
    private val device = Device("a0b1c2d3e4f5", controller.address)
    /**
     * The two images differ in size and fill, so an assertion can tell which one was uploaded.
     */
    private val s3 = ByteArray(100_000) { (it * 31).toByte() }
    private val c3 = ByteArray(50_000) { (it * 7).toByte() }

    init {
        server.publish("1.2.0", mapOf("ravewear-c3-4M" to c3, "ravewear-s3-4M" to s3))
        NetworkModule.firmwareBaseUrl = server.baseUrl
    }

    @After fun close() { server.close(); controller.close() }

    private fun repository() = FirmwareRepository(app, NetworkModule.provideRavewearApi(http, moshi), apis)

    @Test
    fun flashesTheLatestFirmwareForTheControllersArch() = runBlocking {
        // The arguments are the device, the version it runs now, and whether to flash even when
        // that version is not older.
        val states = repository().flashLatest(device, "1.0.0", force = false).toList()
        assertEquals(FirmwareUpdateState.Success(newVersion = "1.2.0"), states.last())
        assertTrue(states.any { it is FirmwareUpdateState.Downloading })
        // The uploaded file is named after the build key and the version: ravewear-s3-4M plus
        // 1.2.0.
        assertEquals("ravewear-s3-4M-1.2.0.bin", controller.uploads.single().first)
        assertArrayEquals(s3, controller.uploads.single().second)
    }

    @Test
    fun upToDateCorruptOrRefusedFlashesStopShort() = runBlocking {
        // The installed version equals the published one, so the flow ends at ManifestReady with
        // updateAvailable false and nothing is uploaded.
        val upToDate = repository().flashLatest(device, "1.2.0", force = false).toList()
        assertEquals(false, (upToDate.last() as FirmwareUpdateState.ManifestReady).updateAvailable)
        assertTrue(controller.uploads.isEmpty())
        // force uploads the same version anyway, which brings the count to 1.
        repository().flashLatest(device, "1.2.0", force = true).toList()
        assertEquals(1, controller.uploads.size)

        // The s3 file name now serves the c3 bytes, so the download fails its sha256 check before
        // anything is uploaded.
        server.binaries["ravewear-s3-4M-1.2.0.bin"] = c3
        try {
            repository().flashLatest(device, "1.0.0", force = false).toList()
            fail("a binary that does not match its sha256 must not be flashed")
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.contains("sha256 mismatch"))
        }
        assertEquals(1, controller.uploads.size)

        // Release 1.3.0 has no s3 build, so the flow ends with an Error at stage "target" and the
        // upload count stays 1.
        server.publish("1.3.0", mapOf("ravewear-c3-4M" to c3))
        val otherChip = repository().flashLatest(device, "1.0.0", force = false).toList()
        assertEquals("target", (otherChip.last() as FirmwareUpdateState.Error).stage)
        assertEquals(1, controller.uploads.size)

        // Port 1 on loopback, where the test expects no listener. The upload must fail with an
        // IOException or an IllegalArgumentException.
        val gone = Device("a0b1c2d3e4f5", "127.0.0.1:1")
        try {
            repository().flashLocal(gone, java.io.File.createTempFile("fw", ".bin").apply { writeBytes(s3) }).toList()
            fail("an upload nobody takes must fail")
        } catch (e: Exception) {
            assertTrue(e is java.io.IOException || e is IllegalArgumentException)
        }
    }

    /**
     * lazy means that only tests calling runWorker open the database and the DataStore.
     */
    private val repo by lazy { DeviceRepository(AppContainer.provideDeviceDao(AppContainer.provideDevicesDatabase(app))) }
    private val prefs by lazy { UserPreferencesRepository(AppContainer.providePreferencesDataStore(app)) }

    private fun runWorker(installed: String): Boolean = runBlocking {
        controller.version = installed
        repo.insert(device)
        // The last known release is recorded as 1.2.0, which is what the installed version is
        // compared with.
        prefs.updateFirmwareLastKnownVersion("1.2.0", 0L)
        // Each lambda supplies one of the worker's dependencies and is only called when the worker
        // is created.
        val assisted = FirmwareUpdateWorker_AssistedFactory_Impl.create(FirmwareUpdateWorker_Factory.create(
            { repository() }, { repo }, { apis }, { prefs }))
        // The map is keyed by the worker's class name, the same name passed to createWorker.
        val factory = WorkerFactoryModule_ProvideFactoryFactory.provideFactory(
            mapOf(FirmwareUpdateWorker::class.java.name to assisted)
                as Map<String, Provider<WorkerAssistedFactory<out ListenableWorker>>>)
        val executor = Executors.newSingleThreadExecutor()
        // The progress and foreground updaters return futures that are never set.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            1, 0, executor, Dispatchers.Default, WorkManagerTaskExecutor(executor), factory,
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        val worker = factory.createWorker(app, FirmwareUpdateWorker::class.java.name, params) as FirmwareUpdateWorker
        // doWork is called directly on this thread and must return success whether or not the
        // device is behind.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // Notifications from earlier calls stay in the shadow manager. The first call in the test
        // must therefore post none for the second call's result to mean anything.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isNotEmpty()
    }

    @Test
    fun workerNotifiesOnlyWhenAStoredDeviceIsBehind() {
        // With the permission granted, a missing notification can only come from the version
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Installed 1.2.0 equals the last known 1.2.0, so no notification is expected. Installed
        // 1.1.0 is behind, so one is.
        assertEquals(false, runWorker(installed = "1.2.0"))
        assertEquals(true, runWorker(installed = "1.1.0"))
    }
}
