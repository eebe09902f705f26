/*
 * Drives the history screen end to end through MainActivity, with TestBackend.useServer selecting
 * the server. A group with no pictures shows the empty text. A group holding two sent pictures
 * lists both by sender name, and tapping one opens the viewer. All state is written through the
 * app's repositories before launch, so the UI only reads what is already stored.
 */
package valritix.pikcha.ui.screen.history

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import valritix.pikcha.R
import valritix.pikcha.TestBackend
import valritix.pikcha.data.ServerReposTest
import valritix.pikcha.domain.group.model.LocalImage
import valritix.pikcha.ui.screen.home.app
import valritix.pikcha.ui.screen.home.startApp
import valritix.pikcha.ui.screen.home.str
import valritix.pikcha.ui.screen.home.tap
import valritix.pikcha.ui.screen.home.waitForText
import valritix.pikcha.ui.screen.home.waitGone

/** The history grid of pictures sent through the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HistoryScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun emptyTextThenGridOpensTheViewer() {
        val groups = app.container.groupRepository
        // runBlocking makes the profile and group writes finish before startApp launches the
        // activity, so both groups exist from the first frame.
        runBlocking {
            app.container.profileRepository.saveName("Маша").getOrThrow()
            groups.createGroup("Пусто").getOrThrow()
            val g = groups.createGroup("Дом").getOrThrow()
            // Two sends give two history entries, each labelled with the sender's saved name; the
            // wait below counts exactly these two.
            repeat(2) { groups.sendPicture(g.id, LocalImage(ServerReposTest.redBluePicture(app))).getOrThrow() }
        }
        startApp("Маша")
        compose.tap("Пусто")
        compose.tap(str(R.string.history_title))
        compose.waitForText(str(R.string.history_empty))
        // One back press leaves history and the other leaves the empty group's screen, returning
        // to the list that holds the second group.
        pressBack()
        pressBack()
        compose.tap("Дом")
        compose.tap(str(R.string.history_title))
        // The rename entry belongs to the group screen, as the home tests show; waiting for it to
        // vanish confirms history has replaced it before the names are counted.
        compose.waitGone(str(R.string.group_rename))
        // The count must reach exactly 2, one node per sent picture, within the same 30 000 ms the
        // shared wait helpers use.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Маша").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Маша")[0].performClick()
        // The save label marks the viewer screen.
        compose.waitForText(str(R.string.save))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestBackend.useServer()
        }
    }
}
