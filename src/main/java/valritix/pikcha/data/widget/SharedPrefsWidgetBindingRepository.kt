/*
 * Stores widget bindings as one preference entry per widget, keyed by the id's decimal string with
 * the group id as the value. After each bind or unbind, the whole file is read again into a map
 * and placed in the StateFlow.
 */
package valritix.pikcha.data.widget

import android.content.Context
import androidx.core.content.edit
import valritix.pikcha.domain.widget.WidgetBindingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Привязки виджетов (appWidgetId → groupId) храним в SharedPreferences.
 */
class SharedPrefsWidgetBindingRepository(context: Context) : WidgetBindingRepository {

    private val prefs = context.getSharedPreferences("widget_bindings", Context.MODE_PRIVATE)

    private val state = MutableStateFlow(read())
    override val bindings: StateFlow<Map<Int, String>> = state.asStateFlow()

    /**
     * Binding an id that already exists overwrites its previous group.
     */
    override suspend fun bind(appWidgetId: Int, groupId: String) {
        prefs.edit { putString(appWidgetId.toString(), groupId) }
        state.value = read()
    }

    override suspend fun unbind(appWidgetIds: List<Int>) {
        // All removals go into one edit, and ids with no entry are ignored.
        prefs.edit { appWidgetIds.forEach { remove(it.toString()) } }
        state.value = read()
    }

    /**
     * Example: {"7"="abc", "x"="y", "8"=5} gives {7="abc"}, because a non-numeric key or a
     * non-string value is skipped.
     */
    private fun read(): Map<Int, String> =
        prefs.all.mapNotNull { (key, value) ->
            val id = key.toIntOrNull() ?: return@mapNotNull null
            (value as? String)?.let { id to it }
        }.toMap()
}
