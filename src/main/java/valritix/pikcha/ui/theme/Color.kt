package valritix.pikcha.ui.theme

import androidx.compose.ui.graphics.Color

// Light palette.
internal val LightPikchaColors = PikchaColors(
    primary = Color(0xFF3A2A20),
    onPrimary = Color(0xFFF8F0E3),
    accent = Color(0xFFFFB57A),
    onAccent = Color(0xFF7A330C),
    background = Color(0xFFF1E6D3),
    surface = Color(0xFFF8F0E3),
    surfaceContainer = Color(0xFFF4EADA),
    surfaceContainerHigh = Color(0xFFE6D7BF),
    outline = Color(0xFFC9B79C),
    onSurfaceMuted = Color(0xFF73634A),
    error = Color(0xFFB3261E),
    scrim = Color(0x663A2A20),
)

// Dark palette.
internal val DarkPikchaColors = PikchaColors(
    primary = Color(0xFFF3EFE6),
    onPrimary = Color(0xFF15130F),
    accent = Color(0xFFFF6A3D),
    onAccent = Color(0xFF3D1102),
    background = Color(0xFF15130F),
    surface = Color(0xFF1F1C17),
    surfaceContainer = Color(0xFF2A2620),
    surfaceContainerHigh = Color(0xFF3A352C),
    outline = Color(0xFF4A443A),
    onSurfaceMuted = Color(0xFF9C8A6B),
    error = Color(0xFFFF8A78),
    scrim = Color(0xA6000000),
)
