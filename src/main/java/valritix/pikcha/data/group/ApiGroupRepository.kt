package valritix.pikcha.data.group

import android.content.Context
import android.net.Uri
import valritix.pikcha.data.api.ApiException
import valritix.pikcha.data.api.apiCall
import valritix.pikcha.data.api.apiCallNoContent
import valritix.pikcha.data.api.groups.GroupApiModel
import valritix.pikcha.data.api.groups.GroupNameRequest
import valritix.pikcha.data.api.groups.GroupsApi
import valritix.pikcha.data.api.groups.ReactionRequest
import valritix.pikcha.data.api.groups.toDomain
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupError
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.InvitePreview
import valritix.pikcha.domain.group.model.LocalImage
import valritix.pikcha.domain.group.repo.GroupRepository
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * The real [GroupRepository], backed by the backend API.
 *
 * The in-memory list is seeded from the on-disk mirror and persisted on every change.
 * API calls replace one entry in place on success and trigger [refresh] when the
 * backend reports that a group was not found.
 */
class ApiGroupRepository(
    context: Context,
    private val api: GroupsApi,
    private val json: Json,
    private val pictures: PictureCache,
    private val history: LocalPictureHistory,
    scope: CoroutineScope,
) : GroupRepository {

    internal val store = GroupsFileStore(File(context.filesDir, "api-groups.json"))
    private val compressor = PictureCompressor(context)

    private val state = MutableStateFlow(store.load())
    private val refreshMutex = Mutex()

    override val groups: StateFlow<List<Group>> = state.asStateFlow()

    private val offline = MutableStateFlow(false)
    override val isOffline: StateFlow<Boolean> = offline.asStateFlow()

    init {
        scope.launch(Dispatchers.IO) {
            // Skips the first value, which was just loaded from the same file. After that, every
            // list change is written back, and a write that fails is dropped.
            state.drop(1).collectLatest { saveGroups(this@ApiGroupRepository, it) }
        }
        // Until this first refresh completes, groups shows the on-disk mirror.
        scope.launch { refresh() }
    }

    /**
     * Emits null while the group is absent. distinctUntilChanged hides changes to other groups.
     */
    override fun group(groupId: String): Flow<Group?> =
        groups.map { list -> list.firstOrNull { it.id == groupId } }.distinctUntilChanged()

    /**
     * Refreshes run one at a time, so their list, history and picture pruning never interleave.
     */
    override suspend fun refresh(): Result<Unit> = refreshMutex.withLock {
        apiCall(json) { api.getGroups() }
            .map { models ->
                val local = models.mapNotNull { it.localize() }
                // Replaces the whole list. Groups whose model does not localize are dropped.
                state.value = local
                // Drop history entries for groups that are no longer listed.
                history.retainGroups(local.map { it.id })
                // Keep the pictures the refresh still references, plus those in the local history.
                val keptPictureIds = models.mapNotNull { it.picture?.id } + history.pictureIds()
                // Ids are taken from the raw models, so a picture stays cached even if its group
                // failed to localize.
                pictures.retain(keptPictureIds)
            }
            .also(::trackConnection)
    }

    override suspend fun createGroup(name: String): Result<Group> =
        upsert { api.createGroup(GroupNameRequest(name.trim())) }

    override suspend fun renameGroup(groupId: String, name: String): Result<Unit> =
        upsert { api.renameGroup(groupId, GroupNameRequest(name.trim())) }
            .map { Unit }

    override suspend fun leaveGroup(groupId: String): Result<Unit> =
        apiCallNoContent(json) { api.leaveGroup(groupId) }
            .onSuccess { removeLocally(groupId) }

    override suspend fun removeMember(groupId: String, memberId: String): Result<Unit> =
        upsert { api.removeMember(groupId, memberId) }.map { Unit }

    override suspend fun resetInvite(groupId: String): Result<Invite> =
        upsert { api.resetInvite(groupId) }.map { it.invite }

    override suspend fun sendPicture(groupId: String, image: LocalImage): Result<Unit> {
        // Compression is local work, not a transport failure: it must not flip OFFLINE.
        // Cancellation is not "unreadable", and must not reach the user as a failure.
        val bytes = try {
            compressor.compress(Uri.parse(image.uri), image.edit)
        } catch (e: CancellationException) {
            // Catching Exception would otherwise swallow cancellation and report it as an
            // unreadable picture.
            throw e
        } catch (e: Exception) {
            return Result.failure(GroupError.PictureUnreadable("local_unreadable", cause = e))
        }

        val body = bytes.toRequestBody(JPEG)
        // A blank caption is sent as null rather than as an empty string.
        val caption = image.caption?.trim()?.takeIf(String::isNotEmpty)
            // The caption is sent percent-encoded.
            ?.let(Uri::encode)
        return apiCall(json) { api.uploadPicture(groupId, body, caption) }
            .also(::trackConnection)
            .mapCatching { model ->
                // Cache the uploaded bytes under the picture's id.
                model.picture?.id?.let { pictures.put(it, bytes) }
                // merge runs inside mapCatching, so a GroupNotFound it throws becomes a failed
                // Result. Unlike upsert, this path does not refresh.
                merge(model)
            }
            .map { Unit }
    }

    override suspend fun react(groupId: String, emoji: String?): Result<Unit> =
        upsert { api.react(groupId, ReactionRequest(emoji)) }.map { Unit }

    override suspend fun findInvite(code: String): Result<InvitePreview> =
        apiCall(json) { api.getInvite(code.trim()) }.map { it.toDomain() }

    override suspend fun requestJoin(code: String): Result<Group> =
        upsert { api.requestJoin(code.trim()) }

    override suspend fun findLink(token: String): Result<InvitePreview> =
        apiCall(json) { api.getLink(token) }.map { it.toDomain() }

    override suspend fun joinByLink(token: String): Result<Group> =
        upsert { api.joinByLink(token) }

    override suspend fun cancelJoinRequest(groupId: String): Result<Unit> =
        apiCallNoContent(json) { api.cancelJoinRequest(groupId) }
            .onSuccess { removeLocally(groupId) }

    override suspend fun approveJoinRequest(groupId: String, requestId: String): Result<Unit> =
        upsert { api.approveJoinRequest(groupId, requestId) }.map { Unit }

    override suspend fun rejectJoinRequest(groupId: String, requestId: String): Result<Unit> =
        upsert { api.rejectJoinRequest(groupId, requestId) }.map { Unit }

    private suspend fun upsert(request: suspend () -> Response<GroupApiModel>): Result<Group> {
        val result = apiCall(json, request)
            .also(::trackConnection)
            .mapCatching { model -> merge(model) }
        // The group is unknown: refresh so the local mirror stops pointing at it.
        if (result.exceptionOrNull() is GroupError.GroupNotFound) refresh()
        return result
    }

    private suspend fun merge(model: GroupApiModel): Group {
        // Throwing GroupNotFound here lets upsert treat an unusable response like a missing group.
        val group = model.localize() ?: throw GroupError.GroupNotFound()
        // Waits out a refresh under way, whose older list would otherwise replace this change.
        refreshMutex.withLock {}
        while (true) {
            val current = state.value
            // An existing group is replaced at its position, and a new one is appended.
            val next = if (current.any { it.id == group.id }) {
                current.map { if (it.id == group.id) group else it }
            } else {
                current + group
            }
            // Retries if another writer, such as refresh, changed the list since it was read, so
            // that update is not overwritten.
            if (state.compareAndSet(current, next)) return group
        }
    }

    /**
     * Offline when the call failed on transport, or the server answered with a 5xx.
     */
    private fun trackConnection(result: Result<*>) {
        val error = result.exceptionOrNull()
        // Any success clears the flag. A 4xx or any other error leaves the app marked online.
        offline.value = error is IOException || (error is ApiException && error.httpCode >= 500)
    }

    private suspend fun removeLocally(groupId: String) {
        refreshMutex.withLock {}
        while (true) {
            val current = state.value
            // Same wait and retry as merge. An id that is not present leaves the list unchanged.
            if (state.compareAndSet(current, current.filterNot { it.id == groupId })) return
        }
    }

    private suspend fun GroupApiModel.localize(): Group? {
        val group = toDomain() ?: return null
        val picture = group.picture ?: return group

        // Resolve the picture URL through the local cache.
        val pictureId = this.picture?.id ?: return group
        val resolved = picture.copy(url = pictures.localUrl(pictureId, picture.url))
        // Remember pictures that are shown from a local file.
        if (resolved.url.startsWith("file:")) history.record(group.id, resolved)
        return group.copy(picture = resolved)
    }

    private companion object {
        val JPEG = "image/jpeg".toMediaType()
    }
}
