/*
 * Runs the DeviceListDetail home screen with its five ViewModels, built on a fresh database, the
 * real OkHttp client and Moshi, and a LightController stub that answers like a device. show stores
 * the given devices, creates the ViewModels in a private ViewModelStore and sets the screen on a
 * Robolectric activity. close clears that store and waits until the stub has no open sockets
 * before closing it. The tests cover live status and the power switch, adding by address, edit,
 * hide and delete, a firmware install served by a FirmwareServer stub, and opening a detail from a
 * start navigation event.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ca.evratec.wlednativeandroid.AppContainer
import ca.evratec.wlednativeandroid.di.NetworkModule
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.DeviceFirstContactService
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import ca.evratec.wlednativeandroid.service.firmware.FirmwareRepository
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClientFactory
import ca.evratec.wlednativeandroid.ui.NavigationEvent
import ca.evratec.wlednativeandroid.ui.homeScreen.deviceAdd.DeviceAddViewModel
import ca.evratec.wlednativeandroid.ui.homeScreen.deviceEdit.DeviceEditViewModel
import ca.evratec.wlednativeandroid.ui.homeScreen.list.DeviceWebsocketListViewModel
import ca.evratec.wlednativeandroid.ui.homeScreen.update.UpdateInstallingViewModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.FirmwareServer
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
class DeviceListDetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val http = AppContainer.provideOkHttpClient()
    private val moshi = AppContainer.provideMoshi()
    private val apis = DeviceApiFactory(http, moshi)
    private val repo = DeviceRepository(AppContainer.provideDeviceDao(AppContainer.provideDevicesDatabase(app)))
    /**
     * arch esp32-s3 matches the ravewear-s3-4M binary published in the firmware test.
     */
    private val controller = LightController("Buddy 1", "a0b1c2d3e4f5", 60, arch = "esp32-s3").start()
    /**
     * buddy is stored with the stub's MAC and address, so the screen reaches the stub for it.
     */
    private val buddy = Device("a0b1c2d3e4f5", controller.address, originalName = "Buddy 1")
    /**
     * A separate store, so close can end every ViewModel before checking the stub's sockets.
     */
    private val store = ViewModelStore()

    @After fun close() {
        store.clear()
        // Clearing the ViewModels closes their sockets in the background. The stub closes only
        // once none remain open.
        compose.waitUntil(5_000) { controller.openSockets == 0 }
        controller.close()
    }

    /**
     * Gets T from the store through a factory whose initializer calls make. Results are keyed by
     * class, so there is one instance of each type per store.
     */
    private inline fun <reified T : ViewModel> vm(crossinline make: () -> T): T =
        ViewModelProvider.create(store, viewModelFactory { initializer { make() } })[T::class]

    /**
     * The http client passed in is used only by the websocket and update ViewModels. The add
     * ViewModel keeps apis built on the default client.
     */
    private fun show(vararg devices: Device, start: NavigationEvent? = null, http: okhttp3.OkHttpClient = this.http) {
        runBlocking { devices.forEach { repo.insert(it) } }
        val list = vm { DeviceListDetailViewModel(repo) }
        val sockets = vm { DeviceWebsocketListViewModel(WebsocketClientFactory(http, moshi)) }
        val add = vm { DeviceAddViewModel(DeviceFirstContactService(repo, apis)) }
        val edit = vm { DeviceEditViewModel(repo) }
        val update = vm { UpdateInstallingViewModel(FirmwareRepository(app, NetworkModule.provideRavewearApi(http, moshi), apis)) }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // start goes first, and the two empty lambdas fill the callback parameters.
            DeviceListDetail(start, {}, {}, list, sockets, add, edit, update)
        }
    }

    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(5_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listShowsLiveStatusAndHiddenDevicesOnlyOnRequest() {
        show(buddy, Device("0a0b0c0d0e0f", "127.0.0.1:1", isHidden = true, originalName = "Stage left"))
        waitFor("Connected")
        waitFor(isToggleable() and isOn())
        compose.onNode(isToggleable()).performClick()
        // The check reads the stub's own state, so it proves the switch really sent "off" to the
        // controller.
        compose.waitUntil(5_000) { !controller.state.getBoolean("on") }
        compose.onNodeWithText("Stage left").assertDoesNotExist()

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Show hidden devices").performClick()
        waitFor("Stage left")
    }

    @Test
    fun addsADeviceByAddressAndShowsWhyItCannot() {
        show()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Add a device").performClick()
        // Clicking Add with an empty field shows the validation error.
        compose.onNodeWithText("Add").performClick()
        waitFor("Please enter a value")
        compose.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1:1")
        compose.onNodeWithText("Add").performClick()
        // Nothing listens on port 1, so the failure message names that address.
        waitFor("Could not add the device: No light controller answered at 127.0.0.1:1")

        // A full URL with scheme and trailing slash is accepted, and the stored address is the
        // bare host:port.
        compose.onNode(hasSetTextAction()).performTextReplacement("http://${controller.address}/")
        compose.onNodeWithText("Add").performClick()
        waitFor("Buddy 1")
        // The dialog closes after a successful add.
        compose.onNode(isDialog()).assertDoesNotExist()
        assertEquals(listOf(buddy.address), runBlocking { repo.getAllDevices() }.map { it.address })
    }

    @Test
    fun editsNameAndHiddenFlagThenDeletesAfterConfirming() {
        show(buddy)
        waitFor("Buddy 1")
        compose.onNodeWithText("Buddy 1").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Stage left")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Hidden").performClick()
        // The new name shown outside an editable field means editing has finished.
        waitFor(hasText("Stage left") and !hasSetTextAction())
        waitFor(hasText("Hidden") and isOn())

        compose.onNodeWithText("Delete").performClick()
        // The second Delete is the confirm button inside the dialog.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitFor("You don't have any visible devices")
        assertEquals(emptyList<Device>(), runBlocking { repo.getAllDevices() })
    }

    @Test
    fun installsFirmwareWithProgressThenShowsAFailure() {
        // 100 000 bytes, each computed from its index, so the upload can be compared byte for
        // byte.
        val firmware = ByteArray(100_000) { (it * 31).toByte() }
        // Published under ravewear-s3-4M, which is matched to the controller's esp32-s3 arch.
        val server = FirmwareServer().start().apply { publish("1.2.0", mapOf("ravewear-s3-4M" to firmware)) }
        NetworkModule.firmwareBaseUrl = server.baseUrl
        val download = CountDownLatch(1)
        // Holds any .bin download for up to 5 s until the latch opens, so "Installing update" can
        // be seen before the download ends.
        val gated = http.newBuilder().addInterceptor { chain ->
            if (chain.request().url.encodedPath.endsWith(".bin")) download.await(5, TimeUnit.SECONDS)
            chain.proceed(chain.request())
        }.build()
        try {
            show(buddy, http = gated)
            waitFor("Buddy 1")
            compose.onNodeWithText("Buddy 1").performClick()
            waitFor("Version 0.15.0")
            compose.onNodeWithText("Install update").performScrollTo().performClick()
            waitFor("Installing update")
            download.countDown()
            waitFor("Update completed: version 1.2.0")
            // The stub received exactly the published firmware bytes in its one upload.
            assertArrayEquals(firmware, controller.uploads.single().second)

            // Swapping in 10 bytes after publishing makes the download fail the sha256 check. The
            // latch is already open, so there is no wait this time.
            server.binaries["ravewear-s3-4M-1.2.0.bin"] = ByteArray(10)
            compose.onNodeWithText("Install update").performScrollTo().performClick()
            waitFor("Update failed: sha256 mismatch")
            // The failed install uploaded nothing new.
            assertEquals(1, controller.uploads.size)
        } finally {
            server.close()
        }
    }

    @Test
    fun startDeviceAddressOpensThatDevicesDetail() {
        // The event carries the MAC in upper case while the device is stored in lower case, yet
        // that device's detail opens.
        show(buddy, Device("0a0b0c0d0e0f", "127.0.0.1:1", originalName = "Stage left"), start = NavigationEvent("A0B1C2D3E4F5"))
        waitFor("Custom name")
        compose.onNode(hasText("Buddy 1") and !hasSetTextAction()).assertExists()
        compose.onNodeWithText("Stage left").assertDoesNotExist()
    }
}
