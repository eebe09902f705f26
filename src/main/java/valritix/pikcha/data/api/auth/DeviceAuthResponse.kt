/*
 * Serializable reply holding a user id and token, each null when missing from the JSON.
 */
package valritix.pikcha.data.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAuthResponse(
    val userId: String? = null,
    val token: String? = null,
)
