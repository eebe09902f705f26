package valritix.pikcha.data.api.auth

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null: a missing token fails the sign-in, a missing name keeps the
 * local one.
 */
@Serializable
data class VkSignInResponse(
    val token: String? = null,
    val name: String? = null,
)
