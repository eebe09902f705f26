/*
 * Shows progress in three ways: a small round spinner, a full-screen loading view built on it, and
 * a modifier that paints a sheen sweeping across an element. The spinner's stroke grows with its
 * size. The loading screen centres a 32.dp spinner on the theme background and gives screen
 * readers a loading label. The shimmer modifier drives a looping value from an infinite transition
 * and uses it to place a gradient behind the content on each frame.
 */
package valritix.pikcha.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import valritix.pikcha.R
import valritix.pikcha.ui.theme.PikchaTheme

@Composable
fun Spinner(
    modifier: Modifier = Modifier,
    color: Color = PikchaTheme.colors.primary,
    size: Dp = 20.dp,
) {
    // For example, the default 20.dp gives a stroke of about 2.2.dp, and 32.dp gives about 3.6.dp.
    CircularProgressIndicator(
        modifier = modifier.size(size = size),
        color = color,
        strokeWidth = size / 9, // Stroke scales with size
        trackColor = Color.Transparent, // Only show the spinning indicator
        strokeCap = StrokeCap.Round,
    )
}

@Composable
fun LoadingScreen(modifier: Modifier = Modifier) {
    // The string is read here because stringResource is composable and cannot be called inside the
    // semantics block.
    val loading = stringResource(R.string.loading)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color = PikchaTheme.colors.background)
            .semantics {
                contentDescription = loading
            }, // Announces "Loading" to screen readers
        contentAlignment = Alignment.Center,
    ) {
        // The spinner keeps its default theme primary colour.
        Spinner(size = 32.dp)
    }
}

/**
 * A custom loader that draws a moving sheen behind the content.
 */
fun Modifier.shimmer(base: Color, highlight: Color) = composed {
    // Because the modifier is composed, each element that uses it remembers its own transition.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // The value runs linearly from -1 to 2 over 1300 ms, then jumps back to -1.
    val translateAnim = transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f, // Starts off-screen and travels off the other side
        animationSpec = infiniteRepeatable(
            animation = tween(1300, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerProgress",
    )

    // The base rectangle and the sheen are painted under the element's own content.
    this.drawBehind {
        val width = size.width
        // The gradient is one width wide and centred on xOffset. At -1 it spans -1.5w to -0.5w,
        // and at 2 it spans 1.5w to 2.5w, so it starts and ends fully outside.
        val xOffset = width * translateAnim.value

        // Base color
        drawRect(color = base)

        // Sliding sheen
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    highlight,
                    Color.Transparent,
                ),
                start = Offset(xOffset - width / 2, 0f),
                end = Offset(xOffset + width / 2, size.height),
            ),
        )
    }
}

@Preview
@Composable
private fun LoadingScreenPreview() {
    PikchaTheme {
        Surface {
            LoadingScreen()
        }
    }
}
