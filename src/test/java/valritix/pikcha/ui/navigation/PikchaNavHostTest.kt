/*
 * Launches MainActivity with real intents on the local fakes and follows the Compose semantic tree
 * to see where navigation lands. Matching uses strings and content descriptions from resources.
 * Each wait searches the tree until a matching node appears or 30 seconds pass. The shared group
 * is lazy: the first access saves the profile name and creates the group, so a test that needs the
 * group on home must touch it before launching.
 */
package valritix.pikcha.ui.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import valritix.pikcha.MainActivity
import valritix.pikcha.PikchaApp
import valritix.pikcha.R
import valritix.pikcha.TestBackend
import valritix.pikcha.data.ServerReposTest
import valritix.pikcha.domain.group.model.LocalImage

/** MainActivity -> PikchaNavHost as the app joins them: intents reach their screens, uploads reach the messages. */
@RunWith(RobolectricTestRunner::class)
class PikchaNavHostTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PikchaApp>()
    private val container = app.container
    /** Named profile and one active group, made when a test first asks for them. */
    private val group by lazy {
        // runBlocking returns the createGroup result, so group holds the created Group. getOrThrow
        // makes the first access fail the test if the name save or the creation fails.
        runBlocking {
            container.profileRepository.saveName("Маша").getOrThrow()
            container.groupRepository.createGroup("Дом").getOrThrow()
        }
    }

    /**
     * fetchSemanticsNodes returns without asserting, so the condition simply becomes true once one
     * node matches. waitUntil throws after 30,000 ms.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun widgetIntentOpensGroupAndLinkOpensJoin() {
        // The groupIntent carries the group id. use closes the scenario, so the link launch below
        // starts a separate activity.
        ActivityScenario.launch<MainActivity>(MainActivity.groupIntent(app, group.id)).use {
            // Home has no back button; the group screen's top bar has one beside the group's title.
            waitFor(hasContentDescription(app.getString(R.string.back)))
            waitFor(hasText("Дом"))
        }
        // The intent names MainActivity explicitly, so the VIEW link goes straight to it without
        // intent-filter matching.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/j/abc123"), app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use { waitFor(hasText(app.getString(R.string.join_link_button))) }
    }

    @Test
    fun widgetIntentAfterSignUpInTheSameActivityOpensGroupAndBackReturnsHome() {
        // Robolectric's controller, as ActivityScenario loses an activity whose intent was replaced by onNewIntent.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().use { activity ->
            waitFor(hasText(app.getString(R.string.start_title)))
            // onNode expects exactly one node with a set-text action, which is the name field on
            // the start screen.
            compose.onNode(hasSetTextAction()).performTextReplacement("Маша")
            compose.onNodeWithText(app.getString(R.string.start_continue)).performClick()
            waitFor(hasText(app.getString(R.string.home_empty_title)))

            // newIntent hands the group intent to the running activity through onNewIntent, not
            // onCreate, and navigation must still reach the group.
            activity.newIntent(MainActivity.groupIntent(app, group.id))
            waitFor(hasContentDescription(app.getString(R.string.back)))

            activity.get().onBackPressedDispatcher.onBackPressed()
            waitFor(hasContentDescription(app.getString(R.string.home_account)))
            // Waiting for zero back buttons proves that the group screen left the tree, not just
            // that home appeared over it.
            compose.waitUntil(30_000) {
                compose.onAllNodes(hasContentDescription(app.getString(R.string.back))).fetchSemanticsNodes().isEmpty()
            }
        }
    }

    @Test
    fun failedUploadOffersRetryThatResends() {
        group.id // the group is there before home opens
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            waitFor(hasText("Дом"))
            // later.png does not exist yet, so the first send fails. Copying the picture to that
            // path afterwards makes the same LocalImage readable for the retry.
            val later = File(app.cacheDir, "later.png")
            container.pictureUploader.send(group.id, LocalImage(Uri.fromFile(later).toString()))
            waitFor(hasText(app.getString(R.string.picker_send_failed, "Дом"), substring = true))
            File(Uri.parse(ServerReposTest.redBluePicture(app)).path!!).copyTo(later)
            compose.onNodeWithText(app.getString(R.string.retry)).performClick()
            waitFor(hasText(app.getString(R.string.picker_sent, "Дом")))
            // first() takes the group's current value. The picture stays null unless the retried
            // upload reached the group.
            assertNotNull(runBlocking { container.groupRepository.group(group.id).first()!!.picture })
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun fakes() = TestBackend.useFakes()
    }
}
