/*
 * Sends a built config request to a local HTTP server and checks both the reply and the
 * form-encoded body the server received. The query builder collects version, condition, segments,
 * environment, user id and fingerprints; RequestBuilder adds the endpoint and tracker id, and
 * DefaultHttpRequestExecutor performs the call through HttpClient.
 */
package com.vk.push.core.remote.config.omicron.retriever

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.vk.push.core.network.http.HttpClient
import com.vk.push.core.remote.config.omicron.DataId
import com.vk.push.core.remote.config.omicron.OmicronEnvironment
import com.vk.push.core.remote.config.omicron.fingerprint.AppFingerprint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class OmicronRequestTest {

    @Test
    fun configRequestCarriesQueryAndFingerprintAndIsSent() {
        val received = mutableListOf<String>()
        // Port 0 lets the system pick a free port, read back from server.address to build the URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/config") { exchange ->
            received += exchange.requestBody.reader().readText()
            val answer = """{"version":4}""".toByteArray()
            // The content length must be sent before the body is written.
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            val query = DataQuery.newBuilder()
                .version(3)
                .condition("a b")
                .segments(linkedMapOf("s1" to "x", "s2" to "y"))
                .environment(OmicronEnvironment.PRODUCTION)
                .userId("u1")
                .fingerprints(listOf(AppFingerprint(ApplicationProvider.getApplicationContext<Context>())))
                .build()
            val url = "http://${server.address.hostString}:${server.address.port}/config"
            val request = RequestBuilder(DataId(url, "tracker"), query).build()

            val response = DefaultHttpRequestExecutor(HttpClient()).execute(request)

            assertEquals(200, response.code)
            assertEquals("""{"version":4}""", response.body)
            val body = received.single()
            // Fixed order and encoding: the space in the condition becomes '+', and segment values
            // are joined by a comma encoded as %2C, with their keys not sent.
            assertTrue(body, body.startsWith("mytracker_id=tracker&config_v=3&cond_s=a+b&segments=x%2Cy&app_env=PRODUCTION&account=u1&"))
            // Fingerprint fields follow in an unchecked order, so they are only tested for
            // presence.
            assertTrue(body, body.split('&').containsAll(listOf("app_id=valritix.pikcha", "app_version=7.5.0")))
            assertTrue(body, body.contains("app_build="))
        } finally {
            server.stop(0)
        }
        // Building with nothing set throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { DataQuery.newBuilder().build() }
    }
}
