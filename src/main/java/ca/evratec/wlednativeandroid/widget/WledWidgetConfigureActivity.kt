/*
 * Runs the widget's configuration screen. It reads the widget id from the launch intent, lists
 * stored devices as they change, and on a tap saves the choice, redraws the widget and returns
 * RESULT_OK with the id. Until then the result stays RESULT_CANCELED, and a launch without a valid
 * id finishes at once.
 */
package ca.evratec.wlednativeandroid.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/** Lets the user choose which stored device a newly placed [WledWidget] shows. */
@AndroidEntryPoint
class WledWidgetConfigureActivity : Hilt_WledWidgetConfigureActivity() {

    @Inject
    lateinit var deviceRepository: DeviceRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent, missing extras or a missing key all end as INVALID_APPWIDGET_ID.
        val appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Backing out leaves the widget unplaced.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContent {
            MaterialTheme {
                Surface {
                    // Starts with an empty list and fills as the repository emits; collection
                    // pauses below STARTED.
                    val devices by deviceRepository.allDevices.collectAsStateWithLifecycle(emptyList())
                    Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.select_a_device), style = MaterialTheme.typography.titleLarge)
                        LazyColumn {
                            // LazyColumn keys must be unique, so each listed device needs a
                            // distinct MAC, which is also the value saved for the widget.
                            items(devices, key = { it.macAddress }) { device ->
                                Text(
                                    device.customName.ifBlank { device.originalName }.ifBlank { device.address },
                                    Modifier.fillMaxWidth().clickable { choose(appWidgetId, device) }.padding(vertical = 12.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private fun choose(appWidgetId: Int, device: Device) {
        // Saves before the coroutine, so the read triggered by refresh finds the MAC. The result
        // and finish wait until the redraw is done.
        WledWidget.setDevice(this, appWidgetId, device.macAddress)
        lifecycleScope.launch {
            // Converts the platform widget id into the GlanceId that refresh takes.
            val glanceId = GlanceAppWidgetManager(this@WledWidgetConfigureActivity).getGlanceIdBy(appWidgetId)
            WledWidget.refresh(this@WledWidgetConfigureActivity, glanceId)
            // Replaces the earlier CANCELED result, which tells the host to keep the widget.
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
            finish()
        }
    }
}
