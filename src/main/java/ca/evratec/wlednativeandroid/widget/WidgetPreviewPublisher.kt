package ca.evratec.wlednativeandroid.widget

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.content.edit
import androidx.glance.appwidget.GlanceAppWidgetManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Publishes the widget picker's generated preview of [WledWidget] once per install, on Android 15+
 * where the platform offers generated previews.
 */
object WidgetPreviewPublisher {
    private const val PREFS = "wled_widget"
    private const val KEY_PUBLISHED = "preview_published"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun publishIfNeeded(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_PUBLISHED, false)) return
        val appContext = context.applicationContext
        scope.launch {
            val result = runCatching {
                GlanceAppWidgetManager(appContext).setWidgetPreviews(WledWidgetReceiver::class)
            }.getOrNull()
            // A rate-limited or failed call is tried again on the next start.
            if (result == GlanceAppWidgetManager.SET_WIDGET_PREVIEWS_RESULT_SUCCESS) {
                prefs.edit { putBoolean(KEY_PUBLISHED, true) }
            } else {
                Log.i("WidgetPreviewPublisher", "preview not published: $result")
            }
        }
    }
}
