// Stand-in for the push SDK's omicron RequestExecutor contract (absent from this repo): sends a
// config request and answers the server's response.
package com.vk.push.core.remote.config.omicron.retriever

import com.vk.push.core.network.http.HttpRequest
import com.vk.push.core.network.http.HttpResponse

fun interface RequestExecutor {
    fun execute(request: HttpRequest): HttpResponse
}
