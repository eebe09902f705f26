package valritix.pikcha.ui.screen.picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Each entry renders PickerScreen with a fixed state and a handler that ignores every event.
 */
object `ComposableSingletons$PickerScreenKt` {
    internal var `lambda$2043516017`: @Composable () -> Unit = @androidx.compose.runtime.internal.ComposableTarget(applier = "androidx.compose.ui.UiComposable") @androidx.compose.runtime.internal.ComposableInferredTarget(scheme = "[androidx.compose.ui.UiComposable]") {
        val state = PickerState(false, group = previewGroup)
        // remember keeps one no-op handler across recompositions, so onEvent stays the same
        // instance.
        val onEvent = remember<(PickerEvent) -> Unit> { {} }
        PickerScreen(state = state, onEvent = onEvent)
    }

    internal var `lambda$-1910636047`: @Composable () -> Unit = @androidx.compose.runtime.internal.ComposableTarget(applier = "androidx.compose.ui.UiComposable") @androidx.compose.runtime.internal.ComposableInferredTarget(scheme = "[androidx.compose.ui.UiComposable]") {
        // Same as the first entry, with imageUri set.
        val state = PickerState(false, group = previewGroup, imageUri = "content://preview")
        val onEvent = remember<(PickerEvent) -> Unit> { {} }
        PickerScreen(state = state, onEvent = onEvent)
    }

    internal var `lambda$1379227524`: @Composable () -> Unit = @androidx.compose.runtime.internal.ComposableTarget(applier = "androidx.compose.ui.UiComposable") @androidx.compose.runtime.internal.ComposableInferredTarget(scheme = "[androidx.compose.ui.UiComposable]") {
        // Adds isSending = true on top of the state with an image.
        val state = PickerState(false, isSending = true, group = previewGroup, imageUri = "content://preview")
        val onEvent = remember<(PickerEvent) -> Unit> { {} }
        PickerScreen(state = state, onEvent = onEvent)
    }
}
