package ca.evratec.wlednativeandroid

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.service.controls.Control
import android.service.controls.actions.BooleanAction
import android.service.controls.actions.ControlAction
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.testing.unit.runGlanceAppWidgetUnitTest
import androidx.glance.testing.unit.hasText
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.service.controls.WledControlsService
import ca.evratec.wlednativeandroid.widget.ToggleAction
import ca.evratec.wlednativeandroid.widget.WidgetContent
import ca.evratec.wlednativeandroid.widget.WledWidget
import ca.evratec.wlednativeandroid.widget.WledWidgetReceiver
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Flow
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
    private val app = RuntimeEnvironment.getApplication() as DevicesApplication
    private val controller = LightController("Jacket", "a0b1c2d3e4f5", 60).start()
    private val device = Device(controller.mac, controller.address, originalName = controller.name)

    init {
        runBlocking { WledWidget.entryPoint(app).deviceRepository().insert(device) }
    }

    @After fun close() = controller.close()

    @Test
    fun widgetShowsItsDeviceAndATapTogglesIt() = runBlocking {
        val appWidgetId = 42
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(appWidgetId,
            AppWidgetProviderInfo().apply { provider = ComponentName(app, WledWidgetReceiver::class.java) })
        WledWidget.setDevice(app, appWidgetId, device.macAddress)
        val glanceId = GlanceAppWidgetManager(app).getGlanceIdBy(appWidgetId)
        val shown = WledWidget.deviceFor(app, glanceId)
        val isOn = WledWidget.readIsOn(app, shown!!)
        runGlanceAppWidgetUnitTest {
            provideComposable { WidgetContent(app, shown, isOn, 0L) }
            onNode(hasText("Jacket")).assertExists()
            onNode(hasText("On")).assertExists()
        }
        ToggleAction().onAction(app, glanceId, actionParametersOf())
        assertEquals(false, controller.state.getBoolean("on"))
        ToggleAction().onAction(app, glanceId, actionParametersOf())
        assertEquals(true, controller.state.getBoolean("on"))
    }

    @Test
    fun deviceControlsListTheDevicesAndToggleThem() {
        val service = Robolectric.setupService(WledControlsService::class.java)
        val controls = mutableListOf<Control>()
        val done = CompletableFuture<Unit>()
        service.createPublisherForAllAvailable().subscribe(object : Flow.Subscriber<Control> {
            override fun onSubscribe(subscription: Flow.Subscription) = subscription.request(Long.MAX_VALUE)
            override fun onNext(item: Control) { controls += item }
            override fun onError(throwable: Throwable) { done.completeExceptionally(throwable) }
            override fun onComplete() { done.complete(Unit) }
        })
        done.get(10, TimeUnit.SECONDS)
        assertEquals(listOf("Jacket"), controls.map { it.title.toString() })

        val result = CompletableFuture<Int>()
        service.performControlAction(device.macAddress, BooleanAction(device.macAddress, false)) { result.complete(it) }
        assertEquals(ControlAction.RESPONSE_OK, result.get(10, TimeUnit.SECONDS))
        assertEquals(false, controller.state.getBoolean("on"))
    }
}
