/*
 * Rewrites HTTPS requests for known services onto one of several hosts per service, and remembers
 * which host to start from next time. getFirstRequestAttempt matches the request's host to a Route
 * and begins at the index read from RouteIndexStorage. The caller then classifies errors with
 * isFallbackError and isImmediateFallbackError. onRetryableFailure builds the next attempt on the
 * following host, and onSuccess stores the index that worked. Each switch is persisted before the
 * next attempt runs, so later requests start on the newly chosen host.
 */
package com.vk.push.core.network.http.networkpolicy

import android.content.Context
import com.vk.push.common.Logger
import com.vk.push.core.network.exception.VkpnsRequestException
import com.vk.push.core.network.exception.VkpnsRequestWithErrorBodyException
import com.vk.push.core.network.http.HttpRequest
import java.io.IOException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException

internal class NetworkPolicyRouter(
    context: Context,
    logger: Logger,
    private val routeIndexStorage: RouteIndexStorage = FileRouteIndexStorage(context)
) {
    private val logger = logger.createLogger("NetworkPolicyRouter")

    /**
     * Only https URLs with no port or port 443 match. Plain http, port 8443 or a malformed URL
     * (its exception is caught) all give null. The host is lowercased with Locale.ROOT before the
     * lookup.
     */
    internal fun routeFor(url: String): Route? {
        val parsed = runCatching { URL(url) }
            .getOrNull()
            ?.takeIf {
                it.protocol.equals(HTTPS, ignoreCase = true) &&
                    (it.port == URL_PORT_NOT_SPECIFIED || it.port == DEFAULT_HTTPS_PORT)
            }
        val host = parsed?.host?.lowercase(Locale.ROOT) ?: return null
        return routes.firstOrNull { it.hosts.contains(host) }
    }

    /**
     * The untouched source request is kept so that every later attempt is rewritten from it, not
     * from an already rewritten request.
     */
    internal suspend fun getFirstRequestAttempt(request: HttpRequest): RequestAttempt? {
        val route = routeFor(request.url) ?: return null
        val index = currentIndex(route)
        return RequestAttempt(
            sourceRequest = request,
            request = transform(request, route, index),
            route = route,
            index = index,
            attempts = 1
        )
    }

    internal suspend fun onSuccess(attempt: RequestAttempt) {
        saveIndex(attempt.route, attempt.index, "success")
    }

    internal suspend fun onRetryableFailure(
        attempt: RequestAttempt,
        error: Throwable
    ): RequestAttempt? {
        // Every host of the route has already been tried once
        if (attempt.attempts == attempt.route.hosts.size) return null

        // Wraps round the host list: with two hosts, index 1 goes to 0 and index 0 goes to 1. With
        // the attempts cap above, each host is tried at most once per request. A one-host route
        // returns null on its first failure.
        val nextIndex = if (attempt.index + 1 == attempt.route.hosts.size) BASE_INDEX else attempt.index + 1
        logger.warn(
            "service=${attempt.route.serviceId}, " +
                "level=${attempt.route.level(attempt.index)}, " +
                "host=${attempt.route.hosts[attempt.index]}, " +
                "routeIndex=${attempt.index}, " +
                "error=${error::class.java.simpleName}, " +
                "switchingTo=$nextIndex"
        )
        // Saved before the retry runs, so requests started meanwhile already use the new host.
        saveIndex(attempt.route, nextIndex, "failure")

        return RequestAttempt(
            sourceRequest = attempt.sourceRequest,
            request = transform(attempt.sourceRequest, attempt.route, nextIndex),
            route = attempt.route,
            index = nextIndex,
            attempts = attempt.attempts + 1
        )
    }

    /**
     * A stored value outside the host list, such as 5 for a two-host route, falls back to
     * BASE_INDEX. A read exception does the same.
     */
    private suspend fun currentIndex(route: Route): Int {
        return try {
            routeIndexStorage.read(route.preferenceKey)
                .takeIf { it in route.hosts.indices }
                ?: BASE_INDEX
        } catch (e: Exception) {
            logger.warn("service=${route.serviceId}, routeIndex=$BASE_INDEX, persistence=readFailed", e)
            BASE_INDEX
        }
    }

    /**
     * Any IOException or 5xx status counts, while a 4xx does not. A 503 from either exception type
     * qualifies.
     */
    internal fun isFallbackError(error: Throwable): Boolean {
        return isImmediateFallbackError(error) ||
            error is IOException ||
            error is VkpnsRequestWithErrorBodyException && error.code in 500..599 ||
            error is VkpnsRequestException && error.httpStatusCode in 500..599
    }

    internal fun isImmediateFallbackError(error: Throwable): Boolean {
        // Walks the whole cause chain, so an SSL or DNS failure wrapped in another exception still
        // matches.
        return generateSequence(error) { it.cause }
            .any { it is SSLException || it is UnknownHostException }
    }

    private fun transform(
        request: HttpRequest,
        route: Route,
        index: Int
    ): HttpRequest {
        val targetHost = route.hosts[index]
        val source = URL(request.url)
        val target = buildString {
            append(source.protocol)
            append("://")
            append(targetHost)
            append(source.file)
            source.ref?.let { ref ->
                append('#')
                append(ref)
            }
        }
        return when (request) {
            is HttpRequest.Get -> HttpRequest.Get(target)
            is HttpRequest.Post -> HttpRequest.Post(target, request.body)
        }
    }

    private suspend fun saveIndex(route: Route, requestedIndex: Int, reason: String) {
        // Out-of-range indexes are clamped to BASE_INDEX, so hosts[index] below cannot throw.
        val index = requestedIndex.takeIf { it in route.hosts.indices } ?: BASE_INDEX
        try {
            // A false return and a thrown exception are both only logged, so persistence failures
            // never fail the request.
            if (routeIndexStorage.write(route.preferenceKey, index)) {
                logger.info(
                    "service=${route.serviceId}, " +
                        "level=${route.level(index)}, " +
                        "host=${route.hosts[index]}, " +
                        "routeIndex=$index, " +
                        "saved=$reason"
                )
            } else {
                logger.warn("service=${route.serviceId}, routeIndex=$index, persistence=writeFailed")
            }
        } catch (e: Exception) {
            logger.warn("service=${route.serviceId}, routeIndex=$index, persistence=writeFailed", e)
        }
    }

    enum class ServiceId {
        PUSH_API,
        TOPICS_API,
        AUTH_API,
        UNIVERSAL_API,
        OMICRON_CONFIG
    }

    data class Route(
        val serviceId: ServiceId,
        val hosts: List<String>
    ) {
        /**
         * One key per ServiceId name, for example route_index_PUSH_API.
         */
        val preferenceKey: String
            get() = "route_index_$serviceId"

        /**
         * Only index 0 is reported as BASE; every other index is FALLBACK.
         */
        fun level(index: Int): String = if (index == BASE_INDEX) "BASE" else "FALLBACK"
    }

    /**
     * attempts counts tries including this one and starts at 1.
     */
    class RequestAttempt internal constructor(
        internal val sourceRequest: HttpRequest,
        internal val request: HttpRequest,
        internal val route: Route,
        internal val index: Int,
        internal val attempts: Int
    )

    private companion object {
        const val BASE_INDEX = 0
        const val HTTPS = "https"
        const val DEFAULT_HTTPS_PORT = 443
        const val URL_PORT_NOT_SPECIFIED = -1

        // Hosts of each service, the base host first, then the fallbacks
        val routes = listOf(
            Route(ServiceId.PUSH_API, listOf("vkpns.rustore.ru", "vkpns-dg.rustore.ru")),
            Route(ServiceId.TOPICS_API, listOf("vkpns-topics.rustore.ru", "vkpns-topics-dg.rustore.ru")),
            Route(ServiceId.AUTH_API, listOf("auth.vkpns.rustore.ru", "auth-dg.vkpns.rustore.ru")),
            Route(ServiceId.UNIVERSAL_API, listOf("vkpns-universal.rustore.ru", "vkpns-universal-dg.rustore.ru")),
            Route(ServiceId.OMICRON_CONFIG, listOf("e.mail.ru"))
        )
    }
}
