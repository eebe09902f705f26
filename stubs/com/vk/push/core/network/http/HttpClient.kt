// Stand-in for the push SDK's HTTP layer (com.vk.push.core.network.http, absent from this repo):
// requests, responses and a blocking client over HttpURLConnection; https connections get the
// pinned socket factory when an SSLConfigurator is given.
package com.vk.push.core.network.http

import com.vk.push.core.network.http.ssl.SSLConfigurator
import java.net.HttpURLConnection
import java.net.URL

sealed class HttpRequest {
    abstract val url: String

    data class Get(override val url: String) : HttpRequest()

    data class Post(override val url: String, val body: String) : HttpRequest()
}

data class HttpResponse(val code: Int, val message: String?, val body: String) {
    val isSuccessful: Boolean
        get() = code in 200..299
}

class HttpClient internal constructor(private val sslConfigurator: SSLConfigurator?) {

    constructor() : this(null)

    /** Throws IOException on connection failures; any HTTP status is returned as a response. */
    fun executeRequestUnsafe(request: HttpRequest): HttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            sslConfigurator?.configureSSL(connection)
            if (request is HttpRequest.Post) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(request.body.toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return HttpResponse(code, connection.responseMessage, body)
        } finally {
            connection.disconnect()
        }
    }
}
