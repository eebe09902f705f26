package valritix.pikcha.domain.profile

import kotlinx.coroutines.flow.Flow

/**
 * Профиль текущего пользователя (имя, токен пуша, привязка VK).
 */
interface ProfileRepository {

    /** Профиль текущего пользователя. */
    val profile: Flow<Profile?>

    /** Обновляет имя. */
    suspend fun saveName(name: String): Result<Unit>

    /** Входит по VK access-token. */
    suspend fun signInWithVk(vkAccessToken: String): Result<Unit>

    /** Помечает профиль просмотренным. */
    suspend fun markSeen(): Result<Unit>

    /** Регистрирует push-токен устройства. */
    suspend fun setPushToken(token: String): Result<Unit>

    /** Доступен ли вход через VK. */
    val canSignInWithVk: Boolean
}
