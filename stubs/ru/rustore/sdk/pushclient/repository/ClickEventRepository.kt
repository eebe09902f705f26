// Stand-in for the RuStore push client's click event repository and storage (absent from this
// repo): the storage lets each message's click be reported once (ids kept in SharedPreferences);
// the repository reports a click to the push server (POST <host>/v1/click, JSON body).
package ru.rustore.sdk.pushclient.repository

import android.content.SharedPreferences
import com.vk.push.common.HostInfoProvider
import com.vk.push.core.network.http.HttpClient
import com.vk.push.core.network.http.HttpRequest
import com.vk.push.core.network.utils.getHostInfoHttpBuilder
import com.vk.push.core.network.utils.handleVkpnsResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ClickEventStorage(private val prefs: SharedPreferences) {
    /** True only the first time for a message id. */
    @Synchronized
    fun shouldNotifyClick(messageId: String): Boolean {
        val key = "clicked_$messageId"
        if (prefs.contains(key)) return false
        prefs.edit().putBoolean(key, true).apply()
        return true
    }
}

internal class ClickEventRepository(
    val storage: ClickEventStorage,
    private val httpClient: HttpClient,
    private val hostInfoProvider: HostInfoProvider,
) {
    suspend fun sendClickEvent(messageId: String, actionId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("message_id", messageId).put("action_id", actionId)
            val url = hostInfoProvider.getHostInfoHttpBuilder().addPathSegments("v1/click").build()
            runCatching { httpClient.executeRequestUnsafe(HttpRequest.Post(url, body.toString())) }
                .handleVkpnsResponse { }
        }
}
