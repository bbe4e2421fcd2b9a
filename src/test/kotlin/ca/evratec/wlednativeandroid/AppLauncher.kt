/*
 * Runs the whole app under Robolectric with native drawing, against two local LightController
 * instances and a FirmwareServer, and saves every screen it reaches. start stores both controllers
 * in the device database before any activity exists, so the device list has rows on its first
 * query. It then asks the package manager for the launcher activity, lets that activity's timed
 * hand-off run, and builds MainActivity from the intent it started. waitFor and show both use the
 * compose rule: each screen is first waited for by a text, then drawn to a PNG, and its semantics
 * texts are printed.
 */
package ca.evratec.wlednativeandroid

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ca.evratec.wlednativeandroid.di.NetworkModule
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.ui.MainActivity
import ca.evratec.wlednativeandroid.widget.WledWidget
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.FirmwareServer
import stubs.LightController

/**
 * The start command (README): starts two stand-in light controllers and the stand-in firmware
 * server on loopback, then the app as Android starts it, from the manifest's launcher activity past
 * the splash into MainActivity, and walks its screens. Each screen is saved to target/screens/ and
 * its texts are printed. Not part of the test run: `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DevicesApplication::class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * An empty compose rule attaches to whatever Compose activity Robolectric builds, so
     * activities are created by hand below rather than by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The path is relative to the working directory. mkdirs runs once per instance and does
     * nothing if the folder already exists.
     */
    private val out = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        val firmware = FirmwareServer().start()
        // The release holds one binary under the key "ravewear-s3-4M". The Jacket below reports
        // version 1.0.0 and arch esp32-s3, so 1.2.0 is newer than what it runs.
        firmware.publish("1.2.0", mapOf("ravewear-s3-4M" to ByteArray(64_000) { (it * 31).toByte() }))
        // This is set before any activity is built, so the app reads this server's URL from
        // NetworkModule.
        NetworkModule.firmwareBaseUrl = firmware.baseUrl
        // The two MACs differ only in their last digit, and the LED counts are 120 and 60. Only
        // the Jacket is given a version and an arch.
        val suits = listOf(
            LightController("Jacket", "a0b1c2d3e4f5", 120, version = "1.0.0", arch = "esp32-s3").start(),
            LightController("Trousers", "a0b1c2d3e4f6", 60).start(),
        )
        val app = RuntimeEnvironment.getApplication() as DevicesApplication
        runBlocking {
            // Each controller is stored as a Device under its own MAC and address, with
            // originalName set. runBlocking holds until every insert is done.
            suits.forEach { WledWidget.entryPoint(app).deviceRepository().insert(Device(it.mac, it.address, originalName = it.name)) }
        }
        println("Stand-in controllers: ${suits.joinToString { "${it.name} at ${it.address}" }}; firmware server at ${firmware.baseUrl}")

        // The activity comes from the manifest instead of being named here, so the run follows
        // whatever activity is marked as the launcher. The !! fails at once if there is none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splashController = Robolectric.buildActivity(launcher, launch).setup()
        val splash = splashController.get()
        show(splash, "1-splash")
        // The main looper and the Compose clock each move 1,500 ms. A delay posted to a Handler or
        // one inside a composition has then elapsed before the started intent is read.
        ShadowLooper.idleMainLooper(1_500, TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeBy(1_500)
        // Robolectric records the intent the splash passed to startActivity but does not launch
        // it, so MainActivity is built from that intent on the next lines.
        val next = shadowOf(splash).nextStartedActivity
        // The splash is destroyed first, so later node lookups find only MainActivity's content.
        splashController.pause().stop().destroy()
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Waits up to 10 s for some node to show exactly "Connected", which takes a round trip to
        // the controllers over loopback.
        waitFor("Connected")
        show(main, "2-devices")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        show(main, "3-drawer")
        compose.onNodeWithText("Settings").performClick()
        waitFor("Theme")
        show(main, "4-settings")
        // No wait is needed between these clicks, because each compose action waits for idle
        // before it acts.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Rave mode").performClick()
        waitFor("ravewear")
        show(main, "5-suit")
        suits.forEach { it.close() }
        firmware.close()
    }

    /**
     * Returns once at least one node in the merged tree carries exactly this text. Otherwise it
     * throws a timeout after 10,000 ms.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun show(activity: Activity, name: String) {
        // Idling first makes the drawn frame reflect the most recent click.
        compose.waitForIdle()
        val view = activity.window.decorView
        // The size comes from the laid-out decor view, which the w411dp-h891dp qualifiers
        // determine. createBitmap rejects a width or height of 0, so this call only works after
        // setup() has laid the activity out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(out, "$name.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Walking the unmerged tree from every root lists texts that merging would fold into one
        // parent, and it also covers separate windows such as an open drawer.
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
        println("== $name (${file.path}): ${texts.joinToString(" | ")}")
    }

    /**
     * Returns depth-first: first the node's own Text entries, then its content descriptions, then
     * its children's texts. For example, a node with text "Settings" and a child described as
     * "Back" gives ["Settings", "Back"].
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { texts(it) }
}
