/*
 * Serializable body for updatePushToken; token has no default and must be passed, though null is
 * accepted.
 */
package valritix.pikcha.data.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(
    val token: String?,
)
