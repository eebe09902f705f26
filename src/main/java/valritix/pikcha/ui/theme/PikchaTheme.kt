package valritix.pikcha.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Shortcuts to the current theme values provided by the composition locals. */
object PikchaTheme {
    /**
     * Both getters resolve to the nearest provided value, so they only work inside composition.
     */
    val colors: PikchaColors
        @Composable
        @ReadOnlyComposable
        get() = LocalPikchaColors.current
    val type: PikchaTypography
        @Composable
        @ReadOnlyComposable
        get() = LocalPikchaTypography.current
}
