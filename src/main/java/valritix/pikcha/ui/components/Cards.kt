/*
 * Provides drawing and layout helpers for cards: a modifier that strokes a dashed rounded outline
 * over whatever it wraps, an animated pulsing dot, and a row-based status card. The dot and card
 * take their default colors, shapes and text styles from PikchaTheme. The pieces share no state,
 * and each PulseDot runs its own infinite transition.
 */
package valritix.pikcha.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

/** Dashed rounded border drawn over the content, inset by half the stroke width. */
fun Modifier.dashedBorder(color: Color, radius: Dp, width: Dp = 2.dp): Modifier = drawWithContent {
    // Drawing the content first puts the dashed stroke on top of it, so a filled background
    // underneath cannot hide the border.
    drawContent()
    // A stroke is centered on its path, so offsetting by w/2 and shrinking by w keeps it inside
    // the bounds; at 2.dp and density 2, w is 4px, the rect is inset 2px per side, and dashes are
    // 12px on and 12px off.
    val w = width.toPx()
    drawRoundRect(
        color = color,
        topLeft = Offset(w / 2, w / 2),
        size = Size(size.width - w, size.height - w),
        cornerRadius = CornerRadius(radius.toPx()),
        style = Stroke(
            width = w,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(w * 3, w * 3), 0f),
        ),
    )
}

/** Round dot with a halo that repeatedly expands and fades out. */
@Composable
fun PulseDot(
    modifier: Modifier = Modifier,
    size: Dp = 10.dp,
    color: Color = PikchaTheme.colors.accent,
) {
    val transition = rememberInfiniteTransition(label = "pulse")
    // prog runs from 0 to 1 over 1600 ms and then jumps back to 0 (Restart), so the halo snaps
    // back rather than shrinking.
    val prog by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600),
            repeatMode = RepeatMode.Restart,
        ),
        label = "pulseProgress",
    )
    // drawBehind sits before background in the chain, so the halo is painted beneath the solid
    // circle.
    Box(
        modifier = modifier
            .size(size)
            .drawBehind {
                // At prog 0.5 the halo adds 6.dp to the radius with alpha 0.4; at prog 1 it adds
                // 12.dp and is fully transparent, reaching beyond the size given to the Box.
                val halo = (12.dp.toPx()) * prog
                // this.size is the draw area, not the size parameter, which it shadows here.
                drawCircle(
                    color = color.copy(alpha = (1f - prog) * 0.8f),
                    radius = this.size.minDimension / 2f + halo,
                )
            }
            .background(color, CircleShape),
    )
}

/**
 * Full-width card: an optional leading slot followed by a title and body text
 * stacked in a column that takes the remaining width.
 */
@Composable
fun StatusCard(
    title: String,
    text: String,
    modifier: Modifier = Modifier,
    containerColor: Color = PikchaTheme.colors.surfaceContainerHigh,
    contentColor: Color = PikchaTheme.colors.primary,
    textColor: Color = PikchaTheme.colors.onSurfaceMuted,
    leading: @Composable () -> Unit = {},
) {
    // fillMaxWidth comes before background and padding, so the color spans the full width and the
    // padding lies inside it.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = modifier
            .fillMaxWidth()
            .background(containerColor, PikchaShapes.l)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // The default empty lambda emits nothing, so no spacedBy gap is added before the column.
        leading()
        // weight(1f) gives the column only the width left after leading, so long text wraps
        // instead of pushing past the edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = contentColor, style = PikchaTheme.type.body.copy(fontWeight = FontWeight.Bold))
            // The body text uses a smaller size and line height than the title, both derived from
            // the theme's body style.
            Text(
                text,
                color = textColor,
                style = PikchaTheme.type.body.copy(fontSize = 12.5.sp, lineHeight = 17.sp),
            )
        }
    }
}
