package valritix.pikcha.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import valritix.pikcha.domain.group.model.Member
import valritix.pikcha.ui.theme.PikchaTheme
import valritix.pikcha.ui.theme.textFont

/** Elige los colores de un avatar con el patrón:
 *  - el propio usuario (`isMe`) → contenedor **accent** + contenido **onAccent**
 *  - índice par → contenedor **primary** + contenido **onPrimary**
 *  - índice impar → contenedor **surfaceContainerHigh** + contenido **primary**
 *
 *  @param isMe si es el avatar del usuario actual.
 *  @param index posición del avatar en su lista (define la alternancia).
 *  @return los [AvatarColors] a usar. */
@Composable
fun avatarColors(isMe: Boolean, index: Int): AvatarColors {
    val colors = PikchaTheme.colors
    return when {
        // This is checked before parity, so the user's own avatar always gets accent. Its index
        // still counts, so the other avatars keep their positional alternation.
        isMe -> AvatarColors(container = colors.accent, content = colors.onAccent)
        index % 2 == 0 -> AvatarColors(container = colors.primary, content = colors.onPrimary)
        else -> AvatarColors(container = colors.surfaceContainerHigh, content = colors.primary)
    }
}

/** Inicial en mayúscula de un nombre, para mostrar en el avatar.
 *
 *  @param name nombre a inicializar.
 *  @return la primera letra en mayúscula, o `"?"` si el nombre está vacío o en blanco. */
fun initialOf(name: String): String =
    name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"

/** Avatar circular con la inicial del usuario sobre un contenedor de color.
 *
 *  Circular, con el color de contenedor y la inicial en el color de contenido,
 *  tipografía textfont en negrita, y opcionalmente un borde pensado para separar
 *  apilados (ver [AvatarStack]).
 *
 *  @param initial inicial a mostrar (ver [initialOf]).
 *  @param colors colores del contenedor y la inicial (ver [avatarColors]).
 *  @param size diámetro del avatar.
 *  @param borderColor color del borde (`null` = sin borde).
 *  @param borderWidth grosor del borde.
 *  @param modifier modificador opcional. */
@Composable
fun Avatar(
    initial: String,
    colors: AvatarColors,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    borderColor: Color? = null,
    borderWidth: Dp = 2.dp,
) {
    // Inicial: ~36% del diámetro, en negrita textfont.
    val textSize = with(LocalDensity.current) { (size * 0.36f).toSp() }
    // The border is added after the background, so it paints over the container's edge inside the
    // same diameter.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(colors.container)
            .then(if (borderColor != null) Modifier.border(borderWidth, borderColor, CircleShape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is converted from dp with the current density, so it ignores the system
        // font scale. At the default 40dp the letter stays at 14.4dp.
        Text(
            text = initial,
            color = colors.content,
            fontSize = textSize,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = textFont,
        )
    }
}

/** Fila de avatares apilados, uno sobre otro (cada uno solapado `overlap`
 *  con el anterior), para mostrar los miembros de un grupo.
 *
 *  Cada avatar usa el patrón de [avatarColors] y un borde de
 *  `surface` del fondo (para separarlos visualmente al apilarse).
 *
 *  @param members miembros a mostrar (ver [Member]).
 *  @param size diámetro de cada avatar.
 *  @param overlap solapamiento entre avatares: `9.dp` por defecto.
 *  @param borderColor color del borde de separación.
 *  @param modifier modificador opcional. */
@Composable
fun AvatarStack(
    members: List<Member>,
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
    overlap: Dp = 9.dp,
    borderColor: Color = PikchaTheme.colors.surface,
) {
    // padding-left = overlap: así el primer avatar (colocado con offset negativo
    // -overlap) pinta desde x=0 del Row y los siguientes se solapan hacia la derecha.
    Row(
        modifier = modifier.padding(start = overlap),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // An empty list still leaves the start padding, so the Row is overlap wide.
        members.forEachIndexed { i, member ->
            val colors = avatarColors(isMe = member.isMe, index = i)
            // With the Row's start padding, avatar i lands at i × (size − overlap). For the
            // defaults (28dp, 9dp) that is 0, 19 and 38dp, so each one covers the previous one by
            // 9dp and is drawn on top of it. Offset does not change layout size, so the Row still
            // measures overlap + n × size and leaves n × overlap of empty space after the last
            // avatar.
            Avatar(
                initial = initialOf(member.name),
                colors = colors,
                size = size,
                borderColor = borderColor,
                // Avatar i-ésimo: se desplaza hacia ATRÁS (i+1)×overlap (se apila sobre el anterior).
                modifier = Modifier.offset(x = -overlap * (i + 1)),
            )
        }
    }
}
