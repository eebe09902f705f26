package valritix.pikcha.ui.screen.widget

import androidx.compose.runtime.Composable
import valritix.pikcha.domain.widget.WidgetStyle

/** Preview content for [WidgetScreen]. */
internal object ComposableSingletonsWidgetScreen {
    /** A loaded group that isn't on a widget yet. */
    val loadedPreview: @Composable () -> Unit = {
        WidgetScreen(
            state = WidgetState(isLoading = false, group = previewGroup),
            onEvent = {},
        )
    }

    /** A loaded group already on a widget, with its appearance settings. */
    val onWidgetPreview: @Composable () -> Unit = {
        WidgetScreen(
            state = WidgetState(false, previewGroup, true, WidgetStyle(false, null, 8)),
            onEvent = {},
        )
    }
}
