package valritix.pikcha

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, the Android host here (not part of the test run; see README):
 * the manifest's PikchaApp, then MainActivity from the launcher intent. Without -Dpikcha.api.url it
 * starts the replacement server from stubs/ and points the app at it; -Dpikcha.api.url= runs on the
 * local fakes; -Dpikcha.name=<name> enters a name on the start screen. Prints the screen's texts and writes
 * target/screenshots/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class AppLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun settle() = repeat(10) {
        compose.waitForIdle()
        Thread.sleep(200)
    }

    @Test
    fun start() {
        settle()
        // -Dpikcha.name=<name> answers the start screen, as a person would, to go on to home.
        System.getProperty("pikcha.name")?.let { name ->
            compose.onNode(hasSetTextAction()).performTextReplacement(name)
            compose.onNodeWithText(compose.activity.getString(R.string.start_continue)).performClick()
            settle()
        }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("server: " + System.getProperty("pikcha.api.url")?.ifBlank { "none (local fakes)" })
        println("screen texts:")
        texts.forEach { println("  $it") }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointAtServer() {
            if (System.getProperty("pikcha.api.url") == null) TestBackend.useServer()
        }
    }
}
