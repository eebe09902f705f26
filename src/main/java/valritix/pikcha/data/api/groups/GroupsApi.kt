/*
 * Declares Retrofit suspend endpoints for groups, invite codes and join links, with paths resolved
 * against the Retrofit instance's base URL. Because each call returns a Response, non-2xx statuses
 * reach the caller as values to inspect rather than as thrown exceptions. Most calls answer with a
 * single GroupApiModel, while leave and cancel-join return Unit. Invite codes and link tokens each
 * pair a GET preview with a POST join.
 */
package valritix.pikcha.data.api.groups

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface GroupsApi {
    @GET("groups")
    suspend fun getGroups(): Response<List<GroupApiModel>>

    /**
     * Create and rename both send GroupNameRequest as their JSON body.
     */
    @POST("groups")
    suspend fun createGroup(@Body body: GroupNameRequest): Response<GroupApiModel>

    @PATCH("groups/{groupId}")
    suspend fun renameGroup(@Path("groupId") groupId: String, @Body body: GroupNameRequest): Response<GroupApiModel>

    /**
     * The raw RequestBody is sent unchanged, so the caller sets its media type; a null caption
     * leaves the header out.
     */
    @PUT("groups/{groupId}/picture")
    suspend fun uploadPicture(
        @Path("groupId") groupId: String,
        @Body picture: RequestBody,
        @Header("X-Picture-Caption") caption: String?
    ): Response<GroupApiModel>

    @PUT("groups/{groupId}/reaction")
    suspend fun react(@Path("groupId") groupId: String, @Body body: ReactionRequest): Response<GroupApiModel>

    @POST("groups/{groupId}/invite/reset")
    suspend fun resetInvite(@Path("groupId") groupId: String): Response<GroupApiModel>

    /**
     * Removing a member and approving or rejecting a join request all identify the user by id
     * within the group's path.
     */
    @DELETE("groups/{groupId}/members/{userId}")
    suspend fun removeMember(
        @Path("groupId") groupId: String,
        @Path("userId") userId: String
    ): Response<GroupApiModel>

    @POST("groups/{groupId}/join-requests/{userId}/approve")
    suspend fun approveJoinRequest(
        @Path("groupId") groupId: String,
        @Path("userId") userId: String
    ): Response<GroupApiModel>

    @POST("groups/{groupId}/join-requests/{userId}/reject")
    suspend fun rejectJoinRequest(
        @Path("groupId") groupId: String,
        @Path("userId") userId: String
    ): Response<GroupApiModel>

    @POST("groups/{groupId}/leave")
    suspend fun leaveGroup(@Path("groupId") groupId: String): Response<Unit>

    @GET("invites/{code}")
    suspend fun getInvite(@Path("code") code: String): Response<InvitePreviewResponse>

    @POST("invites/{code}/join")
    suspend fun requestJoin(@Path("code") code: String): Response<GroupApiModel>

    @GET("links/{token}")
    suspend fun getLink(@Path("token") token: String): Response<InvitePreviewResponse>

    @POST("links/{token}/join")
    suspend fun joinByLink(@Path("token") token: String): Response<GroupApiModel>

    /**
     * Uses the singular join-request path with no user id, unlike approve and reject.
     */
    @DELETE("groups/{groupId}/join-request")
    suspend fun cancelJoinRequest(@Path("groupId") groupId: String): Response<Unit>
}
