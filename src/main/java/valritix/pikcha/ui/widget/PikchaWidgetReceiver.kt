package valritix.pikcha.ui.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import valritix.pikcha.appContainer
import kotlinx.coroutines.launch

/** Receptor del widget: el punto de entrada por el que el sistema lo (re)instancia. */
class PikchaWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = PikchaWidget()

    /**
     * Glance's own cleanup runs first. The bindings are removed on the app scope because this
     * callback returns before suspend work could finish.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val container = context.appContainer
        container.appScope.launch {
            container.widgetBindingRepository.unbind(appWidgetIds.toList())
        }
    }
}
