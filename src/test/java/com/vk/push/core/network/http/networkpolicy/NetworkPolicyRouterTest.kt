/*
 * Exercises the router that maps request URLs to a list of candidate hosts: the first attempt,
 * falling back to the next host on a retryable failure, giving up when the hosts run out, and
 * keeping the chosen host index in a file so a new router resumes from it. A second test covers
 * which URLs get a route at all and how errors are sorted into immediate-fallback and fallback
 * classes.
 */
package com.vk.push.core.network.http.networkpolicy

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.vk.push.common.Logger
import com.vk.push.core.network.exception.VkpnsRequestException
import com.vk.push.core.network.exception.VkpnsRequestWithErrorBodyException
import com.vk.push.core.network.http.HttpRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

@RunWith(RobolectricTestRunner::class)
class NetworkPolicyRouterTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun fallsBackToNextHostKeepsItInFileAndGivesUp() = runBlocking {
        val router = NetworkPolicyRouter(context, Logger())
        val source = HttpRequest.Post("https://VKPNS.rustore.ru:443/v1/send?x=1#f", "body")

        val first = router.getFirstRequestAttempt(source)!!
        // The first attempt lowercases the host and drops the default port 443, while path, query,
        // fragment and body stay unchanged.
        assertEquals(HttpRequest.Post("https://vkpns.rustore.ru/v1/send?x=1#f", "body"), first.request)
        // The exception is passed only as the cause of the failure; which errors count as
        // retryable is checked in the second test.
        val second = router.onRetryableFailure(first, SSLException("handshake"))!!
        assertEquals(HttpRequest.Post("https://vkpns-dg.rustore.ru/v1/send?x=1#f", "body"), second.request)
        // Both hosts tried: give up.
        assertNull(router.onRetryableFailure(second, IOException("reset")))

        // The fallback host was kept in the file, so a new router starts there.
        val again = NetworkPolicyRouter(context, Logger()).getFirstRequestAttempt(HttpRequest.Get("https://vkpns.rustore.ru/v2"))!!
        assertEquals(HttpRequest.Get("https://vkpns-dg.rustore.ru/v2"), again.request)
        // Stored index 1 is the second host of the route, kept under a key built from the service
        // id.
        assertEquals(1, FileRouteIndexStorage(context).read("route_index_PUSH_API"))

        // A one-host route gives up on its first failure.
        val single = router.getFirstRequestAttempt(HttpRequest.Get("https://e.mail.ru/config"))!!
        assertNull(router.onRetryableFailure(single, IOException()))
    }

    @Test
    fun routesOnlyKnownHttpsHostsAndSortsErrors() {
        val router = NetworkPolicyRouter(context, Logger())
        // Only https on the default port to a known host gets a route; plain http, a non-default
        // port, an unknown host and an unparsable string all give null.
        assertNull(router.routeFor("http://vkpns.rustore.ru/v1"))
        assertNull(router.routeFor("https://vkpns.rustore.ru:8443/v1"))
        assertNull(router.routeFor("https://example.org/v1"))
        assertNull(router.routeFor("not a url"))
        assertEquals(NetworkPolicyRouter.ServiceId.AUTH_API, router.routeFor("https://auth.vkpns.rustore.ru/t")?.serviceId)

        // The check looks through the cause chain, so an UnknownHostException wrapped in a
        // RuntimeException still counts, while a bare IOException does not.
        assertTrue(router.isImmediateFallbackError(RuntimeException(UnknownHostException("dns"))))
        assertFalse(router.isImmediateFallbackError(IOException()))
        // Status 503 and 500 fall back, 404 does not, and a non-IO exception such as
        // IllegalStateException never does.
        assertTrue(router.isFallbackError(IOException()))
        assertTrue(router.isFallbackError(VkpnsRequestException("busy", 503)))
        assertFalse(router.isFallbackError(VkpnsRequestException("missing", 404)))
        assertTrue(router.isFallbackError(VkpnsRequestWithErrorBodyException("err", 500)))
        assertFalse(router.isFallbackError(IllegalStateException()))
    }
}
