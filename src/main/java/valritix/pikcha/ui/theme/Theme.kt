/*
 * Builds the app theme by choosing the light or dark app palette from one flag and mapping it onto
 * Material color roles. It provides that palette and the app typography through composition locals
 * around MaterialTheme, so content can read either Material roles or the app's own tokens.
 */
package valritix.pikcha.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The light palette is the fallback, so a read outside PikchaTheme gets light colors instead of
 * failing.
 */
internal val LocalPikchaColors = staticCompositionLocalOf { LightPikchaColors }
internal val LocalPikchaTypography = staticCompositionLocalOf { PikchaTypography() }

/** Material's type scale; with system font families its defaults already draw in the app's fonts. */
internal val materialTypography = Typography()

@Composable
fun PikchaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val pikchaColors = if (darkTheme) DarkPikchaColors else LightPikchaColors
    // Both choices use the same flag, so any Material role not overridden below keeps the default
    // for the matching mode.
    val baseColorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()
    // Map the app palette onto the Material color roles
    val colorScheme = baseColorScheme.copy(
        primary = pikchaColors.accent,
        onPrimary = pikchaColors.onAccent,
        secondary = pikchaColors.primary,
        onSecondary = pikchaColors.onPrimary,
        background = pikchaColors.background,
        onBackground = pikchaColors.primary,
        surface = pikchaColors.surface,
        onSurface = pikchaColors.primary,
        onSurfaceVariant = pikchaColors.onSurfaceMuted,
        error = pikchaColors.error,
        outline = pikchaColors.outline,
        scrim = pikchaColors.scrim,
        surfaceContainer = pikchaColors.surfaceContainer,
        surfaceContainerHigh = pikchaColors.surfaceContainerHigh,
    )

    CompositionLocalProvider(
        LocalPikchaColors provides pikchaColors,
        LocalPikchaTypography provides PikchaTypography(),
    ) {
        // MaterialTheme sits inside the provider, so its content sees both the Material scheme and
        // the app locals.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = materialTypography,
            content = content,
        )
    }
}
