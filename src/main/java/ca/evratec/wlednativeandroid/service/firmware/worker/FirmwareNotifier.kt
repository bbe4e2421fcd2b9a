package ca.evratec.wlednativeandroid.service.firmware.worker

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ca.evratec.wlednativeandroid.R

/**
 * Posts (and clears) the "a firmware update is available" notification. Uses its own channel
 * with a default importance.
 */
object FirmwareNotifier {

    private const val CHANNEL_ID = "ravewear_firmware_updates"
    /**
     * One fixed ID, so each post replaces the previous update notice instead of stacking, and
     * cancel clears it by the same ID.
     */
    private const val NOTIFICATION_ID = 4711

    /**
     * Create the notification channel (no-op on pre-O). Safe to call repeatedly. Must happen
     * before the first [postUpdateAvailable], since notifications can't target a channel that
     * doesn't exist yet.
     */
    fun ensureChannel(context: Context) {
        // Channels exist only from Android O. Creating one with an existing ID updates its name
        // and description rather than adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.rw_firmware_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.rw_firmware_channel_desc)
            }
            NotificationManagerCompat.from(context).createNotificationChannel(channel)
        }
    }

    /**
     * Post the "firmware update available" notification for [version]. Silently no-ops if
     * notifications aren't permitted. Without a launchable activity the notification is posted
     * without a tap action.
     */
    fun postUpdateAvailable(context: Context, version: String) {
        if (!canPostNotifications(context)) return
        ensureChannel(context)

        val launchIntent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pending: PendingIntent? = launchIntent?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across posts.
            // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle(context.getString(R.string.rw_firmware_notif_title))
            .setContentText(context.getString(R.string.rw_firmware_notif_text, version))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        if (pending != null) builder.setContentIntent(pending)

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
    }

    /** Retract the update notification, e.g. right after a firmware is flashed. */
    fun cancelUpdateNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    private fun canPostNotifications(context: Context): Boolean {
        // Below Android 13 notifications need no runtime permission, so posting is always allowed
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }
}
