/*
 * Asks the launcher to pin a new widget, putting the chosen group id into the success callback
 * that WidgetPinnedReceiver reads back through groupIdFrom.
 */
package valritix.pikcha.ui.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

object WidgetPinner {

    private const val EXTRA_GROUP_ID = "groupId"

    /**
     * Asks the launcher to add a pinned widget for [groupId]. Returns false when pinning
     * isn't supported.
     */
    fun requestPin(context: Context, groupId: String): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        // Unsupported launchers return false without sending anything.
        if (!manager.isRequestPinAppWidgetSupported) return false

        val callback = Intent(context, WidgetPinnedReceiver::class.java)
            .putExtra(EXTRA_GROUP_ID, groupId)
        // The group id's hash is the request code, so FLAG_UPDATE_CURRENT refreshes a same-group
        // callback's extras; FLAG_MUTABLE lets the launcher add the new widget id.
        val successCallback = PendingIntent.getBroadcast(
            context,
            groupId.hashCode(),
            callback,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        return manager.requestPinAppWidget(
            ComponentName(context, PikchaWidgetReceiver::class.java),
            null,
            successCallback
        )
    }

    internal fun groupIdFrom(intent: Intent): String? = intent.getStringExtra(EXTRA_GROUP_ID)
}
