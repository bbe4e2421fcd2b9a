/*
 * Runs a Glance home-screen widget for one stored controller, plus the tap action that toggles it.
 * A MAC saved per widget id in shared preferences leads deviceFor to a repository device, and
 * readIsOn asks that controller for its state over HTTP. provideGlance reads once, then ties the
 * running session to a REFRESHED timestamp in the widget's Glance state. refresh bumps that
 * timestamp, and the open session reads again. Dependencies come from a Hilt entry point on the
 * singleton component.
 */
package ca.evratec.wlednativeandroid.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.ActionParameters
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.currentState
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.model.wledapi.JsonPost
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Home-screen widget for one chosen controller: its name, whether it is on, and how long ago it
 * was read. A tap toggles it through the controller's HTTP API.
 */
class WledWidget : GlanceAppWidget() {

    /**
     * Lets code without injected fields fetch the repository and the API factory through
     * entryPoint.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WidgetEntryPoint {
        fun deviceRepository(): DeviceRepository
        fun deviceApiFactory(): DeviceApiFactory
    }

    /**
     * Holds one snapshot. device is null when no MAC is saved or the repository has none for it;
     * isOn is null when there is no device or no answer.
     */
    private class Reading(val device: Device?, val isOn: Boolean?, val readAt: Long)

    private suspend fun read(context: Context, id: GlanceId): Reading {
        val device = deviceFor(context, id)
        /**
         * Uses elapsedRealtime because the chronometer in the content counts from that clock.
         */
        return Reading(device, device?.let { readIsOn(context, it) }, SystemClock.elapsedRealtime())
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        // Reads before provideContent so the first frame already shows the device. produceState's
        // producer also runs once on entry, so a session start reads twice.
        val first = read(context, id)
        provideContent {
            // A running session does not call provideGlance again: [refresh] marks the widget's state,
            // and the device and its on/off state are read anew.
            val shown by produceState(first, currentState(REFRESHED)) { value = read(context, id) }
            WidgetContent(context, appWidgetId, shown.device, shown.isOn, shown.readAt)
        }
    }

    override suspend fun providePreview(context: Context, widgetCategory: Int) {
        // Shows a device named from a string resource, switched on and just read. The invalid
        // widget id goes unused there, because a non-null device selects the toggle action.
        val sample = Device(macAddress = "", address = "", originalName = context.getString(R.string.widget_single_device_name))
        provideContent {
            WidgetContent(context, AppWidgetManager.INVALID_APPWIDGET_ID, sample, true, SystemClock.elapsedRealtime())
        }
    }

    companion object {
        private const val PREFS = "wled_widget"
        /**
         * Lives in each widget's Glance state, not the shared preferences. Only a change in its
         * value matters, as the key that restarts produceState.
         */
        private val REFRESHED = longPreferencesKey("refreshed")

        fun entryPoint(context: Context): WidgetEntryPoint =
            EntryPointAccessors.fromApplication(context.applicationContext, WidgetEntryPoint::class.java)

        /** Remembers which device (by MAC) the widget [appWidgetId] shows. */
        fun setDevice(context: Context, appWidgetId: Int, macAddress: String) {
            // Overwrites any earlier choice for the same widget id, so choosing again rebinds the
            // widget.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putString("device_$appWidgetId", macAddress) }
        }

        suspend fun deviceFor(context: Context, id: GlanceId): Device? {
            val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
            val mac = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("device_$appWidgetId", null)
            // With no saved MAC the result is null and the repository is not asked.
            return mac?.let { entryPoint(context).deviceRepository().findDeviceByMacAddress(it) }
        }

        /** Redraws the widget [id] with its device and that device's state read anew. */
        suspend fun refresh(context: Context, id: GlanceId) {
            // Writes the state before update, so the recomposition that follows sees the new key
            // value.
            updateAppWidgetState(context, id) { it[REFRESHED] = SystemClock.elapsedRealtime() }
            // A new instance is enough, because update works by id. If no session is running, one
            // starts through provideGlance.
            WledWidget().update(context, id)
        }

        /** The controller's on/off state; null when it does not answer. */
        suspend fun readIsOn(context: Context, device: Device): Boolean? = runCatching {
            // Any failure, from building the API to a network error or an empty body, becomes
            // null, which the content shows as offline.
            entryPoint(context).deviceApiFactory().create(device).getState().body()?.isOn
        }.getOrNull()
    }
}

@Composable
internal fun WidgetContent(context: Context, appWidgetId: Int, device: Device?, isOn: Boolean?, readAtElapsedMs: Long) {
    val text = ColorProvider(Color.White)
    // A widget without a device opens the device choice; one with a device toggles it.
    val onClick = if (device == null) {
        actionStartActivity(
            Intent(context, WledWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
        )
    } else {
        actionRunCallback<ToggleAction>()
    }
    Column(
        modifier = GlanceModifier.fillMaxSize().background(Color(0xFF16161D)).padding(8.dp).clickable(onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (device == null) {
            Text(context.getString(R.string.widget_please_configure), style = TextStyle(color = text))
            // Leaves the column's content early, so an unconfigured widget shows only the prompt.
            return@Column
        }
        Text(
            device.customName.ifBlank { device.originalName }.ifBlank { device.address },
            style = TextStyle(color = text, fontWeight = FontWeight.Bold, fontSize = 14.sp),
        )
        // Covers three states: the icon is filled only for true and tinted grey only for null.
        val stateText = when (isOn) {
            true -> R.string.control_on
            false -> R.string.control_off
            null -> R.string.is_offline
        }
        Image(
            provider = ImageProvider(if (isOn == true) R.drawable.widget_circle_fill else R.drawable.widget_circle_outline),
            contentDescription = context.getString(stateText),
            modifier = GlanceModifier.size(40.dp),
            colorFilter = if (isOn == null) ColorFilter.tint(ColorProvider(Color.Gray)) else null,
        )
        Text(context.getString(stateText), style = TextStyle(color = text))
        // A RemoteViews chronometer with base readAtElapsedMs counts up on the launcher itself, so
        // the shown age advances without recomposing.
        AndroidRemoteViews(RemoteViews(context.packageName, R.layout.widget_last_updated).apply {
            setChronometer(R.id.chronometer, readAtElapsedMs, null, true)
        })
    }
}

/** Toggles the widget's device, then redraws the widget with the state it reads back. */
class ToggleAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val device = WledWidget.deviceFor(context, glanceId) ?: return
        // Reads the current state first, because the post sends an absolute value. An unreachable
        // controller ends the action before any post.
        val isOn = WledWidget.readIsOn(context, device) ?: return
        // A failed post is ignored; the refresh still runs and shows whatever state the controller
        // then reports.
        runCatching {
            WledWidget.entryPoint(context).deviceApiFactory().create(device).postState(JsonPost(isOn = !isOn))
        }
        WledWidget.refresh(context, glanceId)
    }
}

class WledWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WledWidget()
}
