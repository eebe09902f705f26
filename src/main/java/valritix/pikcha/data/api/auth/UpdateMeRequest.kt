package valritix.pikcha.data.api.auth

import kotlinx.serialization.Serializable

/** Body of `PUT /me`: the new display name. */
@Serializable
data class UpdateMeRequest(
    val name: String,
)
