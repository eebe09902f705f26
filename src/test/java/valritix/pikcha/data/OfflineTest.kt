package valritix.pikcha.data

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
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
import valritix.pikcha.data.api.ApiException

/** The offline flag, with the app pointed at a server that fails on demand. */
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

    companion object {
        /** The status of every answer but the device token; 0 drops the connection unanswered. */
        @Volatile
        private var answer = 200
        private lateinit var server: HttpServer

        @BeforeClass
        @JvmStatic
        fun server() {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { exchange ->
                val status = if (exchange.requestURI.path == "/auth/device") 200 else answer
                val body = if (status == 200) (if (exchange.requestURI.path == "/auth/device") """{"token":"t"}""" else "[]") else "{}"
                if (status != 0) {
                    exchange.sendResponseHeaders(status, body.length.toLong())
                    exchange.responseBody.write(body.toByteArray())
                }
                exchange.close()
            }
            server.start()
            System.setProperty("pikcha.api.url", "http://127.0.0.1:${server.address.port}")
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.stop(0)
    }
}
