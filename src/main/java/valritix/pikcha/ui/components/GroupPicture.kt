/*
 * Renders a group picture from a nullable URL, clipped to a shape. GroupPicture crossfades on the
 * URL itself. When the URL is null it shows a caption, and otherwise it hands the URL to
 * LoadedPicture, which loads it through Coil and keeps the last reported painter state to decide
 * what to draw behind the image. An overlay with a spinner fades in over whichever view is showing
 * while isUploading is true. PictureCaption gives all three captions the same small, spaced,
 * uppercase label style.
 */
package valritix.pikcha.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.crossfade

import valritix.pikcha.R
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

/**
 * Group picture that crossfades between URLs, shows a caption when there is no
 * picture, and dims itself with a spinner while an upload is in progress.
 */
@Composable
fun GroupPicture(
    url: String?,
    contentDescription: String,
    modifier: Modifier = Modifier,
    shape: Shape = PikchaShapes.l,
    isUploading: Boolean = false,
) {
    val colors = PikchaTheme.colors

    // Clipping here, before the background, also clips the crossfading content and the upload
    // overlay, so all of them follow the given shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(colors.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on the URL, so a change from one URL to another, or to or from null, fades over
        // 350 ms. During that fade both the old and new branch are composed at once, each with its
        // own LoadedPicture.
        Crossfade(
            targetState = url,
            animationSpec = tween(durationMillis = 350),
            label = "picture",
        ) { shownUrl ->
            if (shownUrl == null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    PictureCaption(
                        text = stringResource(R.string.no_picture_yet),
                        color = colors.onSurfaceMuted,
                    )
                }
            } else {
                LoadedPicture(
                    url = shownUrl,
                    contentDescription = contentDescription,
                )
            }
        }

        // Declared after the Crossfade, so it is drawn on top of the picture inside the Box.
        AnimatedVisibility(
            visible = isUploading,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.overlay),
                verticalArrangement = Arrangement.spacedBy(
                    10.dp,
                    Alignment.CenterVertically,
                ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spinner(color = Color.White, size = 28.dp)
                PictureCaption(
                    text = stringResource(R.string.picker_sending),
                    color = Color.White,
                )
            }
        }
    }
}

@Composable
private fun LoadedPicture(
    url: String,
    contentDescription: String,
) {
    val colors = PikchaTheme.colors
    // Keyed on the URL, so a new URL starts again from Empty and shows the shimmer instead of the
    // previous picture's success or error state.
    var state by remember(url) { mutableStateOf<AsyncImagePainter.State>(AsyncImagePainter.State.Empty) }
    val context = LocalContext.current
    // Rebuilt only when the URL changes, so recompositions reuse the same request rather than
    // creating a new one each time.
    val request = remember(url) {
        ImageRequest.Builder(context)
            .data(url)
            .crossfade(true)
            .build()
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // This placeholder sits under the AsyncImage, which is declared later in the Box. Success
        // draws nothing here because the image itself covers the area.
        when (state) {
            is AsyncImagePainter.State.Loading,
            AsyncImagePainter.State.Empty -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .shimmer(
                            base = colors.surfaceContainerHigh,
                            highlight = colors.surface.copy(alpha = 0.6f),
                        ),
                )
            }
            is AsyncImagePainter.State.Error -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        PikchaIcons.image,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = colors.onSurfaceMuted,
                    )
                    PictureCaption(
                        text = stringResource(R.string.picture_failed),
                        color = colors.onSurfaceMuted,
                    )
                }
            }
            is AsyncImagePainter.State.Success -> Unit
        }

        // Each state Coil reports is written back into state, which recomposes the placeholder
        // above. ContentScale.Crop scales the image to fill the box and trims whichever dimension
        // overflows.
        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            onState = { state = it },
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun PictureCaption(
    text: String,
    color: Color,
) {
    // Kotlin's uppercase() is locale-independent, so the text is capitalized the same way whatever
    // the device language.
    Text(
        text = text.uppercase(),
        color = color,
        style = PikchaTheme.type.label.copy(
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
        ),
    )
}
