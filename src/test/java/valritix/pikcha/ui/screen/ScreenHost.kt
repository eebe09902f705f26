package valritix.pikcha.ui.screen

import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import valritix.pikcha.MainActivity
import valritix.pikcha.PikchaApp
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.MessageState
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.navigation.Navigator
import valritix.pikcha.ui.theme.PikchaTheme

/**
 * One screen of the app shown in its MainActivity (so PikchaApp and its AppContainer are the app's own),
 * with the app's MessageState and a navigator that writes down where the screen went
 * ("clear:" marks navigateClearingStack).
 */
class ScreenHost : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val app: PikchaApp get() = ApplicationProvider.getApplicationContext()
    val container get() = app.container
    val activity get() = compose.activity
    val messages = MessageState()
    val routes = mutableListOf<String>()

    private val navigator = object : Navigator {
        override fun navigate(route: String) { routes += route }
        override fun replace(route: String) { routes += route }
        override fun navigateClearingStack(route: String) { routes += "clear:$route" }
        override fun back() { routes += "back" }
    }

    override fun apply(base: Statement, description: Description): Statement = compose.apply(base, description)

    fun show(content: @Composable () -> Unit) {
        activity.setContent {
            PikchaTheme(darkTheme = false) {
                CompositionLocalProvider(LocalNavigator provides navigator, LocalMessages provides messages, content = content)
            }
        }
        compose.waitForIdle()
    }

    /** Shows a screen whose view model is made in the composition, as the app's navigation host makes it. */
    fun <T : Any> show(create: () -> T, content: @Composable (T) -> Unit): T {
        var made: T? = null
        show { key(create) { content(remember { create() }.also { made = it }) } }
        return made!!
    }

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)
    fun click(id: Int, vararg args: Any) = click(text(id, *args))
    fun click(text: String) {
        await { shows(text) }
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }
    fun type(value: String) = compose.onNode(hasSetTextAction()).performTextReplacement(value)
    /** Waits, letting the main looper run what background work posts to it (waitUntil alone does not, under Robolectric). */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; message: ${messages.current?.text}, routes: $routes" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }
    /** Error texts end with their code, so a message is matched by its start. */
    fun awaitMessage(id: Int, vararg args: Any) = await { messages.current?.text?.startsWith(text(id, *args)) == true }
    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun awaitRoutes(vararg expected: String) = await { routes == expected.toList() }

    /** Answers the system's permission dialog the screen asked for with "deny". */
    fun denyPermission(permission: String) = with(shadowOf(activity).lastRequestedPermission) {
        check(started().action == PackageManager.ACTION_REQUEST_PERMISSIONS)
        check(requestedPermissions.toList() == listOf(permission))
        activity.onRequestPermissionsResult(requestCode, requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }

    /** The next activity the screen started (share sheet, camera, gallery), as the device would get it. */
    fun started(): Intent {
        await { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }
}
