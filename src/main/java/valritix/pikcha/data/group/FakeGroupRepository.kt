/*
 * Keeps every group in one in-memory StateFlow that is loaded from groups.json at construction and
 * written back after each later change. The repository operations are transformations of that
 * list. Most edits go through modify, which fails with GroupNotFound for an unknown id and
 * otherwise rewrites the one matching group, while create, leave and both join paths append or
 * filter the list directly. Coroutines on the injected scope play out other people's actions on
 * timers. The profile name is copied into every member flagged as me.
 */
package valritix.pikcha.data.group

import android.content.Context
import android.net.Uri
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupError
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.InvitePreview
import valritix.pikcha.domain.group.model.JoinMethod
import valritix.pikcha.domain.group.model.JoinRequest
import valritix.pikcha.domain.group.model.LocalImage
import valritix.pikcha.domain.group.model.Member
import valritix.pikcha.domain.group.model.MemberRole
import valritix.pikcha.domain.group.model.Picture
import valritix.pikcha.domain.group.model.Reaction
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.profile.ProfileRepository
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fake implementation of [GroupRepository]. Keeps all groups in memory and simulates member
 * join flows, invite resets and approvals with timed coroutines.
 *
 * Seeding and simulation consult the shared [ProfileRepository] for the user's display name,
 * and renaming the profile is reflected in the members that refer to "me".
 *
 * Pictures sent via [sendPicture] are copied into the app's private `filesDir/pictures/`
 * before being stored.
 *
 * Groups persist to `filesDir/groups.json` via [GroupsFileStore]: the in-memory
 * `MutableStateFlow` is seeded from disk on construction and every subsequent mutation is
 * mirrored to disk by the subscription in `init`.
 */
class FakeGroupRepository(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val scope: CoroutineScope,
) : GroupRepository {

    /**
     * Declared before state because state's initializer calls storage.load(), so this order is
     * required.
     */
    private val storage = GroupsFileStore(File(context.filesDir, "groups.json"))
    private val state = MutableStateFlow(storage.load())
    override val groups: StateFlow<List<Group>> = state.asStateFlow()

    /**
     * Starts false and nothing in this class ever changes it.
     */
    override val isOffline: StateFlow<Boolean> = MutableStateFlow(false)

    init {
        // Mirror every state change to disk. `drop(1)` skips the initial seed from disk so we
        // don't re-write the same snapshot we just loaded. Writes run on Dispatchers.IO and
        // any IO failure is swallowed.
        scope.launch(Dispatchers.IO) {
            // collectLatest cancels the handling of an older snapshot when a newer one arrives, so
            // a newer state takes priority over a save still running.
            state.drop(1).collectLatest { snapshot ->
                runCatching { storage.save(snapshot) }
            }
        }

        // Approval timers don't survive a restart, so re-schedule them for groups still pending.
        state.value
            .filter { it.status == GroupStatus.Pending }
            .forEach { scheduleApproval(it.id) }

        // When the user renames their profile, mirror the new name onto every group member
        // that is "me". When the name already matches, the resulting list is equal and
        // triggers no further downstream change.
        scope.launch {
            // The first collected profile is applied as well; a null profile or one without a name
            // is skipped, leaving members as they were.
            profileRepository.profile.collect { profile ->
                val newName = profile?.name ?: return@collect
                state.update { list ->
                    list.map { group ->
                        group.copy(
                            members = group.members.map { member ->
                                if (member.isMe) member.copy(name = newName) else member
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * distinctUntilChanged keeps observers of one group quiet when only other groups change; the
     * flow emits null once the group is gone, for example after leaveGroup.
     */
    override fun group(groupId: String): Flow<Group?> = groups
        .map { list -> list.firstOrNull { it.id == groupId } }
        .distinctUntilChanged()

    /**
     * There is no remote source to pull from, so refreshing always succeeds and changes nothing.
     */
    override suspend fun refresh(): Result<Unit> = Result.success(Unit)

    // ---------- Create / lifecycle ----------

    override suspend fun createGroup(name: String): Result<Group> {
        // The creator is the only member at first, as owner, so amOwner holds for the new group
        // and findInvite rejects its code.
        val me = Member(
            id = newId(),
            name = myName(),
            role = MemberRole.Owner,
            isMe = true,
            joinedAt = now(),
        )
        val group = Group(
            id = newId(),
            name = name.trim(),
            members = listOf(me),
            picture = null,
            invite = newInvite(),
            status = GroupStatus.Active,
        )
        // The new group is appended, so group order follows creation and join order.
        state.update { it + group }
        // About eight seconds later a join request appears in this group, which the owner can then
        // approve or reject.
        simulateFriends(group.id)
        return Result.success(group)
    }

    override suspend fun renameGroup(groupId: String, name: String): Result<Unit> =
        modify(groupId) { it.copy(name = name.trim()) }

    override suspend fun leaveGroup(groupId: String): Result<Unit> {
        // Succeeds even when no group has this id, because filtering an absent id just leaves the
        // list unchanged.
        state.update { list -> list.filterNot { it.id == groupId } }
        return Result.success(Unit)
    }

    /**
     * An unknown memberId leaves the members unchanged but still returns success as long as the
     * group exists.
     */
    override suspend fun removeMember(groupId: String, memberId: String): Result<Unit> =
        modify(groupId) { g ->
            g.copy(members = g.members.filterNot { it.id == memberId })
        }

    override suspend fun resetInvite(groupId: String): Result<Invite> {
        // Built before modify so the same invite that is stored is also returned; a GroupNotFound
        // failure passes through map unchanged.
        val invite = newInvite()
        return modify(groupId) { it.copy(invite = invite) }
            .map { invite }
    }

    // ---------- Pictures & reactions ----------

    override suspend fun sendPicture(groupId: String, image: LocalImage): Result<Unit> {
        // The image is copied before the group is looked up, so a read failure is reported as
        // PictureUnreadable ahead of any GroupNotFound.
        val storedFile = runCatching { copyToAppFiles(image) }
            .getOrElse { return Result.failure(GroupError.PictureUnreadable()) }
        val authorName = myName()
        // The new picture replaces any earlier one. The caption " hi " is stored as "hi", and a
        // blank caption becomes null.
        return modify(groupId) { g ->
            g.copy(
                picture = Picture(
                    url = Uri.fromFile(storedFile).toString(),
                    authorName = authorName,
                    sentAt = now(),
                    authorId = g.me?.id,
                    caption = image.caption?.trim()?.takeIf(String::isNotEmpty),
                ),
            )
        }
    }

    /**
     * Each member has at most one reaction. My old reaction is removed first, so a new emoji
     * replaces it and null only clears it. Without a picture or a me member, the group is returned
     * untouched.
     */
    override suspend fun react(groupId: String, emoji: String?): Result<Unit> =
        modify(groupId) { g ->
            val picture = g.picture ?: return@modify g
            val me = g.me ?: return@modify g
            val others = picture.reactions.filterNot { it.memberId == me.id }
            val updated = if (emoji == null) others
            else others + Reaction(memberId = me.id, name = me.name, emoji = emoji)
            g.copy(picture = picture.copy(reactions = updated))
        }

    // ---------- Join flow ----------

    override suspend fun findInvite(code: String): Result<InvitePreview> {
        // "abcd-2345" normalizes to "ABCD2345" (8 characters) and is accepted, while a 7-character
        // code fails with InviteNotFound.
        val normalized = normalizeCode(code)
        return when {
            normalized.length != CODE_LENGTH ->
                Result.failure(GroupError.InviteNotFound())
            // Any well-formed code is accepted, except the invite code of a group I own.
            state.value.any {
                // Both sides are normalized, so a stored "ABCD-2345" matches a typed "abcd 2345".
                it.amOwner && normalizeCode(it.invite.code) == normalized
            } -> Result.failure(GroupError.OwnInvite())
            else -> Result.success(
                InvitePreview(
                    code = formatCode(normalized),
                    ownerName = DEMO_OWNER,
                ),
            )
        }
    }

    override suspend fun requestJoin(code: String): Result<Group> {
        // Any failure from findInvite, such as OwnInvite, is returned unchanged before a group is
        // built.
        val preview = findInvite(code).getOrElse { return Result.failure(it) }
        // The owner's joinedAt is set one day in the past, so the owner predates me in the member
        // list.
        val owner = Member(
            id = newId(),
            name = preview.ownerName,
            role = MemberRole.Owner,
            isMe = false,
            joinedAt = now() - DAY,
        )
        val me = Member(
            id = newId(),
            name = myName(),
            role = MemberRole.Member,
            isMe = true,
            joinedAt = now(),
            joinMethod = JoinMethod.Code,
        )
        // The joined group starts with an empty name, keeps the typed code in preview form, and
        // stays Pending until scheduleApproval flips it.
        val group = Group(
            id = newId(),
            name = "",
            members = listOf(owner, me),
            picture = null,
            invite = Invite(
                code = preview.code,
                link = newLink(),
                expiresAt = now() + DAY,
            ),
            status = GroupStatus.Pending,
        )
        state.update { it + group }
        scheduleApproval(group.id)
        return Result.success(group)
    }

    override suspend fun findLink(token: String): Result<InvitePreview> =
        if (token.isBlank()) Result.failure(GroupError.InviteNotFound())
        else Result.success(InvitePreview(code = "", ownerName = DEMO_OWNER))

    override suspend fun joinByLink(token: String): Result<Group> {
        val preview = findLink(token).getOrElse { return Result.failure(it) }
        // Mirrors requestJoin, but the join method is Link instead of Code.
        val owner = Member(
            id = newId(),
            name = preview.ownerName,
            role = MemberRole.Owner,
            isMe = false,
            joinedAt = now() - DAY,
        )
        val me = Member(
            id = newId(),
            name = myName(),
            role = MemberRole.Member,
            isMe = true,
            joinedAt = now(),
            joinMethod = JoinMethod.Link,
        )
        // Unlike a code join, a link join is Active at once and gets a fresh invite rather than
        // reusing the preview.
        val group = Group(
            id = newId(),
            name = "",
            members = listOf(owner, me),
            picture = null,
            invite = newInvite(),
            status = GroupStatus.Active,
        )
        state.update { it + group }
        return Result.success(group)
    }

    /**
     * Cancelling is handled exactly like leaving, including the success when the group is already
     * gone.
     */
    override suspend fun cancelJoinRequest(groupId: String): Result<Unit> = leaveGroup(groupId)

    /**
     * The also block runs whatever modify returned, even for an unknown group or request id, and
     * each call starts its own sequence of added members.
     */
    override suspend fun approveJoinRequest(groupId: String, requestId: String): Result<Unit> =
        modify(groupId) { g ->
            val request = g.joinRequests.firstOrNull { it.id == requestId } ?: return@modify g
            g.copy(
                members = g.members + Member(
                    id = request.id,
                    name = request.name,
                    role = MemberRole.Member,
                    isMe = false,
                    joinedAt = now(),
                    joinMethod = JoinMethod.Code,
                ),
                joinRequests = g.joinRequests - request,
            )
        }.also { continueFriends(groupId) }

    /**
     * An unknown requestId still rotates the invite, and the two timed members are added just as
     * after an approval.
     */
    override suspend fun rejectJoinRequest(groupId: String, requestId: String): Result<Unit> =
        modify(groupId) { g ->
            // Rejecting also rotates the invite.
            g.copy(
                invite = newInvite(),
                joinRequests = g.joinRequests.filterNot { it.id == requestId },
            )
        }.also { continueFriends(groupId) }

    // ---------- Demo scheduling ----------

    private fun scheduleApproval(groupId: String) {
        // If the group is left during the delay, modify fails and that result is dropped; a group
        // that is already Active is left as is.
        scope.launch {
            delay(APPROVE_DELAY_MS)
            modify(groupId) { g ->
                if (g.status == GroupStatus.Pending) g.copy(status = GroupStatus.Active) else g
            }
        }
    }

    private fun simulateFriends(groupId: String) {
        scope.launch {
            delay(FIRST_FRIEND_DELAY_MS)
            modify(groupId) { g ->
                g.copy(joinRequests = g.joinRequests + JoinRequest(id = newId(), name = DEMO_OWNER))
            }
        }
    }

    /** Adds the demo link friends to the group one by one, each after a short delay. */
    private fun continueFriends(groupId: String) {
        // After an approval or rejection, the first listed member joins about 5 seconds later and
        // the second about 10 seconds later.
        scope.launch {
            for (name in LINK_FRIENDS) {
                delay(NEXT_FRIEND_DELAY_MS)
                modify(groupId) { g ->
                    g.copy(
                        members = g.members + Member(
                            id = newId(),
                            name = name,
                            role = MemberRole.Member,
                            isMe = false,
                            joinedAt = now(),
                            joinMethod = JoinMethod.Link,
                        ),
                    )
                }
            }
        }
    }

    // ---------- Internals ----------

    private fun modify(groupId: String, block: (Group) -> Group): Result<Unit> {
        // Only this lookup yields a failure; the block itself cannot fail, it can only return the
        // group unchanged.
        if (state.value.none { it.id == groupId }) {
            return Result.failure(GroupError.GroupNotFound())
        }
        // state.update may rerun the lambda if another update lands concurrently, so block must
        // tolerate being called more than once.
        state.update { list -> list.map { if (it.id == groupId) block(it) else it } }
        return Result.success(Unit)
    }

    /**
     * Copies the picked image to the app-private `filesDir/pictures/` directory and returns
     * the destination file.
     */
    private suspend fun copyToAppFiles(image: LocalImage): File = withContext(Dispatchers.IO) {
        // mkdirs does nothing when the directory already exists, so repeated sends share it.
        val dir = File(context.filesDir, "pictures").apply { mkdirs() }
        // A random name avoids collisions between pictures, and the .jpg suffix is used whatever
        // the source format.
        val dest = File(dir, "${newId()}.jpg")
        // If the resolver returns a null stream, requireNotNull throws; sendPicture catches that
        // and reports PictureUnreadable.
        context.contentResolver.openInputStream(Uri.parse(image.uri)).use { stream ->
            val input = requireNotNull(stream)
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        dest
    }

    /** My display name as currently stored in the profile; empty if the profile isn't set yet. */
    private suspend fun myName(): String = profileRepository.profile.first()?.name.orEmpty()

    /**
     * Expiry is set one day ahead, but nothing in this class checks it.
     */
    private fun newInvite(): Invite = Invite(
        code = formatCode(randomCode()),
        link = newLink(),
        expiresAt = now() + DAY,
    )

    /**
     * The UUID loses its dashes, leaving 32 hex digits, and only the first 22 follow the prefix.
     */
    private fun newLink(): String = LINK_PREFIX + UUID.randomUUID().toString().replace("-", "").take(22)

    private fun randomCode(): String =
        CODE_ALPHABET.let { alphabet -> List(CODE_LENGTH) { alphabet.random() }.joinToString("") }

    /** Uppercase, strip separators — so the demo accepts "abcd2345", "abcd-2345" and "ABCD 2345". */
    private fun normalizeCode(code: String): String =
        code.uppercase().filter { it.isLetterOrDigit() }

    /**
     * "ABCD2345" becomes "ABCD-2345"; callers pass only normalized codes, so the dash always lands
     * after the fourth character.
     */
    private fun formatCode(normalized: String): String = normalized.take(4) + "-" + normalized.drop(4)

    private fun newId(): String = UUID.randomUUID().toString()
    private fun now(): Long = System.currentTimeMillis()

    private companion object {
        const val DEMO_OWNER = "Аня"
        // Delays in milliseconds: 6 s until approval, 8 s until the first join request, and 5 s
        // between the added members.
        const val APPROVE_DELAY_MS = 6_000L
        const val FIRST_FRIEND_DELAY_MS = 8_000L
        const val NEXT_FRIEND_DELAY_MS = 5_000L
        val LINK_FRIENDS = listOf("Ваня", "Костя")
        val DAY: Long = TimeUnit.DAYS.toMillis(1)

        const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789" // no 0/O/1/I
        const val CODE_LENGTH = 8

        const val LINK_PREFIX = "https://pikcha.example/j/"
    }
}
