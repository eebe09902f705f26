/*
 * Keeps the user's profile in sync between the server API and local preferences, and exposes it as
 * a state flow that starts from the stored name. Each write goes to the server first, and only a
 * successful response updates the preferences and the flow. VK sign-in swaps the session token
 * before storing the profile, then resends any stored push token. The VK-linked flag is kept only
 * locally and is merged into every profile built here.
 */
package valritix.pikcha.data.profile

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import valritix.pikcha.data.api.ApiException
import valritix.pikcha.data.api.DeviceSession
import valritix.pikcha.data.api.apiCall
import valritix.pikcha.data.api.apiCallNoContent
import valritix.pikcha.data.api.auth.ProfileApi
import valritix.pikcha.data.api.auth.PushTokenRequest
import valritix.pikcha.data.api.auth.UpdateMeRequest
import valritix.pikcha.data.api.auth.VkSignInRequest
import valritix.pikcha.data.api.auth.VkSignInResponse
import valritix.pikcha.data.api.auth.toDomain
import valritix.pikcha.domain.profile.Profile
import valritix.pikcha.domain.profile.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Профиль через API с анонимным device-токеном. Имя, флаг VK-входа и push-токен хранятся в
 * SharedPreferences; VK-вход заменяет токен сессии до повторной регистрации push-токена.
 */
class ApiProfileRepository(
    context: Context,
    private val api: ProfileApi,
    private val session: DeviceSession,
    private val json: Json,
) : ProfileRepository {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("api_profile", Context.MODE_PRIVATE)

    /**
     * The value is read once at construction and stays null until a name has been stored.
     */
    private val state = MutableStateFlow(
        prefs.getString(KEY_NAME, null)?.let { Profile(name = it, vkLinked = isVkLinked()) },
    )
    override val profile: StateFlow<Profile?> = state.asStateFlow()

    // VK-вход всегда доступен.
    override val canSignInWithVk: Boolean = true

    override suspend fun saveName(name: String): Result<Unit> {
        // The name is trimmed both for the request and for the fallback profile, so " pik " is
        // sent and stored as "pik".
        return apiCall(json) { api.updateMe(UpdateMeRequest(name.trim())) }.fold(
            onSuccess = { me ->
                // Флаг VK-входа берём из локальных настроек, а не из ответа сервера.
                val updated = (me.toDomain() ?: Profile(name = name.trim())).copy(vkLinked = isVkLinked())
                prefs.edit { putString(KEY_NAME, updated.name) }
                state.value = updated
                Result.success(Unit)
            },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Only tokens from successful sends are stored, so a token whose send failed is sent again on
     * the next call.
     */
    override suspend fun setPushToken(token: String): Result<Unit> {
        // Тот же токен повторно не отправляем.
        if (token == prefs.getString(KEY_PUSH_TOKEN, null)) return Result.success(Unit)
        // onSuccess returns the same Result, so a failure reaches the caller and leaves the stored
        // token unchanged.
        return apiCallNoContent(json) { api.updatePushToken(PushTokenRequest(token)) }
            .onSuccess { prefs.edit { putString(KEY_PUSH_TOKEN, token) } }
    }

    override suspend fun signInWithVk(vkAccessToken: String): Result<Unit> =
        apiCall(json) { api.signInVk(VkSignInRequest(vkAccessToken)) }.mapCatching { resp: VkSignInResponse ->
            // Сначала заменяем токен сессии, затем сохраняем профиль.
            val newToken = resp.token ?: throw ApiException(200, "no_token")
            // This line is reached only with a token, because a null token throws above and
            // mapCatching turns that into a failure before the session or profile changes.
            session.replace(newToken)
            // A non-blank VK name wins, then the current name, then an empty string, so resp.name
            // " " with current "pik" gives "pik".
            val name = resp.name?.takeIf { it.isNotBlank() } ?: state.value?.name ?: ""
            prefs.edit {
                putString(KEY_NAME, name)
                putBoolean(KEY_VK_LINKED, true)
            }
            state.value = Profile(name = name, vkLinked = true)
            // Повторно регистрируем тот же push-токен — уже под новым токеном сессии.
            prefs.getString(KEY_PUSH_TOKEN, null)?.let { token ->
                apiCallNoContent(json) { api.updatePushToken(PushTokenRequest(token)) }
            }
            // An explicit Unit is needed because otherwise the let expression above would be the
            // lambda's result.
            Unit
        }

    override suspend fun markSeen(): Result<Unit> =
        apiCallNoContent(json) { api.markSeen() }

    /**
     * This returns false until a VK sign-in has stored the flag.
     */
    private fun isVkLinked() = prefs.getBoolean(KEY_VK_LINKED, false)

    /**
     * These are the keys in the "api_profile" preferences file, so renaming one drops its stored
     * value.
     */
    private companion object {
        const val KEY_NAME = "name"
        const val KEY_PUSH_TOKEN = "push_token"
        const val KEY_VK_LINKED = "vk_linked"
    }
}
