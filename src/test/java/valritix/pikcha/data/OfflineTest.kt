package valritix.pikcha.data

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valritix.pikcha.PikchaApp
import valritix.pikcha.TestBackend
import valritix.pikcha.data.api.ApiException

/** The offline flag and the group mirror, with the app pointed at a server that fails or stalls on demand. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {

    private val groups = ApplicationProvider.getApplicationContext<PikchaApp>().container.groupRepository

    @Test
    fun transportFailureAnd5xxMeanOffline() = runBlocking {
        groups.refresh()
        answer = 503
        assertEquals(503, (groups.refresh().exceptionOrNull() as ApiException).httpCode)
        assertTrue(groups.isOffline.first())
        answer = 200
        groups.refresh().getOrThrow()
        assertFalse(groups.isOffline.first())
        answer = 0
        assertTrue(groups.refresh().exceptionOrNull() is IOException)
        assertTrue(groups.isOffline.first())
        answer = 404
        assertTrue(groups.createGroup("Дом").exceptionOrNull() is ApiException)
        assertFalse(groups.isOffline.first())
    }

    @Test
    fun authPageThatIsNotJsonIsATransportFailureNotACrash() = withoutCrashes {
        try {
            // The stored token is refused, and the new one is asked of a Wi-Fi login page.
            answer = 401
            tokenBody = "<html>Wi-Fi login</html>"
            assertTrue(groups.refresh().exceptionOrNull() is IOException)
            assertTrue(groups.isOffline.first())
        } finally {
            answer = 200
            tokenBody = TOKEN
        }
    }

    @Test
    fun aFailedWriteOfTheGroupMirrorIsDroppedAndLaterWritesGoOn() = withoutCrashes {
        val dir = ApplicationProvider.getApplicationContext<PikchaApp>().filesDir
        // A directory where the mirror's temporary file goes makes the next write fail.
        val tmp = File(dir, "api-groups.json.tmp").apply { mkdirs() }
        groups.createGroup("Дом").getOrThrow()
        Thread.sleep(300)
        tmp.delete()
        // The server lists no groups, so the group goes and the empty list is written.
        groups.refresh().getOrThrow()
        TestBackend.eventually { File(dir, "api-groups.json").takeIf { it.exists() }?.readText() == "[]" }
    }

    /** Runs [block] and fails if any thread died of an uncaught exception meanwhile. */
    private fun withoutCrashes(block: suspend () -> Unit) = runBlocking {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            block()
            Thread.sleep(300)
            assertEquals(emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun groupCreatedWhileARefreshIsUnderWayIsKept() = runBlocking {
        groups.refresh().getOrThrow()
        listing = CountDownLatch(1)
        created = CountDownLatch(1)
        val refresh = async(Dispatchers.IO) { groups.refresh() }
        listing!!.await()
        val create = async(Dispatchers.IO) { groups.createGroup("Дом") }
        created!!.await()
        Thread.sleep(200)
        // The refresh's list, read before the group existed, arrives after the group.
        listing = null
        release.countDown()
        refresh.await().getOrThrow()
        assertEquals("g1", create.await().getOrThrow().id)
        assertEquals(listOf("g1"), groups.groups.first().map { it.id })
    }

    companion object {
        private const val TOKEN = """{"token":"t"}"""

        /** The body of a 200 answer to the device token request. */
        @Volatile
        private var tokenBody = TOKEN

        /** While set, counted down by a group list request, which then waits for [release]. */
        @Volatile
        private var listing: CountDownLatch? = null
        private val release = CountDownLatch(1)

        /** Counted down once a group has been created. */
        @Volatile
        private var created: CountDownLatch? = null

        /** The status of every answer but the device token; 0 drops the connection unanswered. */
        @Volatile
        private var answer = 200
        private lateinit var server: HttpServer

        @BeforeClass
        @JvmStatic
        fun server() {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { exchange ->
                val path = exchange.requestURI.path
                val status = if (path == "/auth/device") 200 else answer
                val post = exchange.requestMethod == "POST"
                listing?.takeIf { path == "/groups" && !post }?.let { it.countDown(); release.await() }
                val body = when {
                    status != 200 -> "{}"
                    path == "/auth/device" -> tokenBody
                    path == "/groups" && post -> """{"id":"g1","name":"Дом"}"""
                    else -> "[]"
                }
                if (status != 0) {
                    exchange.sendResponseHeaders(status, body.toByteArray().size.toLong())
                    exchange.responseBody.write(body.toByteArray())
                }
                exchange.close()
                if (path == "/groups" && post) created?.countDown()
            }
            server.executor = Executors.newCachedThreadPool()
            server.start()
            System.setProperty("pikcha.api.url", "http://127.0.0.1:${server.address.port}")
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.stop(0)
    }
}
