/*
 * Serializable invite data whose fields all default to null when absent.
 */
package valritix.pikcha.data.api.groups

import kotlinx.serialization.Serializable

@Serializable
data class InviteApiModel(
    val code: String? = null,
    val link: String? = null,
    val expiresAt: Long? = null,
)
