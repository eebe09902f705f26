// Stand-in for the RuStore push client's test push repository (absent from this repo): asks the
// push server (POST <host>/v1/test-push, JSON body with the token) to send a test push to this
// device.
package ru.rustore.sdk.pushclient.repository

import com.vk.push.common.HostInfoProvider
import com.vk.push.core.network.http.HttpClient
import com.vk.push.core.network.http.HttpRequest
import com.vk.push.core.network.utils.getHostInfoHttpBuilder
import com.vk.push.core.network.utils.handleVkpnsResponse
import com.vk.push.core.test.SendTestPushResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.rustore.sdk.pushclient.model.TestPushRequest

internal class TestPushRepository(
    private val httpClient: HttpClient,
    private val hostInfoProvider: HostInfoProvider,
) {
    suspend fun sendTestPush(token: String, request: TestPushRequest): Result<SendTestPushResult> =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("token", token)
                .put("title", request.title)
                .put("body", request.body)
                .put("img_url", request.imgUrl)
                .put("data", JSONObject(request.data))
            val url = hostInfoProvider.getHostInfoHttpBuilder().addPathSegments("v1/test-push").build()
            runCatching { httpClient.executeRequestUnsafe(HttpRequest.Post(url, body.toString())) }
                .handleVkpnsResponse { SendTestPushResult }
        }
}
