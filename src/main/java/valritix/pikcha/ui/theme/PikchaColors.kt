package valritix.pikcha.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Pikcha's token palette. Names follow the app's own roles, not Material's
 * tonal roles.
 */
data class PikchaColors(
    val primary: Color,
    val onPrimary: Color,
    val accent: Color,
    val onAccent: Color,
    val background: Color,
    val surface: Color,
    val surfaceContainer: Color,
    val surfaceContainerHigh: Color,
    val outline: Color,
    val onSurfaceMuted: Color,
    val error: Color,
    val scrim: Color,
    // Translucent wash, shared by the light and dark palettes.
    val overlay: Color = Color(0x9E1F1006),
)
