package valritix.pikcha.ui.widget

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.provideContent
import coil3.ImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.widget.WidgetStyle
import valritix.pikcha.getAppContainer
import valritix.pikcha.ui.common.groupTitle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest

class PikchaWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val data = dataFlow(context, appWidgetId)
        // Suspends until all three repositories have emitted and the first image load has
        // finished, so the first frame already shows real data.
        val initial = data.first()
        val emptyLabel = context.getString(R.string.widget_empty)

        provideContent {
            val current by data.collectAsState(initial)
            WidgetContent(current, emptyLabel)
        }
    }

    private fun dataFlow(context: Context, appWidgetId: Int): Flow<WidgetData> {
        val container = context.getAppContainer()
        // combine waits for each flow's first value. distinctUntilChanged drops equal results, so
        // the image reloads only on real changes. mapLatest cancels a load still running when
        // newer data arrives.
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
                groupName = chosen?.let { groupTitle(context.resources, it) },
                pictureUrl = chosen?.picture?.url,
                pictureCaption = chosen?.picture?.caption,
                style = chosen?.let { styles[it.id] } ?: WidgetStyle(),
            )
        }.distinctUntilChanged().mapLatest { data ->
            val bitmap = data.pictureUrl?.let { loadBitmap(context, it) }
            data.copy(bitmap = bitmap)
        }
    }

    private suspend fun loadBitmap(context: Context, url: String): Bitmap? {
        // Hardware bitmaps are turned off because the widget's bitmap goes to the launcher through
        // RemoteViews, which needs a software bitmap.
        val request = ImageRequest.Builder(context)
            .data(url)
            .size(BITMAP_SIZE)
            .allowHardware(false)
            .build()
        val result = ImageLoader(context).execute(request)
        // Any failed load yields null, so the widget shows no picture instead of failing.
        return if (result is SuccessResult) result.image.toBitmap() else null
    }

    private companion object {
        const val BITMAP_SIZE = 720
    }
}
