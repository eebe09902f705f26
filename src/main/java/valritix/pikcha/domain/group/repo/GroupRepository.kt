/*
 * Declares the group contract: observable state as Flows (all groups, one group, offline flag) and
 * suspend actions whose outcome comes back as Result. Joining has two paths, an invite code
 * (findInvite, requestJoin) and a link token (findLink, joinByLink). Each path pairs a lookup that
 * yields an InvitePreview with a join call that yields the Group.
 */
package valritix.pikcha.domain.group.repo

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.InvitePreview
import valritix.pikcha.domain.group.model.LocalImage
import kotlinx.coroutines.flow.Flow

/**
 * Реестр групп и действия над ними.
 */
interface GroupRepository {

    // --- чтение ---

    /** Группы текущего пользователя. */
    val groups: Flow<List<Group>>

    /**
     * The element type is nullable, so collectors must handle a null Group for this id.
     */
    fun group(groupId: String): Flow<Group?>

    /** Признак офлайн-режима. */
    val isOffline: Flow<Boolean>

    // --- обновление ---

    /** Подтягивает реестр групп. */
    suspend fun refresh(): Result<Unit>

    // --- создание и вход по приглашению ---

    suspend fun createGroup(name: String): Result<Group>

    suspend fun findInvite(code: String): Result<InvitePreview>

    suspend fun requestJoin(code: String): Result<Group>

    // --- вход по ссылке и заявки на вступление ---

    suspend fun findLink(token: String): Result<InvitePreview>

    suspend fun joinByLink(token: String): Result<Group>

    suspend fun approveJoinRequest(groupId: String, requestId: String): Result<Unit>

    suspend fun rejectJoinRequest(groupId: String, requestId: String): Result<Unit>

    /**
     * Unlike approve and reject, cancelling needs only groupId, with no requestId.
     */
    suspend fun cancelJoinRequest(groupId: String): Result<Unit>

    // --- действия ---

    suspend fun sendPicture(groupId: String, image: LocalImage): Result<Unit>

    suspend fun react(groupId: String, emoji: String?): Result<Unit>

    suspend fun renameGroup(groupId: String, name: String): Result<Unit>

    /**
     * Returns the Invite produced by the reset rather than Unit.
     */
    suspend fun resetInvite(groupId: String): Result<Invite>

    suspend fun removeMember(groupId: String, memberId: String): Result<Unit>

    suspend fun leaveGroup(groupId: String): Result<Unit>
}
