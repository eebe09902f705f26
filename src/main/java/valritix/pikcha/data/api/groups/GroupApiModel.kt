/*
 * Holds a group as received from the API, with every field nullable and defaulting to null so that
 * missing keys still deserialize.
 */
package valritix.pikcha.data.api.groups

import kotlinx.serialization.Serializable

@Serializable
data class GroupApiModel(
    val id: String? = null,
    val name: String? = null,
    val status: String? = null,
    val members: List<MemberApiModel>? = null,
    val picture: PictureApiModel? = null,
    val invite: InviteApiModel? = null,
    val joinRequests: List<JoinRequestApiModel>? = null,
)
