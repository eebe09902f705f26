/*
 * Serializable profile body returned by getMe and updateMe; every field is null when omitted.
 */
package valritix.pikcha.data.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val id: String? = null,
    val name: String? = null,
    val vkLinked: Boolean? = null,
)
