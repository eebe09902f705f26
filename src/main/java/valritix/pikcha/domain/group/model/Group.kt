/*
 * Holds one group's members, picture, invite, status and join requests; me, owner and amOwner are
 * recomputed from members on every read.
 */
package valritix.pikcha.domain.group.model

data class Group(
    val id: String,
    val name: String,
    val members: List<Member>,
    val picture: Picture?,
    val invite: Invite,
    val status: GroupStatus,
    val joinRequests: List<JoinRequest> = emptyList(),
) {
    val me: Member? get() = members.find { it.isMe }
    val owner: Member? get() = members.find { it.role == MemberRole.Owner }
    val amOwner: Boolean get() = me?.role == MemberRole.Owner
}
