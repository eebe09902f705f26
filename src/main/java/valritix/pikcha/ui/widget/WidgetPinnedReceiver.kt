package valritix.pikcha.ui.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.updateAll
import valritix.pikcha.appContainer
import kotlinx.coroutines.launch

/**
 * Receives the launcher's confirmation that a pinned widget was added, and applies the
 * carried group's binding to the keyed appWidgetId.
 */
class WidgetPinnedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        val groupId = WidgetPinner.groupIdFrom(intent)
        // Without a usable widget id and a group there is nothing to bind, so the broadcast is
        // ignored.
        if (!isValidWidgetId(appWidgetId) || groupId == null) return
        // goAsync keeps the broadcast alive after onReceive returns; finish sits in finally so it
        // is released even when binding or the update throws.
        val pending = goAsync()
        val container = context.appContainer
        container.appScope.launch {
            try {
                container.widgetBindingRepository.bind(appWidgetId, groupId)
                // Regenerate all instances so the newly bound group is shown.
                PikchaWidget().updateAll(context)
            } finally {
                pending.finish()
            }
        }
    }
}
