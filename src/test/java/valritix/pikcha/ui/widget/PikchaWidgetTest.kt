/*
 * Runs the home-screen widget end to end under Robolectric. Widgets are registered on the shadow
 * AppWidgetManager, the receiver is driven by system broadcasts, and the rendered RemoteViews are
 * inflated into real views and inspected. place registers a widget and sends the update broadcast;
 * widget then polls the shadow until the inflated tree meets a condition, advancing the main
 * looper between checks. Data is changed through the container's repositories, and the tests
 * assert that the widget follows group, picture, style, binding and click changes. Native graphics
 * mode gives decoded bitmaps real pixels to check.
 */
package valritix.pikcha.ui.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import valritix.pikcha.MainActivity
import valritix.pikcha.PikchaApp
import valritix.pikcha.R
import valritix.pikcha.TestBackend
import valritix.pikcha.data.ServerReposTest
import valritix.pikcha.domain.group.model.LocalImage
import valritix.pikcha.domain.widget.WidgetStyle

/** Виджет на главном экране так, как его ведёт система: AppWidgetManager, рассылки ресивера, сессия Glance. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PikchaWidgetTest {

    private val app = ApplicationProvider.getApplicationContext<PikchaApp>()
    private val container = app.container
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * The receiver's component; widget registration, update and delete broadcasts all target it.
     */
    private val provider = ComponentName(app, PikchaWidgetReceiver::class.java)

    /** Свой WorkManager на каждый тест: иначе сессии Glance живут на WorkManager (и контексте) прошлого теста. */
    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun drawsBoundGroupPictureAndStyle() = runBlocking<Unit> {
        container.groupRepository.createGroup("Дом").getOrThrow()
        val id = container.groupRepository.createGroup("Дача").getOrThrow().id
        container.groupRepository.sendPicture(id, LocalImage(ServerReposTest.redBluePicture(app), caption = "Закат")).getOrThrow()
        container.widgetStyleRepository.save(id, WidgetStyle(frameColor = COFFEE, cornerRadiusDp = 30))
        // Привязан ко второй группе: без привязки виджет показал бы первую.
        container.widgetBindingRepository.bind(7, id)
        place(7)

        // Waits until the caption text shows, then checks the rest of that same view tree.
        val views = widget(7) { "Закат" in it.texts }
        // Texts come in tree order: caption first, then the group name.
        assertEquals(listOf("Закат", "Дача"), views.texts)
        val bitmap = (views.filterIsInstance<ImageView>().single { it.contentDescription == "Дача" }.drawable as BitmapDrawable).bitmap
        // Expects red at the top-left pixel and blue at the top-right one, which a mirrored image
        // would fail.
        assertEquals(Color.RED to Color.BLUE, bitmap.getPixel(0, 0) to bitmap.getPixel(bitmap.width - 1, 0))
        assertTrue(views.any { (it.background as? ColorDrawable)?.color == COFFEE })
        // Reads the corner radius of every view that clips to its outline. 30 is the saved radius,
        // and 25 must also appear; the message shows the full list on failure.
        val radii = views.filter { it.clipToOutline }.map { v -> Outline().also { v.outlineProvider.getOutline(v, it) }.radius }
        assertTrue(radii.toString(), radii.containsAll(listOf(30f, 25f)))
    }

    @Test
    fun updatesWhenDataChanges() = runBlocking<Unit> {
        place(8)
        // Placed before any group exists, the widget shows only the empty-state text.
        assertEquals(listOf(app.getString(R.string.widget_empty)), widget(8) { it.texts.isNotEmpty() }.texts)
        val g = container.groupRepository.createGroup("Дача").getOrThrow()
        // With no picture sent, the group name appears twice; turning the caption off next removes
        // one of the two.
        widget(8) { it.texts == listOf("Дача", "Дача") }
        container.widgetStyleRepository.save(g.id, WidgetStyle(showCaption = false))
        widget(8) { it.texts == listOf("Дача") }
    }

    @Test
    fun tapOpensGroup() = runBlocking<Unit> {
        val id = container.groupRepository.createGroup("Дача").getOrThrow().id
        place(9)
        // Clicks the first view in tree order that has a click listener.
        widget(9) { "Дача" in it.texts }.first { it.hasOnClickListeners() }.performClick()
        val started = shadowOf(app).nextStartedActivity
        // filterEquals ignores extras, so the group id extra is asserted separately.
        assertTrue(started.filterEquals(MainActivity.groupIntent(app, id)))
        assertEquals(id, started.getStringExtra("groupId"))
    }

    @Test
    fun pinBindsAndDeleteUnbinds() = runBlocking<Unit> {
        val g = container.groupRepository.createGroup("Дача").getOrThrow()
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        // Лаунчер (AppWidgetManager Robolectric) ставит виджет и зовёт колбэк WidgetPinner с его id.
        assertTrue(WidgetPinner.requestPin(app, g.id))
        // single fails unless the pin placed exactly one widget for this provider.
        val id = manager.getAppWidgetIds(provider).single()
        await { container.widgetBindingRepository.bindings.first()[id] == g.id }

        // The system's deletion broadcast for that id, after which the receiver must drop the
        // binding.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        await { id !in container.widgetBindingRepository.bindings.first() }
    }

    /** Как лаунчер: виджет стоит на экране, и система шлёт ресиверу APPWIDGET_UPDATE. */
    private fun place(widgetId: Int) {
        // Registers the widget id with the shadow manager under this provider, with a minimum size
        // of 220 each way.
        shadowOf(manager).addBoundWidget(widgetId, AppWidgetProviderInfo().apply {
            provider = this@PikchaWidgetTest.provider
            minWidth = 220
            minHeight = 220
        })
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)),
        )
    }

    /** Последние RemoteViews виджета, развёрнутые в View, как только они удовлетворят [until]. */
    private suspend fun widget(widgetId: Int, until: (List<View>) -> Boolean): List<View> {
        // Captured by the polling lambda, so the last inflated tree is returned once until holds.
        var views = emptyList<View>()
        await {
            // getViewFor is null until the receiver has pushed views for the id, and that counts
            // as an empty tree.
            views = shadowOf(manager).getViewFor(widgetId)?.apply {
                // An exact 300 by 300 measure and layout gives views real sizes, so outlines and
                // bitmaps can be read.
                measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
                layout(0, 0, 300, 300)
            }?.all().orEmpty()
            until(views)
        }
        return views
    }

    private suspend fun await(done: suspend () -> Boolean) {
        // Up to 300 rounds. Each advances the main looper by 100 ms of simulated time, checks,
        // then sleeps 50 ms of real time so background work can run. That is about 15 real seconds
        // before failing.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(50)
        }
        fail("widget did not reach the expected state")
    }

    /**
     * Flattens the tree depth first, parent before children. Any view not VISIBLE is skipped
     * together with its whole subtree, so hidden slots add no texts.
     */
    private fun View.all(): List<View> = if (visibility != View.VISIBLE) emptyList() else
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Texts of all TextViews in that same order.
     */
    private val List<View>.texts get() = filterIsInstance<TextView>().map { it.text.toString() }

    companion object {
        /**
         * The frame colour the style test saves and expects as a view background.
         */
        private const val COFFEE = 0xFF3A2A20.toInt()

        @JvmStatic
        @BeforeClass
        fun useFakes() = TestBackend.useFakes()
    }
}
