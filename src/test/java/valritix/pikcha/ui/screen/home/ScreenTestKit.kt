package valritix.pikcha.ui.screen.home

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import valritix.pikcha.MainActivity
import valritix.pikcha.PikchaApp
import valritix.pikcha.domain.group.model.Group

// Shared steps of the screen tests: the app as PikchaApp builds it, MainActivity launched as the
// launcher does, and other people on the replacement server.

val app: PikchaApp get() = ApplicationProvider.getApplicationContext()

fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

/** Saves my name, so the app starts at home, and launches MainActivity. */
fun startApp(name: String = "Миша"): ActivityScenario<MainActivity> {
    runBlocking { app.container.profileRepository.saveName(name).getOrThrow() }
    return ActivityScenario.launch(MainActivity::class.java)
}

fun group(id: String): Group? = runBlocking { app.container.groupRepository.group(id).first() }

/** Waits until a node shows this text or content description. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(30_000) {
    onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.waitGone(text: String) = waitUntil(30_000) {
    onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isEmpty()
}

/** Taps the clickable node with this text or content description, once it shows. */
fun ComposeTestRule.tap(label: String) {
    val node = (hasText(label) or hasContentDescription(label)) and hasClickAction()
    waitUntil(30_000) { onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(node)[0].performClick()
}
