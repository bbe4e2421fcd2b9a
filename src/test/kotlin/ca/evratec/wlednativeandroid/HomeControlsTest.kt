/*
 * Exercises the home-screen widget and the device controls service against one LightController
 * stored as a device. Each instance starts the controller, installs a fresh WorkManager and
 * inserts the device, and close stops the controller afterwards. The widget test binds two widget
 * ids, gives a device to only one of them, and sends a single update broadcast. It then polls the
 * hosted views through awaitWidget, presses them with tap, and checks the controller's state. The
 * controls test subscribes through received and reads controls off the queue in the order the
 * service sends them.
 */
package ca.evratec.wlednativeandroid

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.service.controls.Control
import android.service.controls.actions.BooleanAction
import android.service.controls.actions.ControlAction
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.impl.WorkManagerImpl
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.service.controls.WledControlsService
import ca.evratec.wlednativeandroid.widget.WledWidget
import ca.evratec.wlednativeandroid.widget.WledWidgetConfigureActivity
import ca.evratec.wlednativeandroid.widget.WledWidgetReceiver
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Flow
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
@Config(application = DevicesApplication::class)
class HomeControlsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as DevicesApplication
    private val controller = LightController("Jacket", "a0b1c2d3e4f5", 60).start()
    /**
     * Built from the controller's own MAC and address, so the widget, the controls service and the
     * assertions all refer to the same stored row.
     */
    private val device = Device(controller.mac, controller.address, originalName = controller.name)

    init {
        // Glance runs widget sessions as work: each test's app gets its own WorkManager, as a new process would.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
        runBlocking { WledWidget.entryPoint(app).deviceRepository().insert(device) }
    }

    @After fun close() = controller.close()

    /** The view that the widget host shows for [appWidgetId], once its texts contain [expected]. */
    private fun awaitWidget(appWidgetId: Int, vararg expected: String): View {
        // The 10,000 ms deadline is wall-clock time, because the widget work also runs on
        // background threads.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Each round moves the main looper 50 ms of virtual time, then sleeps 50 ms of real
            // time so other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(appWidgetId)
            // containsAll needs every expected string to be among the TextView texts. Extra texts
            // are allowed, and order does not matter.
            if (view != null && texts(view).containsAll(expected.toList())) return view
            // Passes while time remains. After the deadline it throws with this message.
            assertTrue("widget $appWidgetId never showed ${expected.toList()}", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /**
     * Collects TextView texts depth-first. A leaf that is neither a TextView nor a ViewGroup adds
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the first view, in depth-first pre-order, that has a click listener, and returns
     * false if none is found. Because && binds tighter than ||, a view whose performClick returns
     * false falls through to its children.
     */
    private fun tap(view: View): Boolean = view.hasOnClickListeners() && view.performClick() ||
        view is ViewGroup && (0 until view.childCount).any { tap(view.getChildAt(it)) }

    @Test
    fun widgetShowsItsDeviceAndATapTogglesIt() {
        val manager = AppWidgetManager.getInstance(app)
        val receiver = ComponentName(app, WledWidgetReceiver::class.java)
        val info = AppWidgetProviderInfo().apply { provider = receiver }
        // Both ids are bound with the same provider info. Only 42 is given a device on the next
        // line.
        shadowOf(manager).addBoundWidget(42, info)
        shadowOf(manager).addBoundWidget(43, info)
        WledWidget.setDevice(app, 42, device.macAddress)
        // One broadcast updates both ids. The component is set, so only WledWidgetReceiver
        // receives it.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(42, 43)))

        // The tap succeeds only if some view had a click listener. The next wait holds until the
        // widget redraws as "Off", and only then is the controller's own state read.
        assertTrue(tap(awaitWidget(42, "Jacket", "On")))
        awaitWidget(42, "Jacket", "Off")
        assertEquals(false, controller.state.getBoolean("on"))
        // Widget 43 has no device, so it shows the prompt. Tapping it starts the configure
        // activity.
        assertTrue(tap(awaitWidget(43, "Tap to choose a device")))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WledWidgetConfigureActivity::class.java.name, started.component!!.className)
        // The default of 0 means a missing extra fails this equality.
        assertEquals(43, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        Robolectric.buildActivity(WledWidgetConfigureActivity::class.java, started).setup()
        // Choosing Jacket assigns it to widget 43. The widget then shows "Off" because the first
        // tap already switched the controller off.
        compose.onNodeWithText("Jacket").performClick()
        awaitWidget(43, "Jacket", "Off")
        // The widget picker's preview, published when the app started, is recorded as done.
        assertTrue(app.getSharedPreferences("wled_widget", Context.MODE_PRIVATE).getBoolean("preview_published", false))
    }

    /** Subscribes as the system does: the queue gets each control, and the publisher itself once it completes. */
    private fun received(publisher: Flow.Publisher<Control>) = LinkedBlockingQueue<Any>().also { queue ->
        publisher.subscribe(object : Flow.Subscriber<Control> {
            // Long.MAX_VALUE asks for unbounded demand, so the publisher is never held back
            // waiting for requests.
            override fun onSubscribe(subscription: Flow.Subscription) = subscription.request(Long.MAX_VALUE)
            override fun onNext(item: Control) { queue += item }
            // An error is put on the queue as well. A poll that expects a Control then fails its
            // cast at once instead of waiting out the timeout.
            override fun onError(throwable: Throwable) { queue += throwable }
            override fun onComplete() { queue += publisher }
        })
    }

    @Test
    fun deviceControlsListTheDevicesAndToggleThem() {
        val service = Robolectric.setupService(WledControlsService::class.java)
        val all = received(service.createPublisherForAllAvailable())
        // A poll that times out returns null, which also fails the cast to Control.
        assertEquals("Jacket", (all.poll(10, TimeUnit.SECONDS) as Control).title.toString())
        // The second item being the publisher itself shows the list completed after exactly one
        // control, one for each stored device.
        assertTrue(all.poll(10, TimeUnit.SECONDS) is Flow.Publisher<*>)

        // This publisher stays open. It first sends the device's current state, then sends each
        // later change.
        val states = received(service.createPublisherFor(listOf(device.macAddress)))
        assertEquals("On", (states.poll(10, TimeUnit.SECONDS) as Control).statusText.toString())
        val result = CompletableFuture<Int>()
        // The response code reaches the consumer callback, and the CompletableFuture turns it into
        // a blocking get with a 10 s limit.
        service.performControlAction(device.macAddress, BooleanAction(device.macAddress, false)) { result.complete(it) }
        assertEquals(ControlAction.RESPONSE_OK, result.get(10, TimeUnit.SECONDS))
        assertEquals(false, controller.state.getBoolean("on"))
        // The same open publisher sends a second control carrying the new state.
        assertEquals("Off", (states.poll(10, TimeUnit.SECONDS) as Control).statusText.toString())
    }
}
