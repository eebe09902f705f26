package valritix.pikcha.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import valritix.pikcha.R

/**
 * Уведомления о новых картинках в группах: канал и разовый запрос разрешения.
 */
object PikchaNotifications {

    /**
     * Notifications must be posted to this same ID to land in the channel created below.
     */
    const val CHANNEL_ID = "pictures"

    /** Флаг: разрешение на уведомления уже запрашивали. */
    private const val KEY_ASKED = "permission_asked"

    /** Создаёт канал уведомлений о картинках. */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_pictures),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notification_channel_pictures_description)
        }
        // Creating a channel whose ID already exists does not add a second channel, so this can
        // run on every start.
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    /** Спрашивать ли разрешение прямо сейчас: только впервые и только если ещё не дано. */
    fun shouldAskPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so older devices never
        // prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val allowed = ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // Asks once at most. After markPermissionAsked, a denied permission is never requested
        // again.
        return !allowed && !prefs(context).getBoolean(KEY_ASKED, false)
    }

    fun markPermissionAsked(context: Context) =
        prefs(context).edit { putBoolean(KEY_ASKED, true) }

    private fun prefs(context: Context) =
        context.getSharedPreferences("notifications", Context.MODE_PRIVATE)
}
