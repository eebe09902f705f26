/*
 * Keeps one widget style per group id in a private preferences file and mirrors them in an
 * in-memory StateFlow. The map is loaded once at construction, and save writes the fields before
 * replacing that group's entry in the flow, so collectors see changes without rereading storage.
 */
package valritix.pikcha.data.widget

import android.content.Context
import androidx.core.content.edit

import valritix.pikcha.domain.widget.WidgetStyle
import valritix.pikcha.domain.widget.WidgetStyleRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Persists one [WidgetStyle] per group in shared preferences, each field stored
 * under the group id followed by a field suffix.
 */
class SharedPrefsWidgetStyleRepository(context: Context) : WidgetStyleRepository {

    private val prefs = context.getSharedPreferences("widget_styles", Context.MODE_PRIVATE)
    /**
     * Declared after prefs because read() uses it during construction; later outside edits to the
     * file are not picked up.
     */
    private val state = MutableStateFlow(read())

    override val styles: StateFlow<Map<String, WidgetStyle>> = state.asStateFlow()

    /**
     * Unsaved groups yield a default WidgetStyle(), and equal repeats are dropped, so saving
     * another group doesn't re-emit here.
     */
    override fun style(groupId: String): Flow<WidgetStyle> =
        styles.map { it[groupId] ?: WidgetStyle() }.distinctUntilChanged()

    override suspend fun save(groupId: String, style: WidgetStyle) {
        prefs.edit {
            putBoolean("$groupId$KEY_CAPTION", style.showCaption)
            // A stored Int can't be null, so this flag records whether a frame exists; when false,
            // any old frame entry stays but read ignores it.
            putBoolean("$groupId$KEY_HAS_FRAME", style.frameColor != null)
            style.frameColor?.let { putInt("$groupId$KEY_FRAME", it) }
            putInt("$groupId$KEY_RADIUS", style.cornerRadiusDp)
        }
        // edit applies asynchronously, so the flow updates before the write reaches disk.
        state.value = state.value + (groupId to style)
    }

    // Every stored group has a radius entry, so its keys identify the groups.
    private fun read(): Map<String, WidgetStyle> =
        prefs.all.keys
            .filter { it.endsWith(KEY_RADIUS) }
            .map { it.removeSuffix(KEY_RADIUS) }
            .associateWith { groupId ->
                WidgetStyle(
                    showCaption = prefs.getBoolean("$groupId$KEY_CAPTION", true),
                    frameColor = if (prefs.getBoolean("$groupId$KEY_HAS_FRAME", true)) {
                        // Used only when the key is absent.
                        prefs.getInt("$groupId$KEY_FRAME", WidgetStyle.DEFAULT_FRAME_COLOR)
                    } else null,
                    cornerRadiusDp = prefs.getInt("$groupId$KEY_RADIUS", WidgetStyle.DEFAULT_CORNER_RADIUS)
                )
            }

    private companion object {
        const val KEY_CAPTION = ".caption"
        const val KEY_HAS_FRAME = ".hasFrame"
        const val KEY_FRAME = ".frame"
        /**
         * Group "home" stores "home.radius", which read strips back to "home".
         */
        const val KEY_RADIUS = ".radius"
    }
}
