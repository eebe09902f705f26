/*
 * Checks the widget settings screen in two ways. Caption, frame colour and corner radius edits
 * must land in the style store for the open group only. Installing must first report pinning as
 * unsupported, then, once the platform allows pinning and the pin callback arrives, go back and
 * confirm. Each test creates its groups through the repository before showing the screen, and
 * reads stored styles straight from the repository rather than from the UI.
 */
package valritix.pikcha.ui.screen.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import valritix.pikcha.R
import valritix.pikcha.TestBackend
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.widget.WidgetStyle
import valritix.pikcha.ui.screen.ScreenHost
import valritix.pikcha.ui.widget.WidgetPinnedReceiver

/** On a common phone size, where the frame swatches fit the row. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h900dp")
class WidgetScreenTest {
    @get:Rule
    val host = ScreenHost()

    /**
     * Waits for the title with the group name, so the view model has loaded the group before a
     * test clicks.
     */
    private fun open(): Group = with(host) {
        val group = runBlocking { container.groupRepository.createGroup("Дача").getOrThrow() }
        show({ WidgetViewModel(group.id, container.groupRepository, container.widgetBindingRepository, container.widgetStyleRepository) }) { WidgetScreen(viewModel = it) }
        await { shows(text(R.string.widget_title, "Дача")) }
        group
    }

    /**
     * Takes the first value the style flow emits, which is the style stored at the moment of the
     * call.
     */
    private fun style(groupId: String) = runBlocking { host.container.widgetStyleRepository.style(groupId).first() }

    @Test
    fun captionFrameAndRadiusAreSavedPerGroup() = with(host) {
        // Created before the screen opens, as a control group whose style must stay at the
        // default.
        val other = runBlocking { container.groupRepository.createGroup("Дом").getOrThrow() }
        val group = open()
        // onNode needs exactly one match, so the caption switch must be the only toggleable node
        // on screen. Scrolling first brings it into view before the click.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithContentDescription(text(R.string.widget_frame_coffee)).performScrollTo().performClick()
        // Drives the radius slider through its semantics action, setting the value to 30 without a
        // drag gesture.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        // toInt keeps the low 32 bits, giving the ARGB colour as the Int the style field holds.
        val expected = WidgetStyle(showCaption = false, frameColor = 0xFF3A2A20.toInt(), cornerRadiusDp = 30)
        // Saving happens asynchronously, so the test polls until the stored style matches.
        await { style(group.id) == expected }
        assertEquals(WidgetStyle(), style(other.id))
    }

    @Test
    fun installUnsupportedThenPinnedGoesBack() = with(host) {
        val group = open()
        click(R.string.widget_install)
        // Until the shadow is told otherwise, pinning counts as unsupported, so the first click
        // only shows a message.
        awaitMessage(R.string.widget_unsupported)

        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        click(R.string.widget_install)
        // The launcher places the widget and answers through the pin callback.
        app.sendBroadcast(
            Intent(app, WidgetPinnedReceiver::class.java)
                .putExtra("groupId", group.id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7),
        )
        // Both the back navigation and the success message follow the receiver's broadcast.
        awaitRoutes("back")
        awaitMessage(R.string.widget_installed)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun fakes() = TestBackend.useFakes()
    }
}
