package valritix.pikcha.data.api

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Adds this device's bearer token to every request; on a `401` it drops the
 * now-invalid token and retries once with a freshly minted one.
 */
internal class AuthInterceptor(private val session: DeviceSession) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = session.token()
        val firstResponse = chain.proceed(chain.request().withToken(token))
        if (firstResponse.code != 401) return firstResponse

        // Closed before retrying so the first response's connection is released.
        firstResponse.close()
        // Passing the token that failed lets a token already replaced by another request survive.
        session.invalidate(staleToken = token)
        // Retried only once; a second 401 goes back to the caller.
        return chain.proceed(chain.request().withToken(session.token()))
    }

    private fun Request.withToken(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()
}
