/*
 * Keeps the user's display name on the device in the "profile" SharedPreferences file and exposes
 * it as a StateFlow that holds null until a name exists. saveName trims the input, writes it to
 * preferences and then pushes a new Profile into the flow. VK sign-in always fails. Push-token and
 * seen-marking calls report success and do nothing else.
 */
package valritix.pikcha.data.profile

import android.content.Context
import androidx.core.content.edit
import valritix.pikcha.domain.profile.Profile
import valritix.pikcha.domain.profile.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Имя в SharedPreferences (только на устройстве).
 *
 *  - [signInWithVk] без сервера недоступен, [canSignInWithVk] — false.
 *  - setPushToken / markSeen — локальные заглушки.
 */
class SharedPrefsProfileRepository(context: Context) : ProfileRepository {

    private val prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE)

    /**
     * Read once at construction: a missing key gives a null profile, and later changes arrive only
     * through saveName.
     */
    private val state = MutableStateFlow(
        prefs.getString(KEY_NAME, null)?.let { Profile(name = it) },
    )
    override val profile: StateFlow<Profile?> = state.asStateFlow()

    // Вход через VK без сервера недоступен.
    override val canSignInWithVk: Boolean = false

    /**
     * Always a failure, which matches canSignInWithVk being false.
     */
    override suspend fun signInWithVk(vkAccessToken: String): Result<Unit> =
        Result.failure(UnsupportedOperationException("VK ID без сервера недоступен"))

    override suspend fun saveName(name: String): Result<Unit> {
        // Only surrounding whitespace is removed, so "  Ann " becomes "Ann" and a blank input is
        // stored as an empty name.
        val trimmed = name.trim()
        prefs.edit { putString(KEY_NAME, trimmed) }
        // The flow is updated right after the edit, so collectors see the value that was just
        // written.
        state.value = Profile(name = trimmed)
        return Result.success(Unit)
    }

    override suspend fun setPushToken(token: String): Result<Unit> = Result.success(Unit)

    override suspend fun markSeen(): Result<Unit> = Result.success(Unit)

    private companion object {
        const val KEY_NAME = "name"
    }
}
