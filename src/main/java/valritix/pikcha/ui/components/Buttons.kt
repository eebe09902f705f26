package valritix.pikcha.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

/**
 * Press feedback for tappable surfaces: an animated scale-down while pressed plus a ripple.
 *
 * @param pressedScale scale the element shrinks to while pressed.
 * @param shape clip applied before the click so the ripple stays inside rounded corners.
 */
@Composable
fun Modifier.pressable(
    onClick: () -> Unit,
    enabled: Boolean = true,
    pressedScale: Float = 0.97f,
    shape: Shape? = null,
    role: Role = Role.Button,
): Modifier {
    // Remembered so the pressed state survives recomposition. The same source feeds both the scale
    // animation and `clickable`, so one press drives the shrink and the ripple together.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // `DampingRatioMediumBouncy` is under-damped, so on release the scale briefly overshoots past
    // 1f before settling.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "pressScale",
    )
    // This layer comes first in the chain, so everything added after it scales with the press.
    // That includes the clip, the ripple and any background the caller adds later.
    val base = graphicsLayer { scaleX = scale; scaleY = scale }
    // The clip sits before `clickable` so the ripple is bounded by the shape. It also clips any
    // background chained after this modifier.
    val clipped = if (shape != null) base.then(Modifier.clip(shape)) else base
    return clipped.clickable(
        interactionSource = interactionSource,
        indication = ripple(),
        enabled = enabled,
        role = role,
        onClick = onClick,
    )
}

/** Pill button with optional icon, border and loading spinner. Pass [Color.Transparent] + [contentColor] for quiet/ghost rows. */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    containerColor: Color = PikchaTheme.colors.accent,
    contentColor: Color = PikchaTheme.colors.onAccent,
    height: Dp = 56.dp,
    shape: Shape = PikchaShapes.pill,
    enabled: Boolean = true,
    border: BorderStroke? = null,
    textStyle: TextStyle = PikchaTheme.type.button,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp, vertical = 0.dp),
    isLoading: Boolean = false,
) {
    // Faded to 0.4 alpha when disabled (but not while loading); clicks are off while loading.
    val chromeModifier = modifier
        .height(height)
        .alpha(if (!enabled && !isLoading) 0.4f else 1f)
        .pressable(onClick = onClick, enabled = enabled && !isLoading, shape = shape)
        .background(color = containerColor)
        .then(if (border != null) Modifier.border(border, shape) else Modifier)
    // Padding is applied after `pressable` and the background, so the tap target and fill cover
    // the padded area, not just the content.
    Row(
        modifier = chromeModifier.padding(contentPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner uses the same 18dp as the icon, so toggling `isLoading` does not change the
        // row width when an icon is present.
        if (isLoading) {
            // While loading: show a spinner in place of the icon and keep the label visible.
            Spinner(color = contentColor, size = 18.dp)
        } else if (icon != null) {
            // Passed a null content description, so the visible label carries the button's
            // meaning.
            Icon(icon, null, Modifier.size(18.dp), tint = contentColor)
        }
        // An empty label is skipped entirely, so `spacedBy` leaves no 8dp gap after the icon or
        // spinner.
        if (text.isNotEmpty()) Text(text, color = contentColor, maxLines = 1, style = textStyle)
    }
}

/**
 * Full-width [PillButton] with the default colors. [enabled]=false fades to the standard 0.4 alpha;
 * [isLoading]=true shows a spinner in place of the icon.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    isLoading: Boolean = false,
) {
    // The caller's modifiers run before `fillMaxWidth`, so caller padding insets the full-width
    // button.
    PillButton(
        text = text,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        icon = icon,
        enabled = enabled,
        isLoading = isLoading,
    )
}

/** Quiet/ghost full-width pill with a transparent container. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = PikchaTheme.colors.primary,
    isLoading: Boolean = false,
) {
    // No `enabled` is passed, so this button is only non-clickable while loading. Its height is
    // 46dp instead of the 56dp default.
    PillButton(
        text = text,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        containerColor = Color.Transparent,
        contentColor = color,
        height = 46.dp,
        textStyle = PikchaTheme.type.button.copy(fontSize = 14.sp),
        isLoading = isLoading,
    )
}

/**
 * Shapes for the two halves of a split button: fully rounded on the outer side,
 * 8dp corners on the inner side.
 */
fun splitStartShape(height: Dp): RoundedCornerShape = RoundedCornerShape(
    topStart = height / 2, topEnd = 8.dp, bottomEnd = 8.dp, bottomStart = height / 2,
)

/**
 * This mirrors `splitStartShape`. Half the height gives a semicircular outer end; for example,
 * 46dp gives a 23dp radius.
 */
fun splitEndShape(height: Dp): RoundedCornerShape = RoundedCornerShape(
    topStart = 8.dp, topEnd = height / 2, bottomEnd = height / 2, bottomStart = 8.dp,
)

/** Circular icon button; shows a spinner instead of the icon while loading. */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 46.dp,
    iconSize: Dp = 22.dp,
    containerColor: Color = PikchaTheme.colors.surfaceContainerHigh,
    contentColor: Color = PikchaTheme.colors.primary,
    isLoading: Boolean = false,
    enabled: Boolean = true,
) {
    // Faded to 0.4 alpha when disabled (but not while loading); the ripple is clipped to the circle.
    val baseModifier = modifier
        .size(size)
        .alpha(if (!enabled && !isLoading) 0.4f else 1f)
    // `pressable` comes before `background`, so the fill is clipped to the circle and shrinks to
    // 0.94 while pressed.
    val fillModifier = baseModifier
        .pressable(onClick, enabled = enabled && !isLoading, pressedScale = 0.94f, shape = CircleShape, role = Role.Button)
        .background(color = containerColor)
    Box(
        modifier = fillModifier,
        contentAlignment = Alignment.Center,
    ) {
        // `iconSize` is reused for the spinner, and the Box is fixed at `size`, so loading never
        // changes the footprint.
        if (isLoading) {
            // While loading: spinner replaces the icon, keeping the circle's footprint stable.
            Spinner(color = contentColor, size = iconSize)
        } else {
            Icon(icon, contentDescription, Modifier.size(iconSize), tint = contentColor)
        }
    }
}
