package valritix.pikcha.domain.profile

/**
 * Профиль текущего пользователя.
 *
 * @property name     имя пользователя.
 * @property vkLinked привязан ли вход через VK.
 */
data class Profile(
    val name: String,
    val vkLinked: Boolean = false,
)
