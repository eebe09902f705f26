/*
 * Checks two push client flows against an HTTP server on the loopback interface: notification
 * clicks reported to /v1/click, and test pushes sent to /v1/test-push. The server's handler
 * records each request's path and parsed JSON body in received, and the tests read that list once
 * their calls have returned. hostInfo takes the server's live host and port, so the repositories
 * built in each test send their requests to it. JUnit makes a new instance per test, so each test
 * gets its own server, and stop() shuts it after the test.
 */
package ru.rustore.sdk.pushclient.event

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.vk.push.common.HostInfoProvider
import com.vk.push.common.Logger
import com.vk.push.core.network.http.HttpClient
import com.vk.push.core.test.SendTestPushResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rustore.sdk.pushclient.model.TestPushRequest
import ru.rustore.sdk.pushclient.notification.ClickValidator
import ru.rustore.sdk.pushclient.repository.ClickEventRepository
import ru.rustore.sdk.pushclient.repository.ClickEventStorage
import ru.rustore.sdk.pushclient.repository.TestPushRepository
import java.net.InetAddress
import java.net.InetSocketAddress

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PushClientEventsTest {

    /**
     * The handler adds an entry before it sends its reply, so a request whose response has arrived
     * is already in this list.
     */
    private val received = mutableListOf<Pair<String, JSONObject>>()
    /**
     * Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            received += exchange.requestURI.path to JSONObject(exchange.requestBody.reader().readText())
            // The length 2 must match the two bytes of "{}" written next.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        start()
    }
    private val hostInfo = object : HostInfoProvider {
        override val scheme = "http"
        override val host: String = server.address.hostString
        override val port = server.address.port
    }

    @After
    fun stop() {
        server.stop(0)
        Dispatchers.resetMain()
    }

    @Test
    fun notificationClickIsSentOncePerMessage() = runBlocking {
        // An Unconfined Main runs work dispatched to Main at once in the calling thread, instead
        // of waiting for a looper.
        Dispatchers.setMain(Dispatchers.Unconfined)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val storage = ClickEventStorage(context.getSharedPreferences("clicks", Context.MODE_PRIVATE))
        val processor = ClickEventProcessor(ClickEventRepository(storage, HttpClient(), hostInfo), Logger())
        // Each click gets a new Activity holding only that intent, as a launch from a notification
        // would.
        fun click(intent: Intent) = NotificationClickHandler(Activity().apply { setIntent(intent) }, processor)

        // The test expects the message id as message_id in the body, and the intent action as
        // action_id.
        val pushClick = Intent("open_chat").putExtra(ClickValidator.MESSAGE_ID_KEY, "m1")
        click(pushClick).handle()
        click(pushClick).handle()
        click(Intent("open_chat").putExtra("other", "x")).handle()

        // single() fails unless exactly one request arrived: the repeated intent and the intent
        // without a message id must send nothing.
        val (path, body) = received.single()
        assertEquals("/v1/click", path)
        assertEquals("m1", body.getString("message_id"))
        assertEquals("open_chat", body.getString("action_id"))
    }

    @Test
    fun testPushNeedsTokenAndIsSentWithIt() = runBlocking {
        val sender = TestPushSender(TestPushRepository(HttpClient(), hostInfo), Logger())
        val request = TestPushRequest(title = "Hi", body = "Test")

        val noToken = IllegalStateException("no token")
        // A failed token result must fail the send, with the token error as its cause, and send no
        // request.
        val failed = sender.sendTestPush(Result.failure(noToken), request)
        assertSame(noToken, failed.exceptionOrNull()?.cause)
        assertTrue(received.isEmpty())

        // With a token, the result is the SendTestPushResult object, and one request carries the
        // token and the request's title.
        assertSame(SendTestPushResult, sender.sendTestPush(Result.success("tok-1"), request).getOrThrow())
        val (path, body) = received.single()
        assertEquals("/v1/test-push", path)
        assertEquals("tok-1", body.getString("token"))
        assertEquals("Hi", body.getString("title"))
    }
}
