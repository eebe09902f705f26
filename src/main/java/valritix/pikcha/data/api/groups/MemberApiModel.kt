/*
 * Describes one group member as serialized data, with every field nullable.
 */
package valritix.pikcha.data.api.groups

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when a key is absent from the input.
 */
@Serializable
data class MemberApiModel(
    val id: String? = null,
    val name: String? = null,
    val role: String? = null,
    val isMe: Boolean? = null,
    val joinedAt: Long? = null,
    val joinMethod: String? = null,
    val lastSeenAt: Long? = null
)
