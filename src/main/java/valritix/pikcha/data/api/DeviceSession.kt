package valritix.pikcha.data.api

import android.content.Context
import androidx.core.content.edit
import valritix.pikcha.data.api.auth.DeviceAuthResponse
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Owns this install's bearer token for the backend: mints one lazily on
 * first use (`POST /auth/device`), persists it, and lets a rejected token be
 * dropped (see [AuthInterceptor]).
 */
class DeviceSession(
    context: Context,
    private val baseUrl: String,
    private val json: Json,
    private val client: OkHttpClient,
) {
    private val prefs = context.getSharedPreferences("api_session", Context.MODE_PRIVATE)

    /**
     * Synchronized so concurrent first calls mint only one token; register runs under this lock.
     */
    @Synchronized
    @Throws(IOException::class)
    fun token(): String = prefs.getString(KEY_TOKEN, null) ?: register()

    /** Stores [token] as the current one. */
    @Synchronized
    fun replace(token: String) {
        prefs.edit { putString(KEY_TOKEN, token) }
    }

    /** Drops [staleToken] if it is still the stored one, so the next [token] call mints a fresh one. */
    @Synchronized
    fun invalidate(staleToken: String) {
        // Removes only an unchanged token, so one minted after the failed request is kept.
        if (prefs.getString(KEY_TOKEN, null) == staleToken) {
            prefs.edit { remove(KEY_TOKEN) }
        }
    }

    /**
     * Called only from token(), which already holds the lock.
     */
    @Throws(IOException::class)
    private fun register(): String {
        val request = Request.Builder()
            .url(baseUrl + "/auth/device")
            .post("{}".toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) throw IOException("auth/device: HTTP ${response.code}")
            // A non-2xx status, a body that is not the expected JSON or a missing token throws
            // IOException, which token() passes on to its caller.
            val token = try {
                json.decodeFromString<DeviceAuthResponse>(body).token
            } catch (e: SerializationException) {
                throw IOException("auth/device: unreadable body", e)
            } ?: throw IOException("auth/device: no token")
            prefs.edit { putString(KEY_TOKEN, token) }
            return token
        }
    }

    private companion object {
        const val KEY_TOKEN = "token"
        val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
