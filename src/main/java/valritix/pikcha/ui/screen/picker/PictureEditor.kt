/*
 * Shows an image inside a frame sized from the image's aspect and the viewport, transforms it by
 * the current PictureEdit, and draws a crop overlay that turns touches into PickerEvents. Data
 * flows one way: load results and gestures go out through eventHandler, and the new aspect and
 * edit come back in as parameters. The only state held here is the failed flag. Edit values are in
 * image units, where the frame is 1 unit tall, its origin is the viewport centre, and `scale`
 * converts units to pixels.
 */
package valritix.pikcha.ui.screen.picker

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.PictureEdit
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.Spinner
import valritix.pikcha.ui.theme.PikchaTheme
import kotlin.math.abs
import kotlin.math.min

/** Target size the image is decoded at. */
private const val EDITOR_IMAGE_SIZE = 2048

/** How far from an edge or corner a touch still grabs its handle. */
private val HANDLE_REACH = 24.dp

/**
 * The picture editor: the image at [url] shown with a crop rect the user can
 * pan, pinch, rotate and drag by any edge or corner. Changes are reported
 * through [eventHandler].
 */
@Composable
fun PictureEditor(
    url: String,
    /** The image's width/height, or null until it has loaded. */
    aspect: Float?,
    edit: PictureEdit?,
    contentDescription: String?,
    eventHandler: (PickerEvent) -> Unit,
    modifier: Modifier = Modifier,
    /** True while uploading - locks editing. */
    isUploading: Boolean = false,
) {
    // The remembered request is rebuilt only when the url changes, so recompositions during a
    // gesture do not start a new load.
    val context = LocalContext.current
    val density = LocalDensity.current
    val request = remember(url) {
        ImageRequest.Builder(context).data(url).size(EDITOR_IMAGE_SIZE).build()
    }
    // Keyed on url, so a new picture clears an earlier load error.
    var failed by remember(url) { mutableStateOf(false) }

    BoxWithConstraints(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        val reachPx = with(density) { HANDLE_REACH.toPx() }
        // The viewport is the full space offered to this box, in pixels, and both the frame fit
        // and the reported bounds are derived from it.
        val viewport = Size(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
        // Pixels per image unit: the frame is drawn at aspect x `scale` by
        // `scale`, fitted inside the viewport minus the handle reach.
        val scale = aspect?.let {
            ((viewport.width - 2f * reachPx) / it)
                .coerceAtMost(viewport.height - 2f * reachPx)
                .coerceAtLeast(1f)
        }

        // Report the half extents of the viewport in image units.
        if (scale != null) {
            // Reruns whenever scale or viewport changes. For a 1080x1920 viewport at scale 640 with
            // a 60px reach, this reports (540 - 60) / 640 = 0.75 and (960 - 60) / 640 = 1.40625.
            LaunchedEffect(scale, viewport) {
                // The half extents leave out the handle reach on each side, so the values describe
                // the space the crop can use without its grips leaving the viewport.
                eventHandler(
                    PickerEvent.OnEditorBounds(
                        (viewport.width / 2f - reachPx) / scale,
                        (viewport.height / 2f - reachPx) / scale,
                    ),
                )
            }
        }

        // The frame is sized and transformed only once aspect, scale and edit are all known.
        // Before that, the fallback below keeps the image loading so that its aspect can arrive
        // through OnImageLoaded.
        val frameModifier = if (aspect != null && scale != null && edit != null) {
            Modifier
                .size(
                    width = with(density) { (aspect * scale).toDp() },
                    height = with(density) { scale.toDp() },
                )
                .graphicsLayer {
                    // graphicsLayer scales and rotates around the layer's centre by default, which
                    // is the viewport centre, and translation is in pixels. For example, offsetX
                    // 0.25 at scale 640 shifts the image 160px right.
                    scaleX = edit.zoom
                    scaleY = edit.zoom
                    rotationZ = edit.rotation
                    translationX = edit.offsetX * scale
                    translationY = edit.offsetY * scale
                }
        } else {
            // Not ready yet: load the image in an invisible 1dp frame so its
            // aspect can be measured.
            Modifier
                .size(1.dp)
                .graphicsLayer { alpha = 0f }
        }
        // FillBounds stretches the image to the frame, which has the image's own aspect, so the
        // picture is not distorted.
        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = frameModifier,
            contentScale = ContentScale.FillBounds,
            onState = { state ->
                when (state) {
                    is AsyncImagePainter.State.Success -> {
                        // The aspect is width over height, so a 4000x3000 image reports 1.333. An
                        // unspecified or zero size is skipped, so no NaN or infinite aspect is
                        // sent.
                        val intrinsic = state.painter.intrinsicSize
                        if (intrinsic != Size.Unspecified &&
                            intrinsic.width > 0f &&
                            intrinsic.height > 0f
                        ) {
                            eventHandler(
                                PickerEvent.OnImageLoaded(
                                    url,
                                    intrinsic.width / intrinsic.height,
                                ),
                            )
                        }
                    }
                    is AsyncImagePainter.State.Error -> failed = true
                    else -> Unit
                }
            },
        )

        // The overlay covers the whole viewport, so gestures are tracked everywhere.
        if (scale != null && edit != null) {
            // Declared after the image, so it draws on top and receives pointer input over the
            // whole viewport. It stays visible while uploading but ignores touches.
            CropOverlay(
                edit = edit,
                scale = scale,
                enabled = !isUploading,
                eventHandler = eventHandler,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Drawn centred in the box on top of the hidden or empty frame.
        if (failed) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = PikchaIcons.image,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = Color.White,
                )
                Text(
                    text = stringResource(R.string.picture_failed),
                    color = Color.White,
                    style = PikchaTheme.type.label,
                )
            }
        }

        // Declared last, so the dimmed sending panel covers the image and the crop overlay while
        // it is visible.
        AnimatedVisibility(
            visible = isUploading,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Column(
                Modifier.fillMaxSize().background(PikchaTheme.colors.overlay),
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spinner(color = Color.White, size = 28.dp)

                Text(
                    stringResource(R.string.picker_sending),
                    color = Color.White,
                    style = PikchaTheme.type.label,
                )
            }
        }
    }
}

/** Dims everything outside the crop rect and draws the crop frame on top. */
@Composable
private fun CropOverlay(
    edit: PictureEdit,
    scale: Float,
    enabled: Boolean,
    eventHandler: (PickerEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stable for the one pointerInput below, which must not restart on every
    // edit - it reads the live values through these.
    val currentEdit by rememberUpdatedState(edit)
    val currentScale by rememberUpdatedState(scale)
    val currentOnEvent by rememberUpdatedState(eventHandler)

    Canvas(
        modifier = modifier.pointerInput(enabled) {
            // The block is keyed on enabled, so toggling it restarts gesture handling, and while
            // disabled nothing is installed.
            if (!enabled) return@pointerInput
            val reachPx = HANDLE_REACH.toPx()
            awaitEachGesture {
                // The down is taken even if it was already consumed, so every touch in the
                // viewport starts a gesture here.
                val down = awaitFirstDown(requireUnconsumed = false)
                // The origin is the overlay centre, the same point the draw block uses as
                // `center`, so hit testing matches what is drawn.
                val origin = Offset(size.width / 2f, size.height / 2f)
                // The handle is chosen once, at touch down, from the crop rect at that moment, and
                // it stays fixed for the whole gesture.
                val handle = hitTest(
                    rect = cropRect(currentEdit, currentScale, origin),
                    point = down.position,
                    reach = reachPx,
                )
                if (handle != null) {
                    // A drag on a handle resizes the crop by each incremental
                    // move and consumes it.
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the first finger is followed. The drag ends when that finger lifts
                        // or stops appearing in events, and other fingers are ignored.
                        val change = event.changes.firstOrNull { it.id == down.id }
                            ?: break
                        if (!change.pressed) break
                        // positionChange is the move since the previous event, divided by scale to
                        // get image units. For example, a 32px move at scale 640 sends 0.05.
                        val drag = change.positionChange()
                        if (drag != Offset.Zero) {
                            currentOnEvent(
                                PickerEvent.OnCropDrag(
                                    handle,
                                    drag.x / currentScale,
                                    drag.y / currentScale,
                                ),
                            )
                            change.consume()
                        }
                    }
                    // Returning ends this gesture, and awaitEachGesture then waits until all
                    // pointers are up before looking for the next down.
                    return@awaitEachGesture
                }
                // A drag elsewhere pans the image and a pinch zooms and rotates
                // it around the fingers' centroid.
                do {
                    val event = awaitPointerEvent()
                    // With one finger, zoom stays 1 and rotation 0, so only pan varies. An event
                    // is sent only when something actually changed and the centroid exists.
                    val zoom = event.calculateZoom()
                    val rotation = event.calculateRotation()
                    val pan = event.calculatePan()
                    // The centroid uses the previous positions, which are the positions the pan
                    // and zoom are measured from. It is unspecified when no pointer was down
                    // before this event.
                    val centroid = event.calculateCentroid(useCurrent = false)
                    if (centroid.isSpecified &&
                        (zoom != 1f || rotation != 0f || pan != Offset.Zero)
                    ) {
                        // The pivot is made relative to the viewport centre and, like pan,
                        // converted to image units. Zoom is passed as a factor and rotation in
                        // degrees, as Compose computes them.
                        currentOnEvent(
                            PickerEvent.OnTransform(
                                (centroid.x - origin.x) / currentScale,
                                (centroid.y - origin.y) / currentScale,
                                pan.x / currentScale,
                                pan.y / currentScale,
                                zoom,
                                rotation,
                            ),
                        )
                    }
                    // Only moved changes are consumed, so stationary fingers stay available to
                    // other handlers.
                    event.changes.forEach {
                        if (it.positionChanged()) it.consume()
                    }
                } while (event.changes.any { it.pressed })
            }
        },
    ) {
        // The drawing reads edit and scale directly and redraws on recomposition, while the
        // gesture block above reads the updated-state copies.
        val r = cropRect(edit, scale, center)
        // Darken the outside in four bands around the crop rect.
        val shade = Color.Black.copy(alpha = 0.6f)
        // The top and bottom bands span the full width. The left and right bands span only between
        // r.top and r.bottom, so no area is darkened twice.
        drawRect(shade, topLeft = Offset.Zero, size = Size(size.width, r.top))
        drawRect(
            shade,
            topLeft = Offset(0f, r.bottom),
            size = Size(size.width, size.height - r.bottom),
        )
        drawRect(shade, topLeft = Offset(0f, r.top), size = Size(r.left, r.bottom - r.top))
        drawRect(
            shade,
            topLeft = Offset(r.right, r.top),
            size = Size(size.width - r.right, r.bottom - r.top),
        )

        // Draw order is grid, then dashed border, then corner grips, so the solid grips sit on top
        // of the dashes.
        drawGrid(r)
        // Equal on and off lengths, so the border alternates 6dp of line with 6dp of gap.
        val dash = 6.dp.toPx()
        drawRect(
            color = Color.White,
            topLeft = r.topLeft,
            size = r.size,
            style = Stroke(
                width = 1.5.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)),
            ),
        )
        drawCorners(r)
    }
}

/** The crop rect in overlay pixels. */
private fun cropRect(edit: PictureEdit, scale: Float, origin: Offset): Rect = Rect(
    left = origin.x + edit.cropLeft * scale,
    top = origin.y + edit.cropTop * scale,
    right = origin.x + edit.cropRight * scale,
    bottom = origin.y + edit.cropBottom * scale,
)

/** Rule-of-thirds grid, faint enough not to compete with the photo. */
private fun DrawScope.drawGrid(r: Rect) {
    val line = Color.White.copy(alpha = 0.3f)
    val stroke = 1.dp.toPx()
    for (i in 1..2) {
        // i = 1 and 2 give the two thirds lines. For a rect with left 100 and right 400, the
        // verticals fall at x = 200 and 300.
        val x = r.left + (r.right - r.left) * i / 3f
        val y = r.top + (r.bottom - r.top) * i / 3f
        drawLine(line, Offset(x, r.top), Offset(x, r.bottom), stroke)
        drawLine(line, Offset(r.left, y), Offset(r.right, y), stroke)
    }
}

/** Solid L-shaped grips on the four corners. */
private fun DrawScope.drawCorners(r: Rect) {
    // The arm is capped at half the shorter side, so grips from opposite corners never overlap. A
    // 20px-wide crop gets 10px arms.
    val arm = min(
        18.dp.toPx(),
        min(r.right - r.left, r.bottom - r.top) / 2f,
    )
    val stroke = 3.dp.toPx()
    // Each direction points from its corner into the rect, so both arms of every L run along the
    // rect's edges.
    val corners = listOf(
        r.topLeft to Offset(1f, 1f),
        r.topRight to Offset(-1f, 1f),
        r.bottomLeft to Offset(1f, -1f),
        r.bottomRight to Offset(-1f, -1f),
    )
    for ((corner, dir) in corners) {
        drawLine(Color.White, corner, corner + Offset(dir.x * arm, 0f), stroke, StrokeCap.Round)
        drawLine(Color.White, corner, corner + Offset(0f, dir.y * arm), stroke, StrokeCap.Round)
    }
}

/** The handle grabbed at [point], or null - a drag then pans/zooms instead. */
private fun hitTest(rect: Rect, point: Offset, reach: Float): CropHandle? {
    // Points outside the rect grown by reach on every side never hit a handle.
    val nearVertically = point.x in (rect.left - reach)..(rect.right + reach)
    val nearHorizontally = point.y in (rect.top - reach)..(rect.bottom + reach)
    if (!nearVertically || !nearHorizontally) return null
    // When the rect is narrower than twice the reach, a point can be within reach of both sides.
    // Left wins over right and top wins over bottom. With width 30 and reach 24, a point 15px
    // right of the left edge picks the left side.
    val nearLeft = abs(point.x - rect.left) <= reach
    val nearRight = abs(point.x - rect.right) <= reach && !nearLeft
    val nearTop = abs(point.y - rect.top) <= reach
    val nearBottom = abs(point.y - rect.bottom) <= reach && !nearTop
    // Corners are tested before edges, so a touch near two sides resizes both. A point deeper than
    // reach inside the rect returns null, and the touch pans instead.
    return when {
        nearTop && nearLeft -> CropHandle.TopLeft
        nearTop && nearRight -> CropHandle.TopRight
        nearBottom && nearLeft -> CropHandle.BottomLeft
        nearBottom && nearRight -> CropHandle.BottomRight
        nearLeft -> CropHandle.Left
        nearRight -> CropHandle.Right
        nearTop -> CropHandle.Top
        nearBottom -> CropHandle.Bottom
        else -> null
    }
}
