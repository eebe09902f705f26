/*
 * Turns the callback-based VKID.authorize into a suspend call. A CompletableDeferred is handed to
 * the callback, and the caller waits on it. onAuth fills it with the token string. onFail fills it
 * with a Canceled or a generic Exception.
 */
package valritix.pikcha.data.vk

import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthCallback
import kotlinx.coroutines.CompletableDeferred

/**
 * Вход через VK ID SDK: возвращает access_token.
 */
object VkIdAuth {

    /** Пользователь сам отменил вход. */
    class Canceled : Exception("VK ID: вход отменён")

    suspend fun accessToken(): Result<String> {
        /**
         * complete accepts only the first result, and any later completions are ignored.
         */
        val done = CompletableDeferred<Result<String>>()

        VKID.instance.authorize(object : VKIDAuthCallback {
            override fun onAuth(accessToken: AccessToken) {
                done.complete(Result.success(accessToken.token))
            }

            override fun onAuthCode(data: AuthCodeData, isCompletion: Boolean) {
                // Токен приходит в onAuth, код авторизации не используется.
            }

            override fun onFail(fail: VKIDAuthFail) {
                done.complete(
                    Result.failure(
                        if (fail is VKIDAuthFail.Canceled) Canceled()
                        else Exception("VK ID: ${fail.description}"),
                    ),
                )
            }
        })

        /**
         * Suspends until onAuth or onFail completes done.
         */
        return done.await()
    }
}
