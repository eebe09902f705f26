package valritix.pikcha.data.api.auth

import kotlinx.serialization.Serializable

/** Body of `POST /auth/vk`: the access token VK ID handed to the app. */
@Serializable
data class VkSignInRequest(
    val accessToken: String,
)
