/*
 * Once started, watches groups, widget bindings and widget styles together and redraws all widget
 * instances after changes settle.
 */
package valritix.pikcha.ui.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import valritix.pikcha.AppContainer
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

object PikchaWidgetUpdater {

    fun start(context: Context, container: AppContainer) {
        val appContext = context.applicationContext
        container.appScope.launch {
            // drop(1) skips the values present when collection begins, and debounce(300) waits 300
            // ms of quiet so a burst of edits causes one redraw.
            combine(
                container.groupRepository.groups,
                container.widgetBindingRepository.bindings,
                container.widgetStyleRepository.styles,
            ) { groups, bindings, styles -> Triple(groups, bindings, styles) }
                .drop(1) // skip the initial combined emission
                .debounce(300)
                .collect { PikchaWidget().updateAll(appContext) }
        }
    }
}
