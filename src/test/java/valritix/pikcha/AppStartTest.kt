/*
 * Launches MainActivity through ActivityScenario and waits for a given string resource to appear
 * on screen. One subclass points the app at the test server before the app is created and expects
 * the start screen. The other uses the local fakes, saves a name first and expects home.
 */
package valritix.pikcha

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start as the system does it: PikchaApp from the manifest, then MainActivity from the launcher. */
abstract class StartTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: PikchaApp = ApplicationProvider.getApplicationContext()

    /**
     * waitUntil throws if no node shows the text within 30,000 ms; the text comes from the app's
     * own resources, so it matches the active locale.
     */
    fun launchShows(id: Int) {
        ActivityScenario.launch(MainActivity::class.java)
        val text = app.getString(id)
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }
}

@RunWith(AndroidJUnit4::class)
class AppStartTest : StartTestBase() {
    @Test
    fun freshInstallOnTheServerShowsTheStartScreen() = launchShows(R.string.start_title)

    companion object {
        @BeforeClass @JvmStatic fun server() { TestBackend.useServer() }
    }
}

@RunWith(AndroidJUnit4::class)
class AppStartLocalTest : StartTestBase() {
    @Test
    fun localModeWithASavedNameOpensHome() {
        // The name is saved before the launch, so the first screen already finds a profile.
        runBlocking { app.container.profileRepository.saveName("Маша").getOrThrow() }
        launchShows(R.string.home_empty_title)
    }

    companion object {
        @BeforeClass @JvmStatic fun fakes() = TestBackend.useFakes()
    }
}
