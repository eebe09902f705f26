/*
 * Serializable reaction record; each field defaults to null, so JSON without those keys still
 * decodes.
 */
package valritix.pikcha.data.api.groups

import kotlinx.serialization.Serializable

@Serializable
data class ReactionApiModel(
    val userId: String? = null,
    val name: String? = null,
    val emoji: String? = null
)
