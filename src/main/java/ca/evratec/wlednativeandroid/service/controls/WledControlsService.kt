/*
 * Controls are keyed by the device's MAC address. The system either lists all controls once, as
 * stateless controls, or follows chosen ones as stateful controls whose on/off state is read from
 * each controller. performControlAction posts the new state, reads it back and pushes the control
 * into updates, which every open follow publisher forwards. All work runs on the service's IO
 * scope, which is cancelled in onDestroy.
 */
package ca.evratec.wlednativeandroid.service.controls

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.controls.Control
import android.service.controls.ControlsProviderService
import android.service.controls.DeviceTypes
import android.service.controls.actions.BooleanAction
import android.service.controls.actions.ControlAction
import android.service.controls.templates.ControlButton
import android.service.controls.templates.ToggleTemplate
import androidx.annotation.RequiresApi
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.model.wledapi.JsonPost
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.Flow
import java.util.function.Consumer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

/**
 * System device controls: one on/off toggle per stored device, switched through the controller's
 * HTTP API.
 */
@RequiresApi(Build.VERSION_CODES.R)
class WledControlsService : ControlsProviderService() {

    /**
     * The system creates this service itself, so its dependencies are fetched from the application
     * component rather than injected.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ControlsEntryPoint {
        fun deviceRepository(): DeviceRepository
        fun deviceApiFactory(): DeviceApiFactory
    }

    /**
     * SupervisorJob keeps one failing publisher or action from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Resolved lazily because applicationContext is not available while the service object is
     * being constructed.
     */
    private val deps by lazy { EntryPointAccessors.fromApplication(applicationContext, ControlsEntryPoint::class.java) }
    /** Each control's new state after an action, for the open [createPublisherFor] publishers. */
    private val updates = MutableSharedFlow<Control>(extraBufferCapacity = 16)

    override fun createPublisherForAllAvailable(): Flow.Publisher<Control> = publisher { devices ->
        devices.map { stateless(it) }
    }

    /**
     * Devices are read one after another; an unreachable controller shows as offline only after
     * its call fails or times out.
     */
    override fun createPublisherFor(controlIds: List<String>): Flow.Publisher<Control> = publisher(controlIds) { devices ->
        devices.filter { it.macAddress in controlIds }.map { stateful(it, readIsOn(it)) }
    }

    override fun performControlAction(controlId: String, action: ControlAction, consumer: Consumer<Int>) {
        // Only boolean toggle actions are handled; any other action fails at once.
        val on = (action as? BooleanAction)?.newState
        if (on == null) {
            consumer.accept(ControlAction.RESPONSE_FAIL)
            return
        }
        scope.launch {
            val device = deps.deviceRepository().findDeviceByMacAddress(controlId)
            // A missing device, a network error or a non-2xx answer all count as failure.
            val ok = device != null && runCatching {
                deps.deviceApiFactory().create(device).postState(JsonPost(isOn = on)).isSuccessful
            }.getOrDefault(false)
            consumer.accept(if (ok) ControlAction.RESPONSE_OK else ControlAction.RESPONSE_FAIL)
            // The state is read back from the controller rather than assumed; device is non-null
            // here because ok requires it.
            if (ok) updates.emit(stateful(device!!, readIsOn(device)))
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Publishes the controls built from the stored devices, then completes; with [follow], it stays
     * open instead and publishes each new state of those controls until cancelled.
     */
    private fun publisher(follow: List<String>? = null, build: suspend (List<Device>) -> List<Control>) = Flow.Publisher<Control> { subscriber ->
        val job = scope.launch {
            // Errors other than cancellation go to onError; a cancel from the subscription or from
            // onDestroy ends the stream silently.
            runCatching {
                if (follow == null) {
                    build(deps.deviceRepository().getAllDevices()).forEach(subscriber::onNext)
                    subscriber.onComplete()
                } else {
                    // The initial controls are sent only once the collector is attached to
                    // updates, so a change made in the meantime is not lost; only the followed ids
                    // pass.
                    updates.onSubscription { build(deps.deviceRepository().getAllDevices()).forEach(subscriber::onNext) }
                        .filter { it.controlId in follow }
                        .collect(subscriber::onNext)
                }
            }.onFailure { if (it !is CancellationException) subscriber.onError(it) }
        }
        // Demand is ignored: items are sent as they come, and cancel stops the coroutine.
        subscriber.onSubscribe(object : Flow.Subscription {
            override fun request(n: Long) {}
            override fun cancel() = job.cancel()
        })
    }

    /**
     * Null when the controller cannot be reached, returns no body or omits the on field;
     * stateful() shows that as offline.
     */
    private suspend fun readIsOn(device: Device): Boolean? = runCatching {
        deps.deviceApiFactory().create(device).getState().body()?.isOn
    }.getOrNull()

    /**
     * Custom name first, then the name the controller reported, then its address.
     */
    private fun title(device: Device) = device.customName.ifBlank { device.originalName }.ifBlank { device.address }

    /**
     * Tapping a control opens the app's launch activity, or an empty Intent when there is none;
     * Android 12+ requires PendingIntents to declare mutability.
     */
    private fun appIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0, packageManager.getLaunchIntentForPackage(packageName) ?: Intent(),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun stateless(device: Device): Control =
        Control.StatelessBuilder(device.macAddress, appIntent())
            .setTitle(title(device))
            .setDeviceType(DeviceTypes.TYPE_LIGHT)
            .build()

    /**
     * For example, true gives STATUS_OK, the text control_on and a checked toggle; null gives a
     * disabled control labelled is_offline.
     */
    private fun stateful(device: Device, isOn: Boolean?): Control =
        Control.StatefulBuilder(device.macAddress, appIntent())
            .setTitle(title(device))
            .setDeviceType(DeviceTypes.TYPE_LIGHT)
            .setStatus(if (isOn == null) Control.STATUS_DISABLED else Control.STATUS_OK)
            .setStatusText(getString(if (isOn == true) R.string.control_on else if (isOn == false) R.string.control_off else R.string.is_offline))
            .setControlTemplate(ToggleTemplate(device.macAddress, ControlButton(isOn == true, getString(R.string.control_on))))
            .build()
}
