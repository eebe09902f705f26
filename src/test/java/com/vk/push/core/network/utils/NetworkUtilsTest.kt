/*
 * Covers the network helpers: building URLs from host info, mapping raw HTTP results to parsed
 * values or typed errors, mapping over a JSON array of objects, and converting remote app records
 * with arbiters first.
 */
package com.vk.push.core.network.utils

import android.net.Uri
import com.vk.push.common.AppInfo
import com.vk.push.common.HostInfoProvider
import com.vk.push.core.network.data.model.AppInfoRemote
import com.vk.push.core.network.exception.VkpnsRequestException
import com.vk.push.core.network.exception.VkpnsRequestWithErrorBodyException
import com.vk.push.core.network.http.HttpResponse
import org.json.JSONArray
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {

    private fun host(scheme: String, port: Int?) = object : HostInfoProvider {
        override val scheme = scheme
        override val host = "push.example"
        override val port = port
    }

    @Test
    fun urlBuilderAndHostInfo() {
        // Doubled and edge slashes in the path are dropped, a space in a query name becomes '+',
        // and '&' in a value is percent-encoded, giving the URL asserted below.
        val url = host("https", 443).getHostInfoHttpBuilder()
            .addPathSegments("/v1//token/")
            .addQueryParameter("a b", "c&d")
            .addQueryParams(mapOf("x" to "1"))
            .build()
        // Port 443 is left out for https, while 8443 is kept in the next assert.
        assertEquals("https://push.example/v1/token?a+b=c%26d&x=1", url)
        assertEquals("https://push.example:8443", UrlBuilder(host("https", 8443)).build())

        // hostInfo keeps port 8080 in the authority, and a null port leaves the host alone.
        assertEquals("http://push.example:8080/p", Uri.Builder().hostInfo(host("http", 8080)).appendPath("p").build().toString())
        assertEquals("http://push.example/p", Uri.Builder().hostInfo(host("http", null)).appendPath("p").build().toString())
    }

    @Test
    fun handleVkpnsResponse() {
        // handleVkpnsResponse maps a successful body through the block and returns the outcome as
        // a Result.
        fun handle(response: Result<HttpResponse>) = response handleVkpnsResponse { it.uppercase() }

        assertEquals("OK", handle(Result.success(HttpResponse(200, "OK", "ok"))).getOrThrow())

        val errorBody = """{"error":{"code":503,"message":"busy"}}"""
        // Even with status 200, a body holding an error object becomes
        // VkpnsRequestWithErrorBodyException with the code taken from the body, 503 here.
        val withBody = handle(Result.success(HttpResponse(200, "OK", errorBody))).exceptionOrNull()
        assertEquals(503, (withBody as VkpnsRequestWithErrorBodyException).code)

        // A 404 status with an empty body becomes VkpnsRequestException carrying the status code,
        // with the status text as its message.
        val status = handle(Result.success(HttpResponse(404, "Not Found", ""))).exceptionOrNull()
        assertEquals(404, (status as VkpnsRequestException).httpStatusCode)
        assertEquals("Not Found", status.message)

        val io = IOException("offline")
        // A transport failure passes through as the same exception instance.
        assertEquals(io, handle(Result.failure(io)).exceptionOrNull())
        // An exception thrown by the parsing block is caught into a failed Result instead of
        // escaping.
        val parseError = Result.success(HttpResponse(200, "OK", "x")) handleVkpnsResponse { error("bad") }
        assertEquals("bad", parseError.exceptionOrNull()?.message)
    }

    @Test
    fun jsonArrayMap() {
        assertEquals(listOf(1, 2), JSONArray("""[{"a":1},{"a":2}]""").map { it.getInt("a") })
        // map requires every element to be an object, so a number element throws JSONException.
        assertThrows(JSONException::class.java) { JSONArray("[1]").map { it } }
    }

    @Test
    fun appInfoMappingPutsArbitersFirstKeepingOrder() {
        val remote = listOf(
            AppInfoRemote("a", "ka", isArbiter = false),
            AppInfoRemote("b", "kb", isArbiter = true),
            AppInfoRemote("c", "kc", isArbiter = false),
            AppInfoRemote("d", "kd", isArbiter = true),
        )
        assertEquals(AppInfo("a", "ka"), remote[0].toAppInfo())
        // Arbiters b and d come first, then a and c, each group in input order, so the sort is
        // stable.
        assertEquals(listOf("b", "d", "a", "c"), remote.getSortedAppInfoListByArbiter().map { it.packageName })
    }
}
