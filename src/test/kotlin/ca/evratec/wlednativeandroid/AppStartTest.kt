package ca.evratec.wlednativeandroid

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.ui.MainActivity
import ca.evratec.wlednativeandroid.ui.SplashActivity
import ca.evratec.wlednativeandroid.widget.WledWidget
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
@Config(application = DevicesApplication::class, qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as DevicesApplication
    /**
     * Property initialisers run in order before init, so both controllers already exist when their
     * rows are inserted. JUnit builds a new instance for each test, so each test gets new
     * controllers and new ports.
     */
    private val controllers = listOf(
        LightController("Jacket", "a0b1c2d3e4f5", 60).start(),
        LightController("Trousers", "a0b1c2d3e4f6", 30).start(),
    )

    init {
        val repo = WledWidget.entryPoint(app).deviceRepository()
        runBlocking { controllers.forEach { repo.insert(Device(it.mac, it.address, originalName = it.name)) } }
    }

    @After fun close() = controllers.forEach { it.close() }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun launcherShowsTheSplashThenTheStoredDevices() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Pins the manifest's launcher activity to SplashActivity.
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Moving both clocks 1,500 ms lets the splash's timed hand-off fire before the started
        // intent is read.
        ShadowLooper.idleMainLooper(1_500, java.util.concurrent.TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeBy(1_500)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
        waitFor("Jacket")
        waitFor("Trousers")
    }

    @Test
    fun navigatesToSettingsAndTheSuitAndBackAndOpensALinkedDevice() {
        // No intent is given, so MainActivity opens on its default screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("Jacket")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        waitFor("Theme")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Jacket")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Rave mode").performClick()
        waitFor("ravewear")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Buddy list").performClick()
        waitFor("Jacket")
        // The first activity is destroyed before the linked one is built, so node lookups see only
        // one composition.
        main.pause().stop().destroy()

        // The link's MAC is upper case, while Trousers was stored as a0b1c2d3e4f6. The test
        // expects the link to reach that device anyway.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("ravewear://device/A0B1C2D3E4F6"))
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        waitFor("Custom name")
        // Nodes with a set-text action are excluded, so the match must be plain text showing
        // "Trousers", not the editable Custom name field.
        compose.onNode(hasText("Trousers") and !hasSetTextAction()).assertExists()
    }
}
