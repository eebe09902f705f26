/*
 * Accumulates path segments and query parameters, then assembles a URL string from the scheme,
 * host and optional port. Each adder returns the same mutable instance so calls chain. build only
 * reads the lists, so it can be called repeatedly.
 */
package com.vk.push.core.network.utils

import com.vk.push.common.HostInfoProvider
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class UrlBuilder(
    private val scheme: String,
    private val host: String,
    private val port: Int? = null,
) {

    private val pathSegments = mutableListOf<String>()
    private val queryParameters = mutableListOf<Pair<String, String>>()

    constructor(hostInfoProvider: HostInfoProvider) : this(
        scheme = hostInfoProvider.scheme,
        host = hostInfoProvider.host,
        port = hostInfoProvider.port
    )

    fun addPathSegments(pathSegments: String): UrlBuilder {
        // Splitting on slashes and dropping empties normalises the input, e.g. "/a//b/" adds a and
        // b.
        val segments = pathSegments.split("/").filter { it.isNotEmpty() }
        this.pathSegments.addAll(segments)
        return this
    }

    fun addQueryParameter(name: String, value: String): UrlBuilder {
        queryParameters.add(name to value)
        return this
    }

    /**
     * Duplicate names are appended, not replaced, in the map's iteration order.
     */
    fun addQueryParams(params: Map<String, String>): UrlBuilder {
        params.forEach { (key, value) -> queryParameters.add(key to value) }
        return this
    }

    fun build(): String {
        // Segments are joined as given, without the percent-encoding applied to query names and
        // values.
        val pathString = if (pathSegments.isEmpty()) "" else "/" + pathSegments.joinToString("/")

        val queryString = if (queryParameters.isEmpty()) {
            ""
        } else {
            "?" + queryParameters.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, StandardCharsets.UTF_8.toString())}=" +
                    URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
            }
        }

        // The port is omitted when it matches the scheme's default
        val portString = if (port != null && port != getDefaultPort(scheme)) ":$port" else ""

        return "$scheme://$host$portString$pathString$queryString"
    }

    /**
     * Unknown schemes map to -1, so any non-null port is kept for them.
     */
    private fun getDefaultPort(scheme: String): Int = when (scheme) {
        "http" -> 80
        "https" -> 443
        else -> -1
    }
}
