/*
 * Retrofit suspend endpoints for VK sign-in, reading and updating the current profile, registering
 * a push token and marking seen.
 */
package valritix.pikcha.data.api.auth

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * Each call returns the raw Response, so callers must check its status and a possibly null body.
 */
interface ProfileApi {

    @POST("auth/vk")
    suspend fun signInVk(@Body body: VkSignInRequest): Response<VkSignInResponse>

    @GET("me")
    suspend fun getMe(): Response<MeResponse>

    @PUT("me/push-token")
    suspend fun updatePushToken(@Body body: PushTokenRequest): Response<Unit>

    @PUT("me")
    suspend fun updateMe(@Body body: UpdateMeRequest): Response<MeResponse>

    @POST("me/seen")
    suspend fun markSeen(): Response<Unit>
}
