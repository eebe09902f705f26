/*
 * Launches the app against a local HttpServer that answers only the sign-up and profile calls.
 * Every other exchange is closed without sending headers or a body, so home refresh, the
 * empty-state invite, group creation and code lookup each reach their network-error text. The
 * server starts once before the class and stops once after it. Its address reaches the app through
 * the pikcha.api.url system property, which is set only after the server is listening and cleared
 * when it stops.
 */
package valritix.pikcha.ui.screen.home

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valritix.pikcha.R

/** The error paths of home, create and code with the network gone after sign-up. */
@RunWith(RobolectricTestRunner::class)
class HomeOfflineTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun homeShowsOfflineBannerAndErrors() {
        startApp()
        compose.waitForText(str(R.string.label_offline_banner))
        // Swiping down on the scrollable node starts a refresh; with the call unanswered it should
        // end in the refresh-failed text, matched as a substring rather than the whole label.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitForText(str(R.string.refresh_failed), substring = true)
        // The empty-state invite creates a group, as the home tests show, so it too reaches the
        // unanswered server.
        compose.tap(str(R.string.home_empty_invite))
        compose.waitForText(str(R.string.error_network), substring = true)
    }

    @Test
    fun createAndCodeLookupFailOffline() {
        startApp()
        compose.tap(str(R.string.home_create))
        compose.waitForText(str(R.string.create_title))
        // Submit is tapped without typing anything, and the expected result is the network error
        // rather than any other message.
        compose.tap(str(R.string.create_submit))
        compose.waitForText(str(R.string.error_network), substring = true)
        compose.tap(str(R.string.create_have_code))
        compose.waitForText(str(R.string.code_title))
        // onNode needs exactly one match, so the code field must be the only node accepting text;
        // tapping next then sends the lookup that fails.
        compose.onNode(hasSetTextAction()).performTextReplacement("ABCD2345")
        compose.tap(str(R.string.code_next))
        compose.waitForText(str(R.string.error_network), substring = true)
    }

    companion object {
        /**
         * Shared by both class hooks: assigned in deadNetwork, stopped in stop.
         */
        private lateinit var server: HttpServer

        /** A server that signs the device up and saves the name, then drops every other call. */
        @BeforeClass
        @JvmStatic
        fun deadNetwork() {
            // Port 0 lets the system choose a free loopback port, and backlog 0 takes the default;
            // the real port is read back for the URL below.
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { exchange ->
                val body = when (exchange.requestURI.path) {
                    "/auth/device" -> """{"userId":"u","token":"t"}"""
                    "/me" -> """{"id":"u","name":"Миша","vkLinked":false}"""
                    else -> null
                }
                // Paths other than the two known ones get no status line at all, only the close
                // below.
                if (body != null) {
                    val bytes = body.toByteArray()
                    // The length must be the byte count, not the character count: the UTF-8 body
                    // with a four-letter Cyrillic name has more bytes than characters.
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
                exchange.close()
            }
            server.start()
            // Set after start, so the port in the URL is already bound when the first test
            // launches the app.
            System.setProperty("pikcha.api.url", "http://127.0.0.1:${server.address.port}")
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            server.stop(0)
            // Clearing the property keeps later test classes from picking up the address of a
            // stopped server.
            System.clearProperty("pikcha.api.url")
        }
    }
}
