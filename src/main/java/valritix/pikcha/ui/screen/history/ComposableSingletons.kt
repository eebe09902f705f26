package valritix.pikcha.ui.screen.history

import androidx.compose.runtime.Composable

/**
 * Preview content for [HistoryScreen].
 */
object ComposableSingletons {

    /**
     * Renders a loaded state with previewGroup and a no-op event handler; pictures stay empty.
     */
    val lambda: @Composable () -> Unit =
        {
            HistoryScreen(
                state = HistoryState(
                    isLoading = false,
                    group = previewGroup,
                ),
                onEvent = {},
            )
        }
}
