package valritix.pikcha.ui.components

import androidx.compose.ui.graphics.Color

/** Colores resueltos de un avatar (contenedor + contenido). */
data class AvatarColors(val container: Color, val content: Color)
