/*
 * Renders a home-screen widget that shows one photo from an active group, with an optional colored
 * frame, a caption overlay and the group title below it. provideGlance combines the group,
 * widget-binding and widget-style repositories into a flow and picks a group for this widget id.
 * It then loads that group's picture as a bitmap with Coil. It waits for the first value before
 * provideContent, and later values are collected as state, so the widget recomposes whenever a
 * repository changes. WidgetContent turns each WidgetData into the Glance layout, and a tap
 * anywhere opens MainActivity.
 */
package valritix.pikcha.ui.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import coil3.ImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import valritix.pikcha.MainActivity
import valritix.pikcha.R
import valritix.pikcha.appContainer
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.widget.WidgetStyle
import valritix.pikcha.ui.common.groupTitle

// ── Paleta propia de la superficie del widget
private val WidgetPlaceholder = Color(0xFFE6D7BF)
private val WidgetMuted = Color(0xFF73634A)

/**
 * El widget: muestra una sola foto con su marco y, si el estilo lo pide, su título.
 * Los datos se cargan antes de `provideContent`.
 */
class PikchaWidget : GlanceAppWidget() {

    // Exact mode lays the content out for the actual size the host gives the widget, so the photo
    // box's weight and crop follow that size.
    override val sizeMode: SizeMode = SizeMode.Exact

    // Waiting for the first value before provideContent lets the first composition show real data
    // instead of an empty state. The same flow then keeps sending updates through collectAsState,
    // while the empty label is read from resources only once.
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val data = dataFlow(context, appWidgetId)
        val initial = data.first()
        val emptyLabel = context.getString(R.string.widget_empty)

        provideContent {
            val current by data.collectAsState(initial)
            WidgetContent(current, emptyLabel)
        }
    }

    // Emits new data whenever groups, bindings or styles change. If this id has no binding, or its
    // binding points to a group that is not active, the first active group is used instead. With
    // no active groups every field is null and the default WidgetStyle applies.
    private fun dataFlow(context: Context, appWidgetId: Int): Flow<WidgetData> {
        val container = context.appContainer
        return combine(
            container.groupRepository.groups,
            container.widgetBindingRepository.bindings,
            container.widgetStyleRepository.styles,
        ) { groups, bindings, styles ->
            val active = groups.filter { it.status == GroupStatus.Active }
            // Prefer the group bound to this widget, otherwise the first active one
            val chosen = active.firstOrNull { it.id == bindings[appWidgetId] }
                ?: active.firstOrNull()

            WidgetData(
                groupId = chosen?.id,
                title = chosen?.let { context.resources.groupTitle(it) },
                pictureUrl = chosen?.picture?.url,
                caption = chosen?.picture?.caption,
                style = chosen?.let { styles[it.id] } ?: WidgetStyle(),
            )
        }.distinctUntilChanged().mapLatest { data ->
            val bitmap = data.pictureUrl?.let { loadBitmap(context, it) }
            // distinctUntilChanged runs before the load, so a picture is fetched only when the
            // chosen data really changes. mapLatest cancels a load still in progress once newer
            // data arrives. A null URL or a failed load leaves the bitmap null.
            data.copy(bitmap = bitmap)
        }
    }

    // Requests a 720 px target size with hardware bitmaps turned off, because a hardware bitmap
    // cannot be passed into the widget's remote views.
    private suspend fun loadBitmap(context: Context, url: String): Bitmap? {
        val request = ImageRequest.Builder(context)
            .data(url)
            .size(BITMAP_SIZE)
            .allowHardware(false)
            .build()
        val result = ImageLoader(context).execute(request)
        // Any result other than success gives null instead of a bitmap.
        return if (result is SuccessResult) result.image.toBitmap() else null
    }

    private companion object {
        const val BITMAP_SIZE = 720
    }
}

/**
 * The photo area takes the height left over, and an optional one-line title sits below it. The
 * whole column is a single tap target.
 */
@Composable
private fun WidgetContent(data: WidgetData, emptyText: String) {
    val context = LocalContext.current
    val title = data.title
    val bitmap = data.bitmap
    val style = data.style
    val frameColor = style.frameColor
    val outerRadius = style.cornerRadiusDp.dp
    // With no frame color the frame width is zero, so the padding adds nothing and the inner
    // radius equals the outer one. For example, a 16 dp radius with a 4 dp frame gives 12 dp. A 2
    // dp radius with the same frame would go negative and is clamped to 0.
    val frameWidth = if (frameColor != null) WidgetStyle.FRAME_WIDTH_DP.dp else 0.dp
    // El radio interior descuenta el marco para que la foto encaje dentro de él.
    val innerRadius = (outerRadius - frameWidth).coerceAtLeast(0.dp)
    // A chosen group opens its own screen through MainActivity.groupIntent. With no group, the
    // main activity simply starts.
    val action = if (data.groupId != null) {
        actionStartActivity(MainActivity.groupIntent(context, data.groupId))
    } else {
        actionStartActivity<MainActivity>()
    }

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .clickable(action),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The background is drawn under the rounded corners, and the padding then insets the
        // content by the frame width. This lets the frame color show as a ring around the photo.
        Box(
            modifier = GlanceModifier
                .defaultWeight()
                .fillMaxWidth()
                .then(
                    if (frameColor != null) {
                        GlanceModifier.background(Color(frameColor))
                    } else {
                        GlanceModifier
                    }
                )
                .cornerRadius(outerRadius)
                .padding(frameWidth),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                Image(
                    provider = ImageProvider(bitmap),
                    contentDescription = title,
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .cornerRadius(innerRadius),
                    contentScale = ContentScale.Crop,
                )
                // This box fills the same area as the image and sits on top of it, so the caption
                // appears near the bottom edge.
                if (data.caption != null) {
                    Box(
                        modifier = GlanceModifier
                            .fillMaxSize()
                            .padding(6.dp),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        Text(
                            text = data.caption,
                            modifier = GlanceModifier
                                .background(Color(0x99000000))
                                .cornerRadius(8.dp)
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            style = TextStyle(
                                color = ColorProvider(Color.White),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                            ),
                            maxLines = 2,
                        )
                    }
                }
            } else {
                // Shown when there is no bitmap, which happens with no chosen group, a group
                // without a picture, or a failed load. It shows the group title, or the empty
                // label if there is none.
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .background(WidgetPlaceholder)
                        .cornerRadius(innerRadius)
                        .padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = title ?: emptyText,
                        style = TextStyle(
                            color = ColorProvider(WidgetMuted),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        ),
                    )
                }
            }
        }

        // The title row needs both a chosen group and a style that turns it on.
        if (title != null && style.showCaption) {
            Text(
                text = title,
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
            )
        }
    }
}

/**
 * True for every id except the platform's invalid-id constant.
 */
@VisibleForTesting
internal fun isValidWidgetId(id: Int): Boolean =
    id != AppWidgetManager.INVALID_APPWIDGET_ID
